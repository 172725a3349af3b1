/*
 * JSON-named fields for a new photo comment: the user GUID, the photo URL and the comment text.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoCommentToSend implements Serializable {
    @SerializedName("user_guid")
    public String userGuid;
    @SerializedName("photo_url")
    public String photoURL;
    @SerializedName("photo_comment_text")
    public String photoCommentText;
}
