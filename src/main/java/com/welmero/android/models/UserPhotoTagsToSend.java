/*
 * JSON-named user GUID and photo URL, plus a tags list of plain tag strings that Gson writes under
 * the field name.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UserPhotoTagsToSend implements Serializable {
    @SerializedName("user_guid")
    public String userGuid;
    @SerializedName("photo_url")
    public String photoURL;

    public ArrayList<String> tags;
}
