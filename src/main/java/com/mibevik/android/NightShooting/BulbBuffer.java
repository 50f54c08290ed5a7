package com.mibevik.android.NightShooting;

/**
 * The accumulated image of an old bulb shot (layout in RawData): width*height packed ARGB pixels,
 * the form NdkCapture.saveBulbBuffer takes, and the exposure time in seconds.
 */
public class BulbBuffer {
    public int width;
    public int height;
    public int shutterTime;
    private final int[] data;

    BulbBuffer(int[] data, int width, int height, int shutterTime) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.shutterTime = shutterTime;
    }

    public int[] getData() {
        return data;
    }
}
