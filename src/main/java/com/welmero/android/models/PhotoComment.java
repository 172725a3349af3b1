/*
 * JSON model of one comment, used by the comment, own-comment and question results. The approval
 * and ownership flags are nullable Integers, so a missing field reads as null rather than 0.
 * date_inserted stays an unparsed String.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoComment implements Serializable {

    @SerializedName("photo_comment_text")
    public String photoCommentText;
    @SerializedName("is_approved")
    public Integer is_approved;
    @SerializedName("is_own_comment")
    public Integer is_own_comment;
    @SerializedName("gender_name")
    public String gender_name;
    @SerializedName("age")
    public String age;
    @SerializedName("location_name")
    public String location_name;
    @SerializedName("date_inserted")
    public String date_inserted;
}
