package com.norlador.microhealth.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One MediaStore bucket: its name, the _ID of its cover photo, its photo count and its photos.
 */
public class PhotoAlbum {
    private String name;
    private int bitmap;
    private int count;
    private List<PhotoItem> bitList = new ArrayList<PhotoItem>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBitmap(int bitmap) {
        this.bitmap = bitmap;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<PhotoItem> getBitList() {
        return bitList;
    }
}
