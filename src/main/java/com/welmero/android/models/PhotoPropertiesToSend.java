package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Fields for changing a photo's properties. deleted and active have no SerializedName, so Gson
 * writes them under their field names.
 */
public class PhotoPropertiesToSend implements Serializable {
    @SerializedName("user_guid")
    public String userGuid;
    @SerializedName("photo_url")
    public String photoURL;
    public String deleted;
    public String active;
}
