package com.zaldezo.selfiecamera.exif;

/**
 * Exception indicating that there is a syntactic or semantic error in an
 * image's Exif data.
 */
public class ExifInvalidFormatException extends Exception {
    /**
     * Checked exception, so code that parses Exif data must catch or declare it.
     */
    public ExifInvalidFormatException(final String msg) {
        super(msg);
    }
}
