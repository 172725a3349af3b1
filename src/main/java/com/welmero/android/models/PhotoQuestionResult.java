/*
 * Wraps get_photo_question's "result" array, reusing PhotoComment. success stays true unless the
 * response sets it.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoQuestionResult implements Serializable {

    public boolean success = true;
    @SerializedName("result")
    public ArrayList<PhotoComment> comments;
}
