/*
 * Writes old-style ".raw" shots and ".jpg" icons straight into the application folder on external
 * storage. It then checks that NgtShtOldData.scanOldRawdata finds them and that
 * RawData.loadFromFile reads them back. Frame files hold NV21 byte frames after the header, while
 * bulb files hold a shutter time and ARGB ints instead. A missing file and a file shorter than its
 * header promises must both load as null.
 */
package com.mibevik.android.NightShooting;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.mibevik.common.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NgtShtOldDataTest {

    private static File oldDir() {
        // This is the folder that scanOldRawdata is expected to search.
        File dir = new File(Environment.getExternalStorageDirectory(), FileUtil.applicationPath);
        dir.mkdirs();
        return dir;
    }

    // writes "<name>.raw" in the layout RawData describes, frames or bulb pixels after the header
    private static String writeRaw(String name, String date, int mode, int w, int h, int frames,
                                   byte[][] nv21, int shutterTime, int[] argb) throws IOException {
        File f = new File(oldDir(), name + ".raw");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            // The header is the date as length-prefixed modified UTF-8, then four big-endian ints
            // for mode, width, height and frame count.
            out.writeUTF(date);
            out.writeInt(mode);
            out.writeInt(w);
            out.writeInt(h);
            out.writeInt(frames);
            // A null argb selects a frame file; otherwise one more int for the shutter time comes
            // before the pixels.
            if (argb == null) {
                for (byte[] frame : nv21) out.write(frame);
            } else {
                out.writeInt(shutterTime);
                for (int px : argb) out.writeInt(px);
            }
        }
        return f.getPath();
    }

    /**
     * A blank 8 x 8 JPEG is enough for the icon to load.
     */
    private static void writeIcon(String name) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(oldDir(), name + ".jpg"))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void findsOldShotsAndLoadsFramesAndBulbBuffer() throws IOException {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        byte[] f0 = new byte[12], f1 = new byte[12];
        // A 4 x 2 NV21 frame is 4 * 2 * 3 / 2 = 12 bytes. The two frames get distinct byte values
        // so their order can be checked.
        for (int i = 0; i < 12; i++) { f0[i] = (byte)i; f1[i] = (byte)(100 + i); }
        String frames = writeRaw("a_frames", "2016/05/04 21:30:15", 1, 4, 2, 2,
            new byte[][] { f0, f1 }, 0, null);
        writeIcon("a_frames");
        int[] argb = { 0xff000000, 0xff102030, 0xffffffff, 0x80ff0000, 0xff00ff00, 0xff0000ff };
        // The bulb header claims 7 frames though no frame data follows, and the scan reports the
        // header's count.
        String bulb = writeRaw("b_bulb", "2016/05/05 01:02:03", 2, 3, 2, 7, null, 600, argb);
        writeIcon("b_bulb");

        List<NgtShtOldData.DataInfo> lst = new NgtShtOldData().scanOldRawdata(act);
        // The frame shot is expected first and the bulb shot second.
        assertEquals(2, lst.size());
        NgtShtOldData.DataInfo a = lst.get(0), b = lst.get(1);
        assertEquals(frames, a.fname);
        // The icon path is the raw path with ".jpg" in place of ".raw".
        assertEquals(frames.replace(".raw", ".jpg"), a.iname);
        assertNotNull(a.icon);
        assertEquals("2016/05/04 21:30:15", a.date);
        assertEquals(1, a.shootMode);
        assertEquals(4, a.width);
        assertEquals(2, a.height);
        assertEquals(2, a.frames);
        assertEquals(bulb, b.fname);
        assertNotNull(b.icon);
        assertEquals("2016/05/05 01:02:03", b.date);
        assertEquals(2, b.shootMode);
        assertEquals(7, b.frames);

        RawData raw = RawData.loadFromFile(act, a.fname);
        assertEquals(2, raw.capLst.length);
        assertNull(raw.bulbBuffer);
        assertArrayEquals(f0, raw.capLst[0].getData());
        assertArrayEquals(f1, raw.capLst[1].getData());
        assertEquals(4, raw.capLst[1].width);
        assertEquals(2, raw.capLst[1].height);

        raw = RawData.loadFromFile(act, b.fname);
        // A bulb file loads no frames, only the pixel buffer, and the half-transparent 0x80ff0000
        // must keep its alpha.
        assertEquals(0, raw.capLst.length);
        assertArrayEquals(argb, raw.bulbBuffer.getData());
        assertEquals(3, raw.bulbBuffer.width);
        assertEquals(2, raw.bulbBuffer.height);
        assertEquals(600, raw.bulbBuffer.shutterTime);
    }

    @Test
    public void unreadableFileGivesNull() throws IOException {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        assertNull(RawData.loadFromFile(act, new File(oldDir(), "none.raw").getPath()));
        // the header promises two frames, the file holds one
        String cut = writeRaw("cut", "2016/05/04 21:30:15", 0, 4, 2, 2,
            new byte[][] { new byte[12] }, 0, null);
        // Reading runs out inside the second frame, and the load returns null rather than a
        // partial shot.
        assertNull(RawData.loadFromFile(act, cut));
    }
}
