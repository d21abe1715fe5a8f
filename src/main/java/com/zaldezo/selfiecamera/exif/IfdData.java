package com.zaldezo.selfiecamera.exif;

import java.util.HashMap;
import java.util.Map;

/**
 * The tags of one IFD (image file directory), keyed by tag id.
 */
class IfdData {

    private final int id;
    /**
     * Keys are the signed short tag ids, so lookups must pass the same short, such as (short)
     * 0x8769.
     */
    private final Map<Short, ExifTag> tags = new HashMap<Short, ExifTag>();

    /**
     * @param id one of the ExifTag IFD ids
     */
    IfdData(final int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    /**
     * Returns the tag with the id, or null when this IFD has none.
     */
    ExifTag getTag(final short tagId) {
        return tags.get(tagId);
    }

    /**
     * Adds the tag, replacing one with the same id.
     */
    void setTag(final ExifTag tag) {
        tags.put(tag.getTagId(), tag);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof IfdData)) {
            return false;
        }
        final IfdData other = (IfdData) object;
        // Two IFDs are equal when they hold the same ids with ExifTag-equal tags. Map order does
        // not matter.
        return other.id == id && other.tags.equals(tags);
    }
}
