package com.mibevik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.mibevik.common.FileUtil.FileSystemType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Saving a shot moves its whole folder from the cache to app data; deleting removes it all. */
    @Test
    public void moveFolderIntoNewParentThenDeleteRecursively() throws IOException {
        String src = FileUtil.getWorkingFilename("Raw/20160102_123456/", FileSystemType.kFsApplicationCache, ctx);
        String dst = FileUtil.getWorkingFilename("Raw/20160102_123456/", FileSystemType.kFsApplicationData, ctx);
        write(new File(src, "icon.jpg"), "icon");
        write(new File(src, "0/frame.raw"), "frame");
        assertFalse(new File(dst).getParentFile().exists());

        assertTrue(FileUtil.move(src, dst));
        assertFalse(FileUtil.isExist(src));
        assertEquals("icon", read(new File(dst, "icon.jpg")));
        assertEquals("frame", read(new File(dst, "0/frame.raw")));

        // no source or destination (no SD card, no Uri path): nothing happens
        assertFalse(FileUtil.move(null, dst));
        assertFalse(FileUtil.move(dst, null));
        assertFalse(FileUtil.delete(null));

        assertTrue(FileUtil.delete(dst));
        assertFalse(FileUtil.isExist(dst));
    }

    @Test
    public void workingFilenamePerFileSystem() {
        assertEquals(ctx.getCacheDir().getPath() + "/Zip/",
                FileUtil.getWorkingFilename("Zip/", FileSystemType.kFsApplicationCache, ctx));
        assertEquals(ctx.getFilesDir().getPath() + "/pref_lstIcon.jpg",
                FileUtil.getWorkingFilename("pref_lstIcon.jpg", FileSystemType.kFsApplicationData, ctx));
        // a null context (NgtShtData's static one) gives the same paths
        assertEquals(ctx.getFilesDir().getPath() + "/Raw/",
                FileUtil.getWorkingFilename("Raw/", FileSystemType.kFsApplicationData, null));
        // no SD card
        assertNull(FileUtil.getWorkingFilename("Raw/", FileSystemType.kFsSdCardAppData, ctx));
        assertNull(FileUtil.searchSdCardPath());
        assertNull(FileUtil.getSdcardDCIMPathForOldApi("NS1.jpg", "NightShooting"));
    }

    @Test
    public void sdCardIsTheMountedRemovableVolume() {
        File tmp = RuntimeEnvironment.getTempDirectory().create("storage").toFile();
        File internal = new File(tmp, "emulated/0");
        File card = new File(tmp, "1234-ABCD");
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", internal, "Internal",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:1234-ABCD", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        FileUtil.getWorkingFilename("Raw/", FileSystemType.kFsApplicationData, ctx);
        assertEquals(card.getPath(), FileUtil.searchSdCardPath());
        assertEquals(card.getPath() + "/Android/data/" + ctx.getPackageName() + "/files/Raw/",
                FileUtil.getWorkingFilename("Raw/", FileSystemType.kFsSdCardAppData, ctx));
        assertEquals(card.getPath() + "/DCIM/NightShooting/NS1.jpg",
                FileUtil.getSdcardDCIMPathForOldApi("NS1.jpg", "NightShooting"));
    }
}
