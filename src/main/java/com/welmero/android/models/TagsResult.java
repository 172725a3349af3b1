/*
 * Wraps get_tags' "result" array as Tag objects. success stays true unless the response sets it.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TagsResult implements Serializable {

    public boolean success = true;
    @SerializedName("result")
    public ArrayList<Tag> tags;
}
