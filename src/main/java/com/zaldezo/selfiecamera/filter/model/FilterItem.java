/*
 * Mutable holder for one filter choice: display name, icon resource, index and tint color. Its
 * equals method treats two items as equal when their names match and at least one of the other
 * three fields matches.
 */
package com.zaldezo.selfiecamera.filter.model;

public class FilterItem {
    private String name;
    private int iconRes;
    private int index;
    private int color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && obj instanceof FilterItem) {
            FilterItem other = (FilterItem) obj;
            // Any one shared field is enough here: items with the same name and index but
            // different icons and colors count as equal.
            equal = iconRes == other.iconRes || index == other.index || color == other.color;
            if (equal) {
                equal = (this.name == other.name) || (this.name != null && this.name.equals(other.name));
            }
        }
        return equal;
    }
}
