/*
 * JSON model of one voter on a photo, holding their tags, comment, gender, location, age and
 * modification date. dateModified is parsed by the Date adapter, and success defaults to true.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class VoterOnPhoto implements Serializable {

    public boolean success = true;
    @SerializedName("app_user_id")
    public int appUserId;
    public ArrayList<Tag> tags;
    @SerializedName("photo_comment_text")
    public String photoCommentText;
    @SerializedName("gender_name")
    public String genderName;
    @SerializedName("location_name")
    public String locationName;
    public int age;
    @SerializedName("date_modified")
    public Date dateModified;
}
