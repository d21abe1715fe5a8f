package com.zaldezo.selfiecamera.filter.model;

/**
 * Data for one filter entry: display name, icon resource, index and cover color.
 */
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
        boolean euqal = false;
        if (obj != null && obj instanceof FilterItem) {
            FilterItem modelItem = (FilterItem) obj;
            euqal = iconRes == modelItem.iconRes || index == modelItem.index || color == modelItem.color;
            if (euqal) {
                // Names are compared null-safely, so two items with null names can still be equal.
                euqal = (this.name == modelItem.name) || (this.name != null && this.name.equals(modelItem.name));
            }
        }
        return euqal;
    }
}
