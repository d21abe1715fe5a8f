/*
 * Process-wide singleton that keeps the editor's items in one ordered list, with separate lists
 * for shapes and emojis and direct references to the image and frame items.
 */
package com.zaldezo.selfiecamera.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {

    private static ItemHolder instance;

    public int selectedIndex = -1;

    public List<BaseItem> items = new ArrayList<>();
    public List<BaseItem> shapeItems = new ArrayList<>();
    public List<BaseItem> emojiItems = new ArrayList<>();

    public BaseItem frameItem;
    public BaseItem imageItem;

    private ItemHolder() {}

    public static synchronized ItemHolder getInstance() {
        if (instance == null) {
            Log.e("ItemHolder", "getInstance");
            instance = new ItemHolder();
        }


        return instance;
    }

    /**
     * An image item goes first and a frame item right after it, or first if there is no image;
     * everything else is appended. Shapes and emojis are also recorded in their own lists.
     */
    public void addItem(BaseItem item) {
        if (item instanceof ShapeItem) {
            shapeItems.add(item);
        } else if (item instanceof EmojiItem) {
            emojiItems.add(item);
        }
        if (item instanceof ImageItem) {
            imageItem = item;
            items.add(0, item);
        } else if (item instanceof FrameItem) {
            frameItem = item;
            if (items.size() < 1 || !(items.get(0) instanceof ImageItem)) {
                items.add(0, item);
            } else {
                items.add(1, item);
            }
        } else {
            items.add(item);
        }
    }

    public BaseItem getSelectedItem() {
        return (selectedIndex != -1 && selectedIndex >= 0 && selectedIndex < items.size()) ?  items.get(selectedIndex) : null;
    }

    public void clearItems() {
        Log.e("ItemHolder", "clearItems");
        // Shapes and emojis are released through items, since addItem stores them there too.
        for (BaseItem item : items) {
            item.release();
        }
        items.clear();
        shapeItems.clear();
        emojiItems.clear();
        selectedIndex = -1;
        imageItem = null;
        frameItem = null;
    }

    public ImageItem getImageItem() {
        return (ImageItem) imageItem;
    }

    /**
     * Moves the item to the end and points selectedIndex at it; an item not yet in the list is
     * simply appended.
     */
    public void selectItem(BaseItem preSelectedItem) {
        items.remove(preSelectedItem);
        items.add(preSelectedItem);
        selectedIndex = items.size() - 1;
    }
}
