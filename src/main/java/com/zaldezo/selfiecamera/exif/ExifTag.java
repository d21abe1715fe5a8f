package com.zaldezo.selfiecamera.exif;

import java.util.Arrays;

/**
 * One entry of an IFD: its id, data type, the IFD it was read from and its decoded value. The
 * value is a String for ASCII, a byte[] for byte and undefined types, and a long[] for the
 * integer types; rationals are kept as numerator, denominator pairs in the long[].
 */
class ExifTag {
    /**
     * IFD ids, also the slots of ExifData; 1 is the thumbnail's IFD, which is not read.
     */
    static final int IFD_0 = 0;
    static final int IFD_EXIF = 2;
    static final int IFD_GPS = 3;
    static final int IFD_INTEROPERABILITY = 4;

    /**
     * TIFF data types.
     */
    static final short TYPE_UNSIGNED_BYTE = 1;
    static final short TYPE_ASCII = 2;
    static final short TYPE_UNSIGNED_SHORT = 3;
    static final short TYPE_UNSIGNED_LONG = 4;
    static final short TYPE_UNSIGNED_RATIONAL = 5;
    static final short TYPE_BYTE = 6;
    static final short TYPE_UNDEFINED = 7;
    static final short TYPE_SHORT = 8;
    static final short TYPE_LONG = 9;
    static final short TYPE_RATIONAL = 10;

    private final short tagId;
    private final short dataType;
    private final int ifd;
    private final Object value;

    ExifTag(final short tagId, final short dataType, final int ifd, final Object value) {
        this.tagId = tagId;
        this.dataType = dataType;
        this.ifd = ifd;
        this.value = value;
    }

    /**
     * Whether the id names one of the five IFDs ExifData holds.
     */
    static boolean isValidIfd(final int ifdId) {
        return ifdId >= IFD_0 && ifdId <= IFD_INTEROPERABILITY;
    }

    /**
     * Bytes taken by one component of the type, or 0 for a type not read here.
     */
    static int getTypeSize(final short type) {
        switch (type) {
            case TYPE_UNSIGNED_BYTE:
            case TYPE_ASCII:
            case TYPE_BYTE:
            case TYPE_UNDEFINED:
                return 1;
            case TYPE_UNSIGNED_SHORT:
            case TYPE_SHORT:
                return 2;
            case TYPE_UNSIGNED_LONG:
            case TYPE_LONG:
                return 4;
            case TYPE_UNSIGNED_RATIONAL:
            case TYPE_RATIONAL:
                return 8;
            default:
                // A 0 here makes readIfd skip the entry, so a new type needs a size here and a
                // case in readValue.
                return 0;
        }
    }

    short getTagId() {
        return tagId;
    }

    /**
     * The first component as a number, or null when the value is not an integer type.
     */
    Long getFirstNumber() {
        // Rationals are excluded because their first slot is only the numerator. An empty array
        // gives null.
        if (value instanceof long[] && dataType != TYPE_UNSIGNED_RATIONAL && dataType != TYPE_RATIONAL
                && ((long[]) value).length > 0) {
            return ((long[]) value)[0];
        }
        return null;
    }

    /**
     * The value in the form android.media.ExifInterface.setAttribute takes: the text itself,
     * numbers joined by commas, rationals as "numerator/denominator" joined by commas.
     */
    String getValueAsString() {
        if (value instanceof String) {
            return (String) value;
        }
        final StringBuilder sb = new StringBuilder();
        if (value instanceof byte[]) {
            final byte[] bytes = (byte[]) value;
            for (int i = 0; i < bytes.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                // TYPE_BYTE prints signed, so 0xFF becomes -1. The unsigned and undefined types
                // print it as 255.
                sb.append(dataType == TYPE_BYTE ? bytes[i] : bytes[i] & 0xff);
            }
        } else {
            final long[] numbers = (long[]) value;
            final boolean rational = dataType == TYPE_UNSIGNED_RATIONAL || dataType == TYPE_RATIONAL;
            // Rationals step two slots at a time, so {72, 1, 300, 100} gives "72/1,300/100".
            for (int i = 0; i < numbers.length; i += rational ? 2 : 1) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(numbers[i]);
                if (rational) {
                    sb.append('/').append(numbers[i + 1]);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ExifTag)) {
            return false;
        }
        final ExifTag other = (ExifTag) object;
        // The IFD takes part in equality, so the same tag read from two IFDs is unequal.
        if (other.tagId != tagId || other.dataType != dataType || other.ifd != ifd) {
            return false;
        }
        // Arrays are compared by content, because Object.equals on arrays compares identity.
        if (value instanceof long[]) {
            return other.value instanceof long[] && Arrays.equals((long[]) value, (long[]) other.value);
        }
        if (value instanceof byte[]) {
            return other.value instanceof byte[] && Arrays.equals((byte[]) value, (byte[]) other.value);
        }
        return value == null ? other.value == null : value.equals(other.value);
    }
}
