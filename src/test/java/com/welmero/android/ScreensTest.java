/*
 * Robolectric tests that open MainActivity and PhotoActivity against the test server and work
 * their screens through views, dialogs and toasts. They cover voting with tags, skipping and
 * reporting, the gender filter, the empty and offline states, and own comments. They also cover
 * the profile list and its recycled rows, failure handling with the server stopped, the
 * no-active-photo warning, and the photo detail screen. Helpers find fragments and views, wait for
 * voting cards and loaded dialogs, and count a photo's tags through DataHandler. Others add a
 * photo for the current user and bind adapter rows directly, so rows can be inspected whether or
 * not they are laid out.
 */
package com.welmero.android;

import static com.welmero.android.TestSupport.await;
import static com.welmero.android.TestSupport.photoUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welmero.android.activities.MainActivity;
import com.welmero.android.activities.PhotoActivity;
import com.welmero.android.adapters.PhotoAdapter;
import com.welmero.android.data.DataHandler;
import com.welmero.android.fragments.ProfileFragment;
import com.welmero.android.fragments.VotingFragment;
import com.welmero.android.models.MultiTag;
import com.welmero.android.models.PhotoItemToSend;
import com.welmero.android.models.PhotoTagCountsResult;
import com.welmero.android.models.User;
import com.welmero.android.models.UserPhoto;
import com.welmero.android.models.UserPhotosResult;
import com.welmero.android.utils.SharedPrefsUtils;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Voting, comments, profile and photo detail inside their activities, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private MainActivity openMain(int tab) {
        // The tab is passed through the open_on_tab extra, just as a notification tap passes it.
        return Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("open_on_tab", tab)).setup().get();
    }

    private static VotingFragment votingFragment(MainActivity activity) {
        return fragment(activity, VotingFragment.class);
    }

    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Returns the first attached fragment of the given type; when none is found, the test
        // fails with an AssertionError.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits for the voting card of the given photo (null: the empty view) and returns the card. */
    private static View awaitCard(VotingFragment fragment, String url) throws Exception {
        // For a URL, waits until the adapter's first item is that photo and the swipe stack has a
        // current view. For null, it waits until the empty view shows and the adapter is empty.
        await(() -> url == null ? fragment.getEmptyView().getVisibility() == View.VISIBLE && fragment.adapter.getCount() == 0
                : fragment.adapter.getCount() > 0 && fragment.adapter.getItem(0).photoURL.equals(url)
                && fragment.getSwipeStack().getCurrentView() != null);
        return fragment.getSwipeStack().getCurrentView();
    }

    private int tagCount(String url, String tag) throws Exception {
        AtomicReference<PhotoTagCountsResult> result = new AtomicReference<>();
        // Fetches the photo's tag counts with the argument 100, which every call in these tests
        // uses.
        DataHandler.getPhotoTagCounts(context, url, 100, result::set);
        await(() -> result.get() != null);
        int count = 0;
        for (MultiTag multiTag : result.get().tags) {
            // Sums the counts of the tags with the given name, or of all tags when tag is null.
            // Example: Smart 3 and Funny 1 give 3 for "Smart" and 4 for null.
            count += tag == null || multiTag.tagName.equals(tag) ? multiTag.tagCount : 0;
        }
        return count;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search that returns the first view of the type, the root itself included,
        // or null when there is none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the latest platform dialog has loaded (its buttons enable) and returns it. */
    private static AlertDialog awaitLoadedDialog() throws Exception {
        // The dialog is captured before the wait, so it must already be the dialog that the click
        // just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is enabled only once the dialog's data has loaded.
        await(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        return dialog;
    }

    private String addOwnPhoto() throws Exception {
        PhotoItemToSend photo = new PhotoItemToSend();
        photo.userGuid = DataHandler.getUser(context).userGuid;
        // A random file name gives each call a new URL; the photo is only added to the user's
        // photos, never uploaded.
        photo.photoURL = photoUrl(UUID.randomUUID() + ".jpg");
        TestSupport.Outcome outcome = new TestSupport.Outcome();
        DataHandler.addPhoto(context, photo, outcome);
        assertTrue(outcome.await());
        return photo.photoURL;
    }

    private static View bind(RecyclerView.Adapter adapter, ViewGroup parent, int position) {
        // Creates and binds a new holder for one position without placing it in the list, so rows
        // that are not laid out can still be checked.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void votingSendsTheCheckedTagsAndShowsTheNextPhoto() throws Exception {
        TestSupport.register(context, User.MALE);
        // The count is taken before voting, so the check at the end holds whatever earlier tests
        // voted.
        int smartBefore = tagCount(photoUrl("anna-1.png"), "Smart");
        VotingFragment fragment = votingFragment(openMain(0));
        View card = awaitCard(fragment, photoUrl("anna-1.png"));

        // The first open shows an onboarding dialog and records ONBOARDING_1_SHOWN.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SharedPrefsUtils.getBoolSharedPrefsDefault(context, SharedPrefsUtils.ONBOARDING_1_SHOWN, false));
        assertEquals("Does this look professional?", ((TextView) card.findViewById(R.id.question)).getText().toString());
        ViewGroup chips = card.findViewById(R.id.container_view_text);
        assertEquals(5, chips.getChildCount());
        // With no tag checked the button reads Skip; checking a chip turns it into Submit.
        assertEquals(context.getString(R.string.skip), ((TextView) card.findViewById(R.id.submit_button)).getText().toString());
        // The fourth chip is the one counted as Smart at the end of the test.
        chips.getChildAt(3).performClick();
        await(() -> ((TextView) card.findViewById(R.id.submit_button)).getText().toString().equals(context.getString(R.string.submit)));

        card.findViewById(R.id.submit_button).performClick();
        // Submitting moves the stack on to ben-1, and the count then shows one more Smart vote on
        // anna-1.
        awaitCard(fragment, photoUrl("ben-1.png"));
        assertEquals(smartBefore + 1, tagCount(photoUrl("anna-1.png"), "Smart"));
    }

    @Test
    public void skipAndReportAddNoTagAndTheFilterPicksTheGender() throws Exception {
        TestSupport.register(context, User.FEMALE);
        MainActivity activity = openMain(0);
        VotingFragment fragment = votingFragment(activity);
        int annaTags = tagCount(photoUrl("anna-1.png"), null);
        int benTags = tagCount(photoUrl("ben-1.png"), null);

        // The button is pressed while it still reads Skip.
        awaitCard(fragment, photoUrl("anna-1.png")).findViewById(R.id.submit_button).performClick();
        View card = awaitCard(fragment, photoUrl("ben-1.png"));
        card.findViewById(R.id.report).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the report moves on to carla-1 and shows the reported toast.
        awaitCard(fragment, photoUrl("carla-1.png"));
        assertEquals(context.getString(R.string.reported), ShadowToast.getTextOfLatestToast());
        // Neither the skip nor the report changed either photo's total tag count.
        assertEquals(annaTags, tagCount(photoUrl("anna-1.png"), null));
        assertEquals(benTags, tagCount(photoUrl("ben-1.png"), null));

        // Choosing male shows david-1 and stores the choice under SHARED_PREF_GENDER_TO_SHOW;
        // choosing female then brings carla-1 back.
        activity.findViewById(R.id.male_text).performClick();
        awaitCard(fragment, photoUrl("david-1.png"));
        assertEquals("male", SharedPrefsUtils.getStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, ""));
        activity.findViewById(R.id.female_text).performClick();
        View femaleCard = awaitCard(fragment, photoUrl("carla-1.png"));
        // no comments yet: the text names the photo's gender
        await(() -> ((TextView) femaleCard.findViewById(R.id.public_comments_empty_view)).getText().toString().equals(context.getString(R.string.public_comments_empty_female)));
    }

    @Test
    public void noPhotoLeftShowsTheEmptyViewAndNoConnectionItsRetry() throws Exception {
        TestSupport.register(context, User.MALE);
        // Skipping all four seeded photos leaves none for this user to vote on.
        for (String name : new String[] { "anna-1.png", "ben-1.png", "carla-1.png", "david-1.png" }) {
            TestSupport.Outcome outcome = new TestSupport.Outcome();
            DataHandler.addUserPhotoTags(context, photoUrl(name), new ArrayList<>(Collections.singletonList("Skip")), outcome);
            assertTrue(outcome.await());
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The NetworkInfo is kept so it can be restored. With no active network, the voting screen
        // shows no_internet instead of loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = openMain(0);
        View noInternet = activity.findViewById(R.id.no_internet);
        assertEquals(View.VISIBLE, noInternet.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Tapping the retry view once the network is back hides the view and loads again, which
        // now ends in the empty view.
        noInternet.performClick();
        assertEquals(View.GONE, noInternet.getVisibility());
        VotingFragment fragment = votingFragment(activity);
        awaitCard(fragment, null);
        assertEquals(context.getString(R.string.no_people_found), ((TextView) activity.findViewById(R.id.empty_view_text)).getText().toString());
        assertEquals(View.GONE, fragment.getSwipeStack().getVisibility());
    }

    @Test
    public void ownCommentIsSetShownPendingAndDeleted() throws Exception {
        TestSupport.register(context, User.MALE);
        VotingFragment fragment = votingFragment(openMain(0));
        View card = awaitCard(fragment, photoUrl("anna-1.png"));
        RecyclerView comments = card.findViewById(R.id.public_comments_view);
        // anna-1 starts with one seeded comment.
        await(() -> comments.getAdapter().getItemCount() == 1);

        card.findViewById(R.id.add_comment_button).performClick();
        AlertDialog dialog = awaitLoadedDialog();
        // The first EditText in the dialog's view tree is the comment field.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Nice light");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved comment appears as a second row.
        await(() -> comments.getAdapter().getItemCount() == 2);
        View own = bind(comments.getAdapter(), comments, 1);
        TextView text = own.findViewById(R.id.public_comment_text_view);
        assertEquals("Nice light", text.getText().toString());
        // The own comment is drawn in the accent colour with its approval icon visible, while
        // another user's comment has no icon.
        assertEquals(context.getResources().getColor(R.color.colorAccent), text.getCurrentTextColor());
        assertEquals(View.VISIBLE, own.findViewById(R.id.comment_approval_status_image).getVisibility());
        View other = bind(comments.getAdapter(), comments, 0);
        assertEquals(View.GONE, other.findViewById(R.id.comment_approval_status_image).getVisibility());
        // a holder of the own comment, rebound to another user's, keeps neither colour nor taps
        RecyclerView.ViewHolder recycled = comments.getAdapter().createViewHolder(comments, 0);
        // One holder is bound first to row 1 and then to row 0, which checks that binding resets
        // the colour and drops the click listeners set for the own comment.
        comments.getAdapter().bindViewHolder(recycled, 1);
        comments.getAdapter().bindViewHolder(recycled, 0);
        TextView recycledText = recycled.itemView.findViewById(R.id.public_comment_text_view);
        assertEquals(((TextView) other.findViewById(R.id.public_comment_text_view)).getCurrentTextColor(), recycledText.getCurrentTextColor());
        assertFalse(recycled.itemView.findViewById(R.id.public_comment_text_layout).hasOnClickListeners());
        assertFalse(recycled.itemView.findViewById(R.id.profile_pic_loc).hasOnClickListeners());

        // the own comment opens the dialog of the photo on display, with the comment filled in
        own.findViewById(R.id.public_comment_text_layout).performClick();
        dialog = awaitLoadedDialog();
        assertEquals("Nice light", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        // The neutral button deletes the comment, so the list drops back to the one seeded
        // comment.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> comments.getAdapter().getItemCount() == 1);
        assertEquals(context.getString(R.string.comment_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileListsOwnPhotosNewestFirstWithTheirState() throws Exception {
        // seed-anna has four photos, and tab 1 opens the profile.
        TestSupport.signIn(context, "seed-anna");
        MainActivity activity = openMain(1);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        await(() -> list.getAdapter().getItemCount() == 4);
        // No warning shows, since at least one of her photos is active.
        assertEquals(View.GONE, activity.findViewById(R.id.warning_container).getVisibility());

        // Row 0 shows the activate control and no status icon; pending row 2 shows the reverse.
        View approved = bind(list.getAdapter(), list, 0);
        assertEquals(View.VISIBLE, approved.findViewById(R.id.activate_container).getVisibility());
        assertEquals(View.GONE, approved.findViewById(R.id.photo_status_image).getVisibility());
        View pending = bind(list.getAdapter(), list, 2);
        assertEquals(View.GONE, pending.findViewById(R.id.activate_container).getVisibility());
        assertEquals(View.VISIBLE, pending.findViewById(R.id.photo_status_image).getVisibility());

        View rejected = bind(list.getAdapter(), list, 1);
        assertEquals(View.GONE, rejected.findViewById(R.id.activate_container).getVisibility());
        // Tapping a rejected photo's status icon shows its rejection reason as a toast.
        rejected.findViewById(R.id.photo_status_image).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Rejected: Face not visible", ShadowToast.getTextOfLatestToast());

        // the most voted tag of the oldest photo first
        await(() -> ((ViewGroup) bind(list.getAdapter(), list, 3).findViewById(R.id.container_view_text)).getChildCount() > 0);
        // Tag counts arrive asynchronously, so the wait above binds row 3 afresh on each try until
        // it has chips.
        View counted = ((ViewGroup) bind(list.getAdapter(), list, 3).findViewById(R.id.container_view_text)).getChildAt(0);
        assertEquals("Friendly", ((TextView) counted.findViewById(R.id.tag_text)).getText().toString());
    }

    @Test
    public void aRecycledProfileRowKeepsItsOwnPhoto() throws Exception {
        TestSupport.signIn(context, "seed-anna");
        RecyclerView list = openMain(1).findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = list.getAdapter();
        await(() -> adapter.getItemCount() == 4);
        AtomicReference<UserPhotosResult> photos = new AtomicReference<>();
        DataHandler.fetchUserPhotos(context, "1", photos::set);
        await(() -> photos.get() != null);
        Collections.sort(photos.get().userPhotos);
        ImageView first = bind(adapter, list, 0).findViewById(R.id.profile_picture);
        await(() -> first.getVisibility() == View.VISIBLE);

        // row 1's photo still loads when its holder is rebound to row 0, whose photo is in memory
        Picasso.with(context).invalidate(photos.get().userPhotos.get(1).photoUrl);
        // Row 1's image was evicted from memory just above, so its load is still pending when this
        // holder is rebound to row 0, whose image is in memory.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 0);
        ImageView picture = holder.itemView.findViewById(R.id.profile_picture);
        Drawable shown = picture.getDrawable();
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Waits a fixed 1.5 seconds, then checks that no late load of row 1's image has replaced
        // row 0's drawable.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertSame(shown, picture.getDrawable());
    }

    @Test
    public void failuresUncoverTheScreenAndStopTheSpinners() throws Exception {
        // only the server that this JVM started can be stopped
        Assume.assumeNotNull(TestSupport.server);
        TestSupport.register(context, User.MALE);
        // the first photo's stored image can't be decoded (restartServer seeds it again)
        File broken = File.createTempFile("broken", ".png");
        // Bytes that are not an image are uploaded over anna-1's stored file.
        Files.write(broken.toPath(), "not an image".getBytes());
        TestSupport.Outcome upload = new TestSupport.Outcome();
        DataHandler.uploadPhoto(context, Uri.fromFile(broken), "anna-1.png", upload);
        assertTrue(upload.await());
        // fetched again: out of memory, and no response cache (which this JVM never revalidates);
        // as on a device, bytes that are no image decode to none
        Picasso.with(context).invalidate(photoUrl("anna-1.png"));
        java.net.ResponseCache.setDefault(null);
        // Makes Robolectric's BitmapFactory reject invalid data, so the download decodes to no
        // bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        try {
            MainActivity activity = openMain(0);
            VotingFragment fragment = votingFragment(activity);
            View card = awaitCard(fragment, photoUrl("anna-1.png"));
            View shimmer = activity.findViewById(R.id.shimmer_view_container);
            // The shimmer hides even though the image failed to decode, and the image view stays
            // invisible.
            await(() -> shimmer.getVisibility() == View.GONE);
            assertEquals(View.INVISIBLE, card.findViewById(R.id.friend_image).getVisibility());

            // With the server stopped, submitting shows the shimmer at once, then the failure
            // toast, and hides the shimmer again.
            TestSupport.server.stop();
            card.findViewById(R.id.submit_button).performClick();
            assertEquals(View.VISIBLE, shimmer.getVisibility());
            await(() -> context.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, shimmer.getVisibility());

            // a reload whose every try fails shows the cards held
            activity.findViewById(R.id.male_text).performClick();
            // The gender switch shows the shimmer, and after the failed reload the swipe stack
            // stays visible.
            assertEquals(View.VISIBLE, shimmer.getVisibility());
            await(() -> shimmer.getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, fragment.getSwipeStack().getVisibility());

            ProfileFragment profile = fragment(activity, ProfileFragment.class);
            SwipeRefreshLayout refresh = profile.getView().findViewById(R.id.container);
            // The spinner is turned on and onRefresh is called directly; the failed load must turn
            // the spinner off.
            refresh.setRefreshing(true);
            profile.onRefresh();
            await(() -> !refresh.isRefreshing());
        } finally {
            // This runs even when an assertion fails, so later tests never meet a stopped server.
            TestSupport.restartServer();
        }
    }

    @Test
    public void deactivatingTheOnlyPhotoWarnsAndNoPhotoShowsTheEmptyView() throws Exception {
        TestSupport.register(context, User.FEMALE);
        // A new user with no photos sees the empty view with no_photos_found.
        MainActivity empty = openMain(1);
        await(() -> empty.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.no_photos_found), ((TextView) empty.findViewById(R.id.empty_view_text)).getText().toString());

        // After one photo is added, a new activity lists that photo and shows no warning.
        addOwnPhoto();
        MainActivity activity = openMain(1);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.warning_container).getVisibility());

        // Deactivating the only photo and confirming it in the dialog brings up the
        // warningnoactive warning.
        bind(list.getAdapter(), list, 0).findViewById(R.id.activate_container).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.findViewById(R.id.warning_container).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.warningnoactive), ((TextView) activity.findViewById(R.id.warning_text)).getText().toString());
    }

    private PhotoActivity openPhoto(String url) {
        return Robolectric.buildActivity(PhotoActivity.class, new Intent(context, PhotoActivity.class).putExtra("photo_url", url)).setup().get();
    }

    @Test
    public void photoDetailSetsTheQuestionAndDeletesThePhoto() throws Exception {
        TestSupport.register(context, User.MALE);
        String url = addOwnPhoto();
        PhotoActivity activity = openPhoto(url);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        PhotoAdapter adapter = (PhotoAdapter) list.getAdapter();
        // Rows are bound only once the adapter holds the loaded photo.
        await(() -> adapter.getUserPhoto() != null);

        // Row 0 holds the question; setting it through the dialog rebinds the row with the new
        // text.
        bind(adapter, list, 0).findViewById(R.id.questionLayout).performClick();
        AlertDialog dialog = awaitLoadedDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Hat or no hat?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Hat or no hat?".equals(((TextView) bind(adapter, list, 0).findViewById(R.id.question)).getText().toString()));
        // pending approval: dimmed
        assertEquals(0.5f, bind(adapter, list, 0).findViewById(R.id.question).getAlpha(), 0.01f);

        // Row 2 holds the delete control. Confirming it deletes the photo, finishes the activity
        // and leaves the user with no photos.
        bind(adapter, list, 2).findViewById(R.id.delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        AtomicReference<UserPhotosResult> photos = new AtomicReference<>();
        DataHandler.fetchUserPhotos(context, "1", photos::set);
        await(() -> photos.get() != null);
        assertTrue(photos.get().userPhotos.isEmpty());
    }

    @Test
    public void photoDetailShowsVotersOrTheEmptyCardAndKeepsTheFooterDown() throws Exception {
        TestSupport.signIn(context, "seed-anna");
        // a screen taller than the photo's three cards
        RuntimeEnvironment.setQualifiers("w360dp-h1200dp");
        // anna-3 has no voters, so its three rows are the header, the empty card and the footer.
        PhotoActivity rejected = openPhoto(photoUrl("anna-3.png"));
        RecyclerView list = rejected.findViewById(R.id.recyclerview);
        PhotoAdapter adapter = (PhotoAdapter) list.getAdapter();
        await(() -> ((TextView) bind(adapter, list, 0).findViewById(R.id.approval_status)).getText().toString().equals("Rejected: Face not visible"));
        assertEquals(3, adapter.getItemCount());
        assertEquals(View.VISIBLE, bind(adapter, list, 1).findViewById(R.id.empty).getVisibility());
        View footer = list.getLayoutManager().findViewByPosition(2);
        // The footer's bottom edge plus its bottom margin equals the list's height, so the footer
        // sits at the bottom of the taller screen.
        assertEquals(list.getHeight(), footer.getBottom() + ((ViewGroup.MarginLayoutParams) footer.getLayoutParams()).bottomMargin);

        PhotoActivity voted = openPhoto(photoUrl("anna-1.png"));
        RecyclerView votedList = voted.findViewById(R.id.recyclerview);
        // Rows 1 to count-2 are voter cards of view type 1, and the last row has type 2; only the
        // last voter card's type is checked.
        await(() -> votedList.getAdapter().getItemCount() >= 4);
        int voters = votedList.getAdapter().getItemCount() - 2;
        assertEquals(1, votedList.getAdapter().getItemViewType(voters));
        assertEquals(2, votedList.getAdapter().getItemViewType(voters + 1));
        // Some voter card must show the seeded comment together with the country Germany.
        boolean seededVoterShown = false;
        for (int position = 1; position <= voters; position++) {
            View card = bind(votedList.getAdapter(), votedList, position);
            seededVoterShown |= ((TextView) card.findViewById(R.id.comment)).getText().toString().equals("Great light!")
                    && ((TextView) card.findViewById(R.id.country)).getText().toString().equals("Germany");
        }
        assertTrue(seededVoterShown);
    }
}
