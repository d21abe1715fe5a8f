/*
 * Immutable pair of pixel dimensions, set once in the constructor and only read afterwards.
 */
package com.zaldezo.selfiecamera.util;

/**
 * Width and height of an image.
 */
public class CachedImageInfo {
    private final int width;
    private final int height;

    public CachedImageInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
