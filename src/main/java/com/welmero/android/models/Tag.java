/*
 * JSON model of one tag: its name, its colour as text and an integer sort order.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Tag implements Serializable {

    @SerializedName("tag_name")
    public String tagName;
    @SerializedName("tag_colour")
    public String tagColour;
    @SerializedName("tag_order")
    public int tagOrder;
}
