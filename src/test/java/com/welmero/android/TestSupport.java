package com.welmero.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welmero.android.data.DataHandler;
import com.welmero.android.models.User;
import com.welmero.android.utils.SharedPrefsUtils;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import server.ApiServer;

/**
 * Starts the server replacement once per JVM, pointing the app's settings at it, and waits for
 * the app's background calls to come back on the main looper.
 */
public final class TestSupport {

    /** The server this JVM started, or null when the settings point at one started outside. */
    public static ApiServer server;

    private TestSupport() {
    }

    /** Call first in each test: the app reads the settings when RetrofitModule loads. */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("api.url") == null) {
            server = ApiServer.start(0, "stubs/server/seed.json");
            System.setProperty("api.url", server.apiUrl());
            System.setProperty("photos.url", server.photosUrl());
        }
        forgetCachedUserAndTags();
    }

    /** Starts the server replacement again, freshly seeded, on the port that the app was given. */
    public static void restartServer() throws Exception {
        server.stop();
        server = ApiServer.start(URI.create(System.getProperty("api.url")).getPort(), "stubs/server/seed.json");
    }

    /** DataHandler keeps the user and tags in static fields, which outlive a test's preferences. */
    public static void forgetCachedUserAndTags() throws Exception {
        for (String name : new String[] { "user", "tags" }) {
            Field field = DataHandler.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Stores the seeded user as the app's user, as a registration would have. */
    public static void signIn(Context context, String userGuid) {
        SharedPrefsUtils.updateStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_USER_GUID, userGuid);
    }

    /** Registers a new user through the app's own call and returns it. */
    public static User register(Context context, String gender) throws Exception {
        User user = new User();
        user.userGuid = UUID.randomUUID().toString();
        user.age = "30";
        user.gender = gender;
        Outcome outcome = new Outcome();
        DataHandler.createUpdateUser(context, user, outcome);
        outcome.await();
        return user;
    }

    /** Records which of the two DataHandler callbacks came. */
    public static class Outcome implements DataHandler.DataHandlerListener {
        public Boolean success;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onFail() {
            success = false;
        }

        public boolean await() throws Exception {
            TestSupport.await(() -> success != null);
            return success;
        }
    }

    public static String photoUrl(String name) {
        return System.getProperty("photos.url") + name;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idleFor also runs the delayed tasks, such as layout passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }
}
