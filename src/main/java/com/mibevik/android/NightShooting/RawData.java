package com.mibevik.android.NightShooting;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * One shot left by the old version of the app, read back for the import into the data list.
 *
 * The old version keeps each shot as two files side by side in its folder on external storage
 * (see NgtShtOldData): "<name>.raw" with the data below and "<name>.jpg" with its JPEG icon.
 * The raw file is big-endian, as java.io.DataOutputStream writes it:
 *
 *   UTF  date        "yyyy/MM/dd HH:mm:ss" (writeUTF: 2-byte length, then the characters)
 *   int  shootMode   0 normal, 1 composite, 2 bulb, 3 continuous
 *   int  width
 *   int  height
 *   int  frames      number of frames shot
 *   then for every mode but bulb: `frames` NV21 frames of width*height*3/2 bytes each;
 *   for bulb: int shutterTime (seconds), then the accumulated image as width*height ARGB ints.
 */
public class RawData {
    static final int kModeBulb = 2;

    public RawCapture[] capLst = new RawCapture[0];
    public BulbBuffer bulbBuffer = null;

    String date;
    int shootMode;
    int width;
    int height;
    int frames;

    // reads only the header; null when the file cannot be read
    static RawData loadHeader(String fname) {
        try (RandomAccessFile in = new RandomAccessFile(fname, "r")) {
            return readHeader(in);
        } catch (IOException e) {
            return null;
        }
    }

    // reads the whole shot; the frames themselves are read when RawCapture.getData() asks for them,
    // so that a composite of many frames is never held in memory at once. Null when the file
    // cannot be read or is shorter than its header says.
    public static RawData loadFromFile(Context ctx, String fname) {
        try (RandomAccessFile in = new RandomAccessFile(fname, "r")) {
            RawData raw = readHeader(in);
            if (raw.shootMode == kModeBulb) {
                int shutterTime = in.readInt();
                byte[] bytes = new byte[raw.width * raw.height * 4];
                in.readFully(bytes);
                int[] data = new int[raw.width * raw.height];
                ByteBuffer.wrap(bytes).asIntBuffer().get(data);
                raw.bulbBuffer = new BulbBuffer(data, raw.width, raw.height, shutterTime);
            } else {
                long size = (long)raw.width * raw.height * 3 / 2;
                long offset = in.getFilePointer();
                if (raw.frames < 0 || in.length() < offset + size * raw.frames)
                    return null;
                raw.capLst = new RawCapture[raw.frames];
                for (int i = 0; i < raw.frames; i++) {
                    raw.capLst[i] = new RawCapture(fname, offset + size * i, raw.width, raw.height);
                }
            }
            return raw;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static RawData readHeader(RandomAccessFile in) throws IOException {
        RawData raw = new RawData();
        raw.date = in.readUTF();
        raw.shootMode = in.readInt();
        raw.width = in.readInt();
        raw.height = in.readInt();
        raw.frames = in.readInt();
        return raw;
    }
}
