package com.welmero.android.models;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * JSON model of one of the user's photos, as listed in UserPhotosResult. dateInserted goes through
 * RetrofitModule's Date adapter and active through its Boolean adapter, so is_active_for_user can
 * arrive as 0 or 1.
 */
public class UserPhoto implements Serializable, Comparable<UserPhoto>  {

    @SerializedName("photo_url")
    public String photoUrl;
    @SerializedName("date_inserted")
    public Date dateInserted;
    @SerializedName("photo_approved")
    public int photoApproved;
    @SerializedName("photo_order")
    public int photoOrder;
    @SerializedName("number_of_voters")
    public int voteCount;
    @SerializedName("is_active_for_user")
    public boolean active;

    // Orders photos by descending photoOrder
    @Override
    public int compareTo(@NonNull UserPhoto userPhoto) {
        // Equal orders return 0. With this.photoOrder 2 and the other's 5 the result is 1, so the
        // photo with order 5 sorts ahead of this one.
        int nResult = 0;

        if (this.photoOrder < userPhoto.photoOrder) {
            nResult = 1;
        } else if (this.photoOrder > userPhoto.photoOrder) {
            nResult = -1;
        }

        return nResult;
    }
}
