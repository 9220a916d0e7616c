/*
 * Holds one spinner entry: its label, icon, resource id, storage type and, when the longer
 * constructor is used, a path and a writable flag. All fields are public and can be changed after
 * construction.
 */
package com.draratro.filemgr.util;

import android.graphics.drawable.Drawable;

/**
 * List item for spinner.
 */
public class SpinnerItem {
    public String itemName;
    public Drawable drawable;
    public int storageType;
    public int resourceId;
    public String itemPath;
    public boolean writable;

    /**
     * Leaves itemPath null and writable false.
     */
    public SpinnerItem(String itemName, int storageType, Drawable drawable, int resourceId) {
        this.itemName = itemName;
        this.storageType = storageType;
        this.drawable = drawable;
        this.resourceId = resourceId;
    }

    public SpinnerItem(String itemName, int storageType, Drawable drawable, int resourceId, 
                       String itemPath, boolean writable) {
        this.itemName = itemName;
        this.storageType = storageType;
        this.drawable = drawable;
        this.resourceId = resourceId;
        this.itemPath = itemPath;
        this.writable = writable;
    }
}
