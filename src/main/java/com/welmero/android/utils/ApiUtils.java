/*
 * Two shared static values: an error marker string and a tag-fetch count per profile photo.
 */
package com.welmero.android.utils;

public class ApiUtils
{
    public static String ERROR = "error";
    public static int NR_OF_TAGS_TO_FETCH_PER_PHOTO_IN_PROFILE = 10;
}
