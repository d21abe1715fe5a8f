package com.zaldezo.selfiecamera.exif;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the Exif segment (APP1) of a JPEG file: the TIFF header, IFD0 and its Exif and GPS
 * sub-IFDs. A tag constant holds its IFD id in the high 16 bits and its tag id in the low 16.
 */
public class ExifReader {

    /**
     * Each constant packs the IFD id above the tag id. ORIENTATION is (0 << 16) | 0x0112 =
     * 0x00000112, and TAG_WIDTH is (2 << 16) | 0xA002 = 0x0002A002.
     */
    public static final int ORIENTATION = defineTag(ExifTag.IFD_0, (short) 0x0112);
    public static final int MAKE = defineTag(ExifTag.IFD_0, (short) 0x010F);
    public static final int MODEL = defineTag(ExifTag.IFD_0, (short) 0x0110);
    /**
     * PixelXDimension and PixelYDimension: the size of the compressed image as stored.
     */
    public static final int TAG_WIDTH = defineTag(ExifTag.IFD_EXIF, (short) 0xA002);
    public static final int TAG_HEIGHT = defineTag(ExifTag.IFD_EXIF, (short) 0xA003);
    public static final int FLASH = defineTag(ExifTag.IFD_EXIF, (short) 0x9209);
    public static final int WHITE_BALANCE = defineTag(ExifTag.IFD_EXIF, (short) 0xA403);
    public static final int GPS_LATITUDE_REF = defineTag(ExifTag.IFD_GPS, (short) 0x0001);
    public static final int GPS_LATITUDE = defineTag(ExifTag.IFD_GPS, (short) 0x0002);
    public static final int GPS_LONGITUDE_REF = defineTag(ExifTag.IFD_GPS, (short) 0x0003);
    public static final int GPS_LONGITUDE = defineTag(ExifTag.IFD_GPS, (short) 0x0004);

    /**
     * IFD0 tags holding the offsets of the sub-IFDs.
     */
    private static final short TAG_EXIF_IFD = (short) 0x8769;
    private static final short TAG_GPS_IFD = (short) 0x8825;

    private static final int MARKER_SOI = 0xFFD8;
    private static final int MARKER_APP1 = 0xFFE1;
    private static final int MARKER_SOS = 0xFFDA;
    private static final int MARKER_EOI = 0xFFD9;
    /**
     * These six bytes open an Exif APP1 segment, and the TIFF header follows right after them.
     */
    private static final byte[] EXIF_HEADER = {0x45, 0x78, 0x69, 0x66, 0x0, 0x0};

    /**
     * A failed load throws before this is assigned, so the data from the previous load stays in
     * place.
     */
    private ExifData exifData;

    private static int defineTag(final int ifdId, final short tagId) {
        // The mask stops a tag id above 0x7FFF from sign-extending over the IFD bits. (short)
        // 0xA002 is negative, and & 0xffff turns it back into 0xA002.
        return (ifdId << 16) | (tagId & 0xffff);
    }

    /**
     * Reads the Exif data of the JPEG file. A JPEG without an Exif segment loads with no tags.
     *
     * @throws IOException when the file cannot be read or is not a JPEG with valid Exif data
     */
    public void load(final String path) throws IOException {
        final InputStream input = new BufferedInputStream(new FileInputStream(path));
        try {
            exifData = parseJpeg(new CountingInputStream(input));
        } catch (ExifInvalidFormatException e) {
            // Format errors surface as IOException, so callers handle one exception type.
            throw new IOException(e.getMessage(), e);
        } finally {
            input.close();
        }
    }

    /**
     * Returns the tag's value as android.media.ExifInterface.setAttribute takes it, or null when
     * the file has no such tag.
     */
    public String getTagValue(final int tag) {
        final ExifTag exifTag = getTag(tag);
        return exifTag == null ? null : exifTag.getValueAsString();
    }

    /**
     * Returns the first component of an integer tag.
     *
     * @throws ExifInvalidFormatException when the file has no such tag or it is not an integer
     */
    public int getInt(final int tag) throws ExifInvalidFormatException {
        final ExifTag exifTag = getTag(tag);
        // Rational, text and byte values also give null here, so they throw just like a missing
        // tag.
        final Long value = exifTag == null ? null : exifTag.getFirstNumber();
        if (value == null) {
            throw new ExifInvalidFormatException("No integer value for tag 0x" + Integer.toHexString(tag));
        }
        return value.intValue();
    }

    private ExifTag getTag(final int tag) {
        // The cast keeps the low 16 bits as the tag id. >>> takes the IFD id from the high bits
        // without sign extension.
        return exifData == null ? null : exifData.getTag((short) tag, tag >>> 16);
    }

    /**
     * Walks the JPEG markers up to the image data and parses the first Exif APP1 segment.
     */
    private static ExifData parseJpeg(final CountingInputStream jpeg)
            throws IOException, ExifInvalidFormatException {
        // JPEG marker and length fields are always big-endian.
        jpeg.setByteOrder(ByteOrder.BIG_ENDIAN);
        if (jpeg.readUnsignedShort() != MARKER_SOI) {
            throw new ExifInvalidFormatException("Not a JPEG file");
        }
        while (true) {
            final int marker = jpeg.readUnsignedShort();
            // Scanning stops at the image data or at the end of the image. If no Exif APP1 came
            // before that, the result is empty.
            if (marker == MARKER_SOS || marker == MARKER_EOI) {
                break;
            }
            // A first byte other than 0xFF means the walk has lost its place in the marker
            // sequence.
            if ((marker & 0xFF00) != 0xFF00) {
                throw new ExifInvalidFormatException("Invalid JPEG marker 0x" + Integer.toHexString(marker));
            }
            // The length counts its own two bytes.
            final int length = jpeg.readUnsignedShort() - 2;
            // An APP1 too short for the Exif header is skipped whole, like any other segment. An
            // APP1 with a different header is read in full, and the walk goes on.
            if (marker == MARKER_APP1 && length >= EXIF_HEADER.length) {
                final byte[] segment = new byte[length];
                jpeg.readFully(segment);
                if (Arrays.equals(Arrays.copyOf(segment, EXIF_HEADER.length), EXIF_HEADER)) {
                    // Offsets inside the TIFF data count from its first byte, so the Exif header
                    // bytes are cut off before parsing.
                    return parseTiff(Arrays.copyOfRange(segment, EXIF_HEADER.length, length));
                }
            } else {
                jpeg.skipFully(length);
            }
        }
        // This is reached only when no Exif APP1 came before the image data, and no IFD is set on
        // this result.
        return new ExifData(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Parses the TIFF structure; every offset in it counts from the start of the TIFF header.
     */
    private static ExifData parseTiff(final byte[] tiff) throws IOException, ExifInvalidFormatException {
        final CountingInputStream header = openAt(tiff, ByteOrder.BIG_ENDIAN, 0);
        // The order mark reads the same in either byte order, so it can be read big-endian. The
        // rest of the TIFF data uses the order it names.
        final short orderMark = header.readShort();
        final ByteOrder byteOrder;
        if (orderMark == 0x4949) {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else if (orderMark == 0x4D4D) {
            byteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            throw new ExifInvalidFormatException("Invalid TIFF byte order");
        }
        header.setByteOrder(byteOrder);
        // The check value must read as 0x2A in the chosen order, which confirms the order mark.
        if (header.readShort() != 0x2A) {
            throw new ExifInvalidFormatException("Invalid TIFF header");
        }
        final ExifData data = new ExifData(byteOrder);
        // The IFD0 offset follows the check value, at byte 4 of the TIFF data.
        final IfdData ifd0 = readIfd(tiff, byteOrder, ExifTag.IFD_0, header.readUnsignedInt());
        data.setIfd(ifd0);
        final ExifTag exifPointer = ifd0.getTag(TAG_EXIF_IFD);
        // A pointer stored as a rational or non-integer type gives no number, so it is not
        // followed.
        if (exifPointer != null && exifPointer.getFirstNumber() != null) {
            data.setIfd(readIfd(tiff, byteOrder, ExifTag.IFD_EXIF, exifPointer.getFirstNumber()));
        }
        final ExifTag gpsPointer = ifd0.getTag(TAG_GPS_IFD);
        if (gpsPointer != null && gpsPointer.getFirstNumber() != null) {
            data.setIfd(readIfd(tiff, byteOrder, ExifTag.IFD_GPS, gpsPointer.getFirstNumber()));
        }
        return data;
    }

    /**
     * Reads the 12-byte entries of the IFD at the offset. Entries of a type not read here are
     * skipped.
     */
    private static IfdData readIfd(final byte[] tiff, final ByteOrder byteOrder, final int ifdId,
                                   final long offset) throws IOException, ExifInvalidFormatException {
        final CountingInputStream in = openAt(tiff, byteOrder, offset);
        final IfdData ifd = new IfdData(ifdId);
        // An entry is a 2-byte tag, a 2-byte type, a 4-byte count and a 4-byte value or offset.
        // Every branch below must consume exactly 12 bytes so the next entry lines up.
        final int entryCount = in.readUnsignedShort();
        for (int i = 0; i < entryCount; i++) {
            final short tagId = in.readShort();
            final short type = in.readShort();
            final long components = in.readUnsignedInt();
            // For example, 3 rationals take 3 * 8 = 24 bytes and sit at an offset, while 2
            // unsigned shorts take 4 bytes and sit inline.
            final long byteCount = components * ExifTag.getTypeSize(type);
            // Zero means an unknown type or no components. The value field is skipped and no tag
            // is stored.
            if (byteCount == 0) {
                in.skipFully(4);
                continue;
            }
            // A value of up to four bytes sits in the entry itself, a longer one at the offset
            // the entry holds.
            final long valueOffset;
            if (byteCount <= 4) {
                // The stream started at byte 0 of the TIFF data, so getCount here is the position
                // of the inline value field.
                valueOffset = in.getCount();
                in.skipFully(4);
            } else {
                valueOffset = in.readUnsignedInt();
            }
            // This check comes before readValue, so a bad offset or count fails the whole load
            // instead of reading past the segment.
            if (valueOffset + byteCount > tiff.length) {
                throw new ExifInvalidFormatException("Value of tag 0x" + Integer.toHexString(tagId & 0xffff)
                        + " lies outside the Exif segment");
            }
            // The bound check above keeps components within the segment length, so the int cast
            // cannot overflow.
            final Object value = readValue(openAt(tiff, byteOrder, valueOffset), type, (int) components);
            // A repeated tag id in one IFD replaces the earlier entry.
            ifd.setTag(new ExifTag(tagId, type, ifdId, value));
        }
        return ifd;
    }

    private static Object readValue(final CountingInputStream in, final short type, final int components)
            throws IOException {
        switch (type) {
            case ExifTag.TYPE_ASCII:
                // The text ends at its first NUL.
                final String text = in.readString(components, Charset.forName("US-ASCII"));
                final int end = text.indexOf(0);
                return end >= 0 ? text.substring(0, end) : text;
            case ExifTag.TYPE_UNSIGNED_BYTE:
            case ExifTag.TYPE_BYTE:
            case ExifTag.TYPE_UNDEFINED:
                // Signed and unsigned bytes are both kept raw. getValueAsString applies the sign
                // when printing.
                final byte[] bytes = new byte[components];
                in.readFully(bytes);
                return bytes;
            default:
                final boolean rational = type == ExifTag.TYPE_UNSIGNED_RATIONAL || type == ExifTag.TYPE_RATIONAL;
                // Rationals take two slots per component, numerator then denominator, so 2
                // rationals fill 4 longs.
                final long[] numbers = new long[rational ? components * 2 : components];
                for (int i = 0; i < numbers.length; i++) {
                    switch (type) {
                        case ExifTag.TYPE_UNSIGNED_SHORT:
                            numbers[i] = in.readUnsignedShort();
                            break;
                        case ExifTag.TYPE_SHORT:
                            // The short is sign-extended into the long, so a signed short keeps
                            // its sign.
                            numbers[i] = in.readShort();
                            break;
                        case ExifTag.TYPE_UNSIGNED_LONG:
                        case ExifTag.TYPE_UNSIGNED_RATIONAL:
                            numbers[i] = in.readUnsignedInt();
                            break;
                        default:
                            // Signed longs and both halves of a signed rational are read as signed
                            // 32-bit values.
                            numbers[i] = in.readInt();
                            break;
                    }
                }
                return numbers;
        }
    }

    /**
     * A stream over the TIFF bytes positioned at the offset, so getCount is the offset read.
     */
    private static CountingInputStream openAt(final byte[] tiff, final ByteOrder byteOrder, final long offset)
            throws IOException {
        // Each call opens a fresh stream over the same array, so reading a value does not move the
        // stream of IFD entries.
        final CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(tiff));
        in.setByteOrder(byteOrder);
        in.skipTo(offset);
        return in;
    }
}
