package com.welmero.android.utils;

import android.content.res.Resources;

public class ScreenUtils
{
    /**
     * Converts density-independent pixels to pixels with the screen's density, rounded.
     */
    public static int dpToPx(int dp)
    {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
