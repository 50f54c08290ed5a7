package com.mibevik.common;

/**
 * A width and height pair in pixels. Callers read, write and swap the fields directly.
 */
public class RSize {
    public int width;
    public int height;

    public RSize() {
        this(0, 0);
    }

    public RSize(int w, int h) {
        width = w;
        height = h;
    }
}
