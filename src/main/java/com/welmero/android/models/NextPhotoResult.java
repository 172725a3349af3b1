/*
 * Wraps get_next_photo's JSON "result" array as photos. success keeps its true default unless the
 * response carries that field.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class NextPhotoResult implements Serializable {

    public boolean success = true;
    @SerializedName("result")
    public ArrayList<Photo> photos;
}
