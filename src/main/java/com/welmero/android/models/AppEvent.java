/*
 * JSON model of an app event report, holding the event name and the user GUID. APP_OPEN is the
 * only event name defined here.
 */
package com.welmero.android.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppEvent implements Serializable {

    // ------ static constants ------

    public static final String APP_OPEN = "app_open";

    @SerializedName("app_event_name")
    public String appEventName;
    @SerializedName("user_guid")
    public String userGuid;
}
