/*
 * Plain holder pairing a text label with a byte array, set and read through simple getters and
 * setters.
 */
package com.zaldezo.selfiecamera.model;

public class ImageData {
    private String label;
    private byte[] data;

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(final byte[] data) {
        this.data = data;
    }
}
