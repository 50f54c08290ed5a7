package com.mibevik.common;

/**
 * A 2-D vector in screen coordinates (y grows downwards).
 */
public class RVector {
    public float x;
    public float y;

    public RVector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Signed angle in radians that turns from to this vector, in -PI..PI. On a y-down screen a
     * clockwise turn is positive, the same sense as Matrix.postRotate, so a picture rotated by it
     * follows the finger.
     */
    public float get_angle_dir(RVector from) {
        double cross = from.x * y - from.y * x;
        double dot = from.x * x + from.y * y;
        return (float) Math.atan2(cross, dot);
    }
}
