/*
 * JSON model of the app user's profile. MALE and FEMALE are the gender values defined here. age
 * and gender have no SerializedName, so they use their field names in JSON.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    // ------ static constants ------

    public static final String MALE = "male";
    public static final String FEMALE = "female";

    public String age;
    @SerializedName("location_code")
    public String locationCode;
    public String gender;
    @SerializedName("push_token")
    public String pushToken;
    @SerializedName("user_guid")
    public String userGuid;
}
