package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wraps get_photo_disapproval_reason's "result" array as reasons. success stays true unless the
 * response sets it.
 */
public class PhotoDisapprovalReasonResult implements Serializable {

    public boolean success = true;
    @SerializedName("result")
    public ArrayList<PhotoDisapprovalReason> reasons;
}
