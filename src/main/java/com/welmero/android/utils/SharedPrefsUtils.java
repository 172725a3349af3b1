/*
 * Wraps the app's default SharedPreferences. Typed getters return the caller's default when a key
 * is missing, and typed setters write one key per call with a synchronous commit. Key names and
 * their default values used across the app are also defined here. MyFcmListenerService reads
 * SHARED_PREF_LATEST_OPENED_APP and SHARED_PREF_USER_GUID, and it compares the results with these
 * defaults to detect that nothing was stored.
 */
package com.welmero.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefsUtils
{

    public static final SharedPreferences getSharedPrefsDefault(Context context)
    {
        // Every caller with a Context from the same app gets the same preferences file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static final SharedPreferences.Editor getSharedPrefsDefaultEditor(Context context)
    {
        // A new editor on each call; its changes are saved only when it is committed.
        return getSharedPrefsDefault(context).edit();
    }

    public static final void updateBoolSharedPrefsDefault(Context context, String key, boolean input)
    {
        SharedPreferences.Editor editor = getSharedPrefsDefaultEditor(context);
        editor.putBoolean(key, input);
        // commit() blocks until the write finishes, and its success flag is discarded.
        editor.commit();
    }

    public static final boolean getBoolSharedPrefsDefault(Context context, String key, boolean defaultValue)
    {
        // As with all the typed getters, reading a key stored under another type throws
        // ClassCastException.
        return getSharedPrefsDefault(context).getBoolean(key, defaultValue);
    }

    public static final void updateStringSharedPrefsDefault(Context context, String key, String input)
    {
        SharedPreferences.Editor editor = getSharedPrefsDefaultEditor(context);
        editor.putString(key, input);
        editor.commit();
    }

    public static final String getStringSharedPrefsDefault(Context context, String key, String defaultValue)
    {
        return getSharedPrefsDefault(context).getString(key, defaultValue);
    }

    public static final void updateLongSharedPrefsDefault(Context context, String key, long input)
    {
        SharedPreferences.Editor editor = getSharedPrefsDefaultEditor(context);
        editor.putLong(key, input);
        editor.commit();
    }

    public static final long getLongSharedPrefsDefault(Context context, String key, long defaultValue)
    {
        return getSharedPrefsDefault(context).getLong(key, defaultValue);
    }

    public static final void updateIntSharedPrefsDefault(Context context, String key, int input)
    {
        SharedPreferences.Editor editor = getSharedPrefsDefaultEditor(context);
        editor.putInt(key, input);
        editor.commit();
    }

    public static final int getIntSharedPrefsDefault(Context context, String key, int defaultValue)
    {
        return getSharedPrefsDefault(context).getInt(key, defaultValue);
    }

    public static void updateFloatSharedPrefsDefault(Context context, String key, float input)
    {
        SharedPreferences.Editor editor = getSharedPrefsDefaultEditor(context);
        editor.putFloat(key, input);
        editor.commit();
    }

    public static final float getFloatSharedPrefsDefault(Context context, String key, float defaultValue)
    {
        return getSharedPrefsDefault(context).getFloat(key, defaultValue);
    }

    /**
     * Changing a key name leaves values already stored under the old name unread.
     */
    public static final String SHARED_PREF_USER_GUID = "shared_pref_user_guid";
    public static final String SHARED_PREF_MY_GENDER = "shared_pref_my_gender";
    public static final String SHARED_PREF_GENDER_TO_SHOW = "shared_pref_gender_to_show";
    public static final String SHARED_PREF_AGE = "shared_pref_age";
    public static final String SHARED_PREF_LOCATION_CODE = "shared_pref_location_code";

    public static final String SHARED_PREF_PUSH_TOKEN = "shared_pref_push_token";

    /**
     * The empty GUID is the "no user" marker that MyFcmListenerService checks by equality.
     */
    public static final String SHARED_PREF_USER_GUID_DEFAULT = "";
    public static final String SHARED_PREF_MY_GENDER_DEFAULT = "male";
    public static final String SHARED_PREF_GENDER_TO_SHOW_DEFAULT = "";
    public static final String SHARED_PREF_AGE_DEFAULT = "25";
    public static final String SHARED_PREF_LOCATION_CODE_DEFAULT = "";
    public static final String SHARED_PREF_PUSH_TOKEN_DEFAULT = "";

    public static final String SHARED_PREF_LATEST_OPENED_APP = "shared_pref_latest_opened_app";
    /**
     * 0 marks that no open time was saved; MyFcmListenerService then always notifies.
     */
    public static final long SHARED_PREF_LATEST_OPENED_APP_DEFAULT = 0;

    /**
     * These two keys have no default constants here, so callers pass their own.
     */
    public static final String SHARED_PREF_BOOL_SHOW_PLEASE_RATE_US_DIALOG = "shared_pref_bool_show_please_rate_us_dialog";

    public static final String SHARED_PREF_LONG_PLEASE_RATE_US_DIALOG_LAST_SHOWN = "shared_pref_long_please_rate_us_dialog_last_shown";

    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";
    /**
     * The same empty string as SHARED_PREF_GENDER_TO_SHOW_DEFAULT.
     */
    public static final String GENDER_BOTH = "";

    public static final String ONBOARDING_1_SHOWN = "onboarding_1_shown";
    public static final String ONBOARDING_2_SHOWN = "onboarding_2_shown";

    public static final boolean ONBOARDING_1_SHOWN_DEFAULT = false;
    public static final boolean ONBOARDING_2_SHOWN_DEFAULT = false;


    public static final String SHARED_PREF_TAGS = "shared_pref_tags";
    /**
     * The default is the text of an empty JSON array.
     */
    public static final String SHARED_PREF_TAGS_DEFAULT = "[]";
}
