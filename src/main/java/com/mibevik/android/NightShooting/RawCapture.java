package com.mibevik.android.NightShooting;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One NV21 frame of an old raw file (layout in RawData), read from the file when asked for.
 */
public class RawCapture {
    public int width;
    public int height;
    private final String fname;
    private final long offset;

    RawCapture(String fname, long offset, int width, int height) {
        this.fname = fname;
        this.offset = offset;
        this.width = width;
        this.height = height;
    }

    // the frame's width*height*3/2 bytes; null when the file cannot be read any more
    public byte[] getData() {
        byte[] data = new byte[width * height * 3 / 2];
        try (RandomAccessFile in = new RandomAccessFile(fname, "r")) {
            in.seek(offset);
            in.readFully(data);
        } catch (IOException e) {
            return null;
        }
        return data;
    }
}
