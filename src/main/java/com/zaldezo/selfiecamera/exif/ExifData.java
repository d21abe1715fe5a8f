/*
 * Holds the EXIF content of one image: its byte order, five IFD slots indexed by IFD id, an
 * optional thumbnail and a list of data blocks. Callers fill these through the setters, getTag
 * looks up a tag inside one IFD slot, and equals compares every part by value.
 */
package com.zaldezo.selfiecamera.exif;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class provides all EXIF data of a JPEG file by providing {@link
 * ExifTag} lookup.
 */
class ExifData {

    private static final byte[] asciiHeader = {0x41, 0x53, 0x43, 0x49, 0x49, 0x0, 0x0, 0x0};
    static private final byte[] jisHeader = {0x4a, 0x49, 0x53, 0x0, 0x0, 0x0, 0x0, 0x0};
    static private final byte[] unicodeHeader = {0x55, 0x4e, 0x49, 0x43, 0x4f, 0x44, 0x45, 0x0};

    /**
     * Fixed at construction; equals compares it by reference, which works because ByteOrder only
     * exposes shared constants.
     */
    private final ByteOrder byteOrder;
    final private IfdData[] ifds = new IfdData[5];
    private byte[] thumbnail;
    /**
     * May hold null gaps, since setDataBlock pads with null when an index lies past the end.
     */
    private ArrayList<byte[]> dataBlocks = new ArrayList<byte[]>();

    ExifData(final ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    protected void setThumbnail(final byte[] thumbnailBytes) {
        thumbnail = thumbnailBytes;
    }

    /**
     * An index inside the list replaces that entry. Otherwise nulls fill the gap first: with size
     * 1 and index 3, nulls go in at 1 and 2, then the buffer at 3.
     */
    protected void setDataBlock(final int index,final byte[] buffer) {
        if(index < dataBlocks.size()) {
            dataBlocks.set(index,buffer);
        } else {
            for(int i = dataBlocks.size(); i < index; i++) {
                dataBlocks.add(null);
            }
            dataBlocks.add(buffer);
        }
    }

    protected IfdData getIfd(final int ifdId) {
        // Returns null both for an empty slot and for an id that ExifTag.isValidIfd rejects.
        return ExifTag.isValidIfd(ifdId) ? ifds[ifdId] : null;
    }

    protected void setIfd(final IfdData ifd) {
        // The slot comes from the IFD's own id, so a second IFD with the same id replaces the
        // first.
        ifds[ifd.getId()] = ifd;
    }

    protected ExifTag getTag(final short tagId, final int ifdId) {
        // Indexes the array without the validity check in getIfd, so ifdId must lie in 0 to 4 or
        // an ArrayIndexOutOfBoundsException is thrown.
        IfdData ifd = ifds[ifdId];
        return ifd == null ? null : ifd.getTag(tagId);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || !(object instanceof ExifData)) {
            return false;
        }
        final ExifData other = (ExifData) object;
        // Cheap checks come first; Arrays.equals treats two null thumbnails as equal.
        if (other.byteOrder != byteOrder ||
                other.dataBlocks.size() != dataBlocks.size() ||
                !Arrays.equals(other.thumbnail,thumbnail)) {
            return false;
        }
        for(int i = 0; i < dataBlocks.size(); i++) {
            if(!Arrays.equals(other.dataBlocks.get(i),dataBlocks.get(i))) {
                return false;
            }
        }
        // Goes through getIfd so both objects apply the same id check for each of the five slots.
        for (int i = 0; i < 5; ++i) {
            IfdData otherIfd = other.getIfd(i);
            IfdData ifd = getIfd(i);
            // Same IFD within both objects are either:
            // both null
            // both non-null but equal
            // or different
            if (otherIfd != ifd &&
                    (otherIfd == null || !otherIfd.equals(ifd))) {
                return false;
            }
        }
        return true;
    }
}
