/*
 * JSON model of one entry in PhotoTagCountsResult. It carries a tag's name, colour and order,
 * along with a photo URL and an integer count.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MultiTag implements Serializable {

    @SerializedName("tag_name")
    public String tagName;
    @SerializedName("photo_url")
    public String photoURL;
    @SerializedName("tag_count")
    public int tagCount;
    @SerializedName("tag_colour")
    public String tagColour;
    @SerializedName("tag_order")
    public int tagOrder;
}
