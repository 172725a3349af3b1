/*
 * JSON model of one disapproval reason, carrying only its name.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoDisapprovalReason implements Serializable {

    @SerializedName("photo_disapproval_reason_name")
    public String photoDisapprovalReasonName;
}
