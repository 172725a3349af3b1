/*
 * Launches the app under Robolectric against the server replacement and prints what ends up on
 * screen. start() starts the server, can store a user GUID before any activity runs, builds
 * InitActivity, moves on to MainActivity when InitActivity started another activity, then runs the
 * main looper for about three seconds. print then walks the window's view tree and writes out each
 * visible text and image.
 */
package com.welmero.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmero.android.activities.InitActivity;
import com.welmero.android.activities.MainActivity;
import com.welmero.android.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here (README): starts the server replacement, opens the launcher activity in
 * Robolectric and prints what the screen shows. -Dstart.user=GUID starts as that stored user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        // the app's HTTP log would bury the screen
        java.util.logging.Logger.getLogger("okhttp3.OkHttpClient").setLevel(java.util.logging.Level.OFF);
        System.out.println("server replacement: " + System.getProperty("api.url") + " " + System.getProperty("photos.url"));
        // The GUID is written before InitActivity is built, so the activity sees the stored user
        // on its first run.
        String user = System.getProperty("start.user");
        if (user != null) {
            SharedPrefsUtils.updateStringSharedPrefsDefault(RuntimeEnvironment.getApplication(), SharedPrefsUtils.SHARED_PREF_USER_GUID, user);
        }

        Activity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        // This is null when InitActivity started nothing. In that case InitActivity's own screen
        // is the one printed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        }
        // Idling the main looper for three seconds lets the app's background calls post their
        // results and the views lay out before the tree is read.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Indentation grows by two spaces per level, so nesting in the output mirrors the view
     * hierarchy.
     */
    private static void print(View view, String indent) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text and ImageViews without a drawable print nothing, though their
        // children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "ImageView");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
