/*
 * Robolectric tests that drive the real activities and the push listener against the test server,
 * which TestSupport.startServer starts before each test. They cover registration through
 * InitActivity: accepted, refused, and skipped for a stored user. They also cover MainActivity's
 * bookkeeping when it opens, the path that picks and uploads an image, and how
 * MyFcmListenerService decides whether to notify and which screen the notification opens.
 * Asynchronous results are waited for with TestSupport.await and never assumed to be ready.
 */
package com.welmero.android;

import static com.welmero.android.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.welmero.android.activities.InitActivity;
import com.welmero.android.activities.MainActivity;
import com.welmero.android.data.DataHandler;
import com.welmero.android.models.User;
import com.welmero.android.services.MyFcmListenerService;
import com.welmero.android.utils.DateTimeUtils;
import com.welmero.android.utils.SharedPrefsUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** The app's start, its open, adding a photo and the push message, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Fills the onboarding form as a user would: the age text, the female button, then the start
     * button, which starts the registration without waiting for it.
     */
    private InitActivity registerWithAge(String age) {
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.age)).setText(age);
        activity.findViewById(R.id.female).performClick();
        activity.findViewById(R.id.start).performClick();
        return activity;
    }

    @Test
    public void aNewUserRegistersAndOpensMain() throws Exception {
        InitActivity activity = registerWithAge("29");

        // openMain finishes the activity only from the success callback, so isFinishing signals
        // that registration was accepted.
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        User user = DataHandler.getUser(context);
        // 36 is the length of UUID.randomUUID().toString(), 32 hex digits plus 4 hyphens, which
        // shows the GUID came from register().
        assertEquals(36, user.userGuid.length());
        assertEquals("29", user.age);
        assertEquals(User.FEMALE, user.gender);
    }

    @Test
    public void aRefusedRegistrationSaysSoAndStays() throws Exception {
        // An empty age is refused by the test server.
        InitActivity activity = registerWithAge("");

        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Reading with "" as the default and getting "" back means that nothing was stored for the
        // refused user.
        assertEquals("", SharedPrefsUtils.getStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_USER_GUID, ""));
    }

    @Test
    public void aStoredUserGoesStraightToMain() {
        // With a user stored beforehand, onCreate takes its early return.
        TestSupport.signIn(context, "seed-ben");
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();

        // This is checked right after setup with no await, because the redirect happens
        // synchronously inside onCreate.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingMainStoresTheTimeAndSendsTheEvent() throws Exception {
        User user = TestSupport.register(context, User.MALE);
        // This is taken before the activity is built, so the stored open time must fall between it
        // and the clock read in the assertion.
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();

        long opened = SharedPrefsUtils.getLongSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_LATEST_OPENED_APP, 0);
        assertTrue(opened >= before && opened <= System.currentTimeMillis());
        // Reads the test server's appEvents list by reflection. Each entry is an array whose first
        // element is the user GUID and whose second is the event name.
        Field events = TestSupport.server.getClass().getDeclaredField("appEvents");
        events.setAccessible(true);
        await(() -> {
            // The list is walked while holding the server object's lock.
            synchronized (TestSupport.server) {
                for (String[] event : (List<String[]>) events.get(TestSupport.server)) {
                    if (event[0].equals(user.userGuid) && event[1].equals("app_open")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aPickedImageReachesTheProfileAsPending() throws Exception {
        TestSupport.register(context, User.FEMALE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onSelectImageClick();
        // Robolectric records started activities instead of running them, so the picker intent can
        // be checked and then answered by hand.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File image = File.createTempFile("picked", ".png");
        // Copies a PNG from the stub server's images into a temporary file, so the decode and
        // resize steps read a real image.
        Files.copy(new File("stubs/server/images/carla-1.png").toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivering RESULT_OK with a file Uri sends onActivityResult into uploadPhoto.
        shadowOf(activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // The photo shows as the only row once the upload, the add and the profile reload have all
        // finished.
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        // A visible status icon and a hidden activate control mark the new photo as pending
        // approval.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.photo_status_image).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.activate_container).getVisibility());
    }

    /**
     * Builds a push whose latestvotedatetime is the given instant, formatted in UTC by
     * DateTimeUtils.
     */
    private static RemoteMessage voteAt(long millis) {
        return new RemoteMessage.Builder("sender")
                .addData("latestvotedatetime", DateTimeUtils.parseDateTimeString(new DateTime(millis, DateTimeZone.UTC)))
                .build();
    }

    @Test
    public void aPushAboutNewerVotesNotifiesAndOpensTheProfile() {
        TestSupport.signIn(context, "seed-anna");
        long opened = System.currentTimeMillis();
        SharedPrefsUtils.updateLongSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_LATEST_OPENED_APP, opened);
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A vote one minute before the stored open time produces no notification.
        service.onMessageReceived(voteAt(opened - 60000));
        assertEquals(0, shadowOf(notifications).size());

        // A vote one minute after it does produce one, and tapping that notification opens
        // MainActivity on tab 1, the profile page.
        service.onMessageReceived(voteAt(opened + 60000));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.newratings), shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("open_on_tab", 0));
    }

    @Test
    public void aPushWithoutAStoredUserOpensTheStart() {
        // No user is stored here, so the notification targets InitActivity and carries no extras.
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(voteAt(System.currentTimeMillis()));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(InitActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(tap.getExtras());
    }
}
