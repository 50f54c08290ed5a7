package com.mibevik.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipCompressUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A downloaded backup (.rns) uploads again: the files come back under the folder's name. */
    @Test
    public void compressThenExtractGivesTheFolderBack() throws IOException {
        File data = tmp.newFolder("Raw", "20160102_123456");
        byte[] icon = {1, 2, 3};
        byte[] frame = new byte[100000];
        Arrays.fill(frame, (byte) 7);
        Files.write(new File(data, "icon.jpg").toPath(), icon);
        new File(data, "0").mkdir();
        Files.write(new File(data, "0/frame.raw").toPath(), frame);
        String zip = new File(tmp.getRoot(), "ns-20160102_123456.rns").getPath();

        assertTrue(ZipCompressUtil.compressDirectory(zip, data.getPath() + "/", null));

        String dest = new File(tmp.getRoot(), "extract").getPath();
        List<String> list = ZipCompressUtil.extract(new File(zip), dest, null);
        assertEquals(new HashSet<String>(Arrays.asList("20160102_123456/icon.jpg", "20160102_123456/0/frame.raw")),
                new HashSet<String>(list));
        // the upload takes the folder's name from the first path
        assertEquals("20160102_123456", new File(list.get(0)).getParent());
        assertArrayEquals(icon, Files.readAllBytes(new File(dest, "20160102_123456/icon.jpg").toPath()));
        assertArrayEquals(frame, Files.readAllBytes(new File(dest, "20160102_123456/0/frame.raw").toPath()));

        // an upload that is not an archive
        File bad = tmp.newFile("bad.rns");
        Files.write(bad.toPath(), icon);
        assertNull(ZipCompressUtil.extract(bad, dest, null));
    }
}
