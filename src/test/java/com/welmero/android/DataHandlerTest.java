/*
 * Robolectric tests of DataHandler's calls against the test server. They cover reading a user's
 * photos and a photo's voters into the models, uploading and adding a photo, and calls the server
 * refuses. They also cover storing a user only once the server accepts it, and keeping tags apart
 * from the push token in the preferences. Results arrive through callbacks, are collected into
 * AtomicReference holders or TestSupport.Outcome objects, and are waited for before any assertion.
 */
package com.welmero.android;

import static com.welmero.android.TestSupport.await;
import static com.welmero.android.TestSupport.photoUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.welmero.android.data.DataHandler;
import com.welmero.android.models.NextPhotoResult;
import com.welmero.android.models.PhotoItemToSend;
import com.welmero.android.models.PhotoTagsResult;
import com.welmero.android.models.User;
import com.welmero.android.models.UserPhoto;
import com.welmero.android.models.UserPhotosResult;
import com.welmero.android.models.VoterOnPhoto;
import com.welmero.android.retrofit.RetrofitModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/** DataHandler against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class DataHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Fetches the stored user's photos with the argument "1" and blocks until the callback has set
     * the result.
     */
    private UserPhotosResult userPhotos() throws Exception {
        AtomicReference<UserPhotosResult> result = new AtomicReference<>();
        DataHandler.fetchUserPhotos(context, "1", result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * A linear search by URL that returns null when no photo matches, so a later field access
     * fails the test.
     */
    private static UserPhoto find(UserPhotosResult result, String url) {
        for (UserPhoto photo : result.userPhotos) {
            if (photo.photoUrl.equals(url)) {
                return photo;
            }
        }
        return null;
    }

    @Test
    public void readsCarryTheFieldsThroughTheModels() throws Exception {
        TestSupport.signIn(context, "seed-anna");

        UserPhotosResult photos = userPhotos();
        assertTrue(photos.success);
        // anna-1 is active and anna-3 is inactive, and anna-3 carries photoApproved 2, the state
        // that the photo detail test shows as rejected.
        assertTrue(find(photos, photoUrl("anna-1.png")).active);
        assertFalse(find(photos, photoUrl("anna-3.png")).active);
        assertEquals(2, find(photos, photoUrl("anna-3.png")).photoApproved);

        // on a device west of UTC, with the service built there
        TimeZone zone = TimeZone.getDefault();
        // Switching the default zone makes date handling run as it would on a device west of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        AtomicReference<PhotoTagsResult> voters = new AtomicReference<>();
        try {
            // Clearing the cached service by reflection forces RetrofitModule to build a new one
            // while New York is the default zone, so its date handling is set up in that zone.
            Field service = RetrofitModule.class.getDeclaredField("retrofitServiceBase");
            service.setAccessible(true);
            service.set(null, null);
            DataHandler.getPhotoTags(context, photoUrl("anna-1.png"), 100, new Date(4102441200000L), voters::set);
            await(() -> voters.get() != null);
        } finally {
            // This is restored in finally, so a failed wait cannot leave later tests running in
            // the New York zone.
            TimeZone.setDefault(zone);
        }
        // newest first (other tests may have voted since the seed)
        ArrayList<VoterOnPhoto> list = voters.get().voters;
        // Each date must be no later than the one before it: newest first, with equal times
        // allowed.
        for (int i = 1; i < list.size(); i++) {
            assertFalse(list.get(i).dateModified.after(list.get(i - 1).dateModified));
        }
        // the seeded voter of 35, at the UTC time that the server sent
        VoterOnPhoto seeded = list.get(list.size() - 2);
        // Comparing Instants checks the absolute moment, so a zone shift during parsing would show
        // up as a different value.
        assertEquals(Instant.parse("2026-12-03T18:40:00Z"), seeded.dateModified.toInstant());
        assertEquals("male", seeded.genderName);
        assertEquals(35, seeded.age);
    }

    @Test
    public void anUploadedAndAddedPhotoIsListedPending() throws Exception {
        TestSupport.register(context, User.MALE);
        File image = File.createTempFile("photo", ".png");
        Files.copy(new File("stubs/server/images/ben-1.png").toPath(), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        TestSupport.Outcome upload = new TestSupport.Outcome();
        // Uploads under a fixed remote name, which photoUrl then turns into the URL that is added
        // below.
        DataHandler.uploadPhoto(context, Uri.fromFile(image), "upload-test.png", upload);
        assertTrue(upload.await());

        PhotoItemToSend photo = new PhotoItemToSend();
        photo.userGuid = DataHandler.getUser(context).userGuid;
        photo.photoURL = photoUrl("upload-test.png");
        TestSupport.Outcome add = new TestSupport.Outcome();
        DataHandler.addPhoto(context, photo, add);
        assertTrue(add.await());

        UserPhoto listed = find(userPhotos(), photoUrl("upload-test.png"));
        // A photo that was just added lists with photoApproved 0, the pending state.
        assertEquals(0, listed.photoApproved);

        TestSupport.Outcome missingFile = new TestSupport.Outcome();
        // Uploading from a path that does not exist must end in the failure callback and not in an
        // exception.
        DataHandler.uploadPhoto(context, Uri.fromFile(new File(image.getPath() + ".gone")), "gone.png", missingFile);
        assertFalse(missingFile.await());
    }

    @Test
    public void refusedCallsFail() throws Exception {
        // The server refuses an unknown GUID, but the result still arrives, with success set to
        // false.
        TestSupport.signIn(context, "nobody");
        AtomicReference<NextPhotoResult> next = new AtomicReference<>();
        DataHandler.getNextPhoto(context, "", 1, next::set);
        await(() -> next.get() != null);
        assertFalse(next.get().success);

        // Changes the cached user in place, so the calls below go out as seed-ben, who does not
        // own anna-1.
        DataHandler.getUser(context).userGuid = "seed-ben";
        TestSupport.Outcome notOwner = new TestSupport.Outcome();
        DataHandler.setPhotoProperties(context, photoUrl("anna-1.png"), false, true, notOwner);
        assertFalse(notOwner.await());

        TestSupport.Outcome unknownPhoto = new TestSupport.Outcome();
        DataHandler.addUserPhotoTags(context, photoUrl("no-such.png"), new ArrayList<>(Collections.singletonList("Funny")), unknownPhoto);
        assertFalse(unknownPhoto.await());
    }

    @Test
    public void theUserIsStoredOnlyAfterTheServerAcceptsIt() throws Exception {
        User user = new User();
        user.userGuid = "refused-user";
        // The server refuses a non-numeric age.
        user.age = "old";
        TestSupport.Outcome refused = new TestSupport.Outcome();
        DataHandler.createUpdateUser(context, user, refused);
        assertFalse(refused.await());
        // The stored GUID is still empty after the refusal.
        assertEquals("", DataHandler.getUser(context).userGuid);

        User registered = TestSupport.register(context, User.FEMALE);
        assertEquals(registered.userGuid, DataHandler.getUser(context).userGuid);
        assertEquals("female", DataHandler.getUser(context).gender);

        // with no listener the accepted user is stored all the same
        User unheard = new User();
        unheard.userGuid = "unheard-user";
        unheard.age = "40";
        // A null listener must not stop the accepted user from being stored; await polls until the
        // GUID changes.
        DataHandler.createUpdateUser(context, unheard, null);
        await(() -> DataHandler.getUser(context).userGuid.equals("unheard-user"));
    }

    @Test
    public void theTagsAreStoredApartFromThePushToken() throws Exception {
        TestSupport.register(context, User.MALE);
        TestSupport.Outcome fetched = new TestSupport.Outcome();
        DataHandler.fetchTags(context, fetched);
        assertTrue(fetched.await());

        // as after a restart: both are read back from the preferences
        TestSupport.forgetCachedUserAndTags();
        // Storing the tags must not have written anything into the user's push token.
        assertEquals("", DataHandler.getUser(context).pushToken);
        assertEquals("Friendly", DataHandler.getTags(context).get(0).tagName);
    }
}
