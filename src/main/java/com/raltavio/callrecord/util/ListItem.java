/*
 * Holds the fixed data of one popup row, set once through either constructor and read back by
 * getters, with a selection flag that no code in this class sets.
 */
package com.raltavio.callrecord.util;

import android.graphics.drawable.Drawable;

/**
 * One row of an OptionsPopup: an id reported on click, a label, an icon and the row's background
 * colour ("#af0c0a"), or null for a white row.
 */
public class ListItem {
    private final int id;
    private final String label;
    private final Drawable icon;
    private final String backgroundColor;
    /**
     * A selected item keeps the popup open when clicked. Nothing selects one, so every item closes
     * it.
     */
    private boolean selected;

    public ListItem(int id, String label, Drawable icon) {
        // Delegates with a null colour, which is the white-row case.
        this(id, label, icon, null);
    }

    public ListItem(int id, String label, Drawable icon, String backgroundColor) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        // The colour string is stored exactly as passed; nothing here checks its format.
        this.backgroundColor = backgroundColor;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isSelected() {
        return selected;
    }
}
