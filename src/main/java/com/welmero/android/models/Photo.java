/*
 * JSON model of one photo in NextPhotoResult: its URL and its gender_name value as text.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Photo implements Serializable {

    @SerializedName("photo_url")
    public String photoURL;
    @SerializedName("gender_name")
    public String gender;
}
