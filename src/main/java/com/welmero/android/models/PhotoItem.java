package com.welmero.android.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds a photo's id, picture, vote count, active flag and tags. compareTo sorts by photoId from
 * high to low, so ids 3, 7 and 5 come out as 7, 5, 3.
 */
public class PhotoItem implements Serializable, Comparable<PhotoItem> {

    private long photoId;
    private String profilePicture;
    private int nrOfVotes;
    private boolean isActive;
    private ArrayList<Tag> tags;


    @Override
    public int compareTo(PhotoItem photoItem) {
        return Long.compare(photoItem.photoId, photoId);
    }
}
