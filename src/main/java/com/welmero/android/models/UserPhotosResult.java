/*
 * Wraps get_user_photos' "result" array as UserPhoto entries. success stays true unless the
 * response sets it.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UserPhotosResult implements Serializable {

    public boolean success = true;
    @SerializedName("result")
    public ArrayList<UserPhoto> userPhotos;
}
