package com.norlador.microhealth.entity;

/**
 * One image of the device's MediaStore: its _ID, its stored rotation in degrees and its file name.
 */
public class PhotoItem {
    private int photoID;
    private int orientation;
    private String displayName;

    public PhotoItem() {
    }

    public PhotoItem(int photoID, int orientation, String displayName) {
        this.photoID = photoID;
        this.orientation = orientation;
        this.displayName = displayName;
    }

    public int getPhotoID() {
        return photoID;
    }

    public int getOrientation() {
        return orientation;
    }
}
