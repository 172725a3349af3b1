package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * JSON-named fields that identify one photo: the user GUID and the photo URL.
 */
public class PhotoItemToSend implements Serializable {
    @SerializedName("user_guid")
    public String userGuid;
    @SerializedName("photo_url")
    public String photoURL;
}
