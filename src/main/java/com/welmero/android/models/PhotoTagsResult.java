/*
 * Wraps get_photo_tags' "result" array as VoterOnPhoto entries. success stays true unless the
 * response sets it.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoTagsResult implements Serializable {

    public boolean success = true;
    @SerializedName("result")
    public ArrayList<VoterOnPhoto> voters;
}
