/*
 * Shows a pull-to-refresh stack of photo cards fetched through DataHandler, filtered by a gender
 * choice stored in shared preferences, and switches among a loading shimmer, the card stack, an
 * empty view and a no-internet view. A reload first checks connectivity, then fetches tags, then
 * the next photos, then the first photo's question and its comments, refilling list objects that
 * were handed to the adapter once in onCreateView. A failed tag fetch is retried up to retryCount
 * times before giving up. The three gender toggles write the new choice to preferences before
 * reloading, because every reload reads the choice back from there.
 */
package com.welmero.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welmero.android.R;
import com.welmero.android.adapters.VotingAdapter;
import com.welmero.android.data.DataHandler;
import com.welmero.android.models.NextPhotoResult;
import com.welmero.android.models.Photo;
import com.welmero.android.models.PhotoComment;
import com.welmero.android.models.PhotoCommentsResult;
import com.welmero.android.models.PhotoQuestionResult;
import com.welmero.android.models.Tag;
import com.welmero.android.utils.ConnectionUtils;
import com.welmero.android.utils.SharedPrefsUtils;

import java.util.ArrayList;

import link.fls.swipestack.SwipeStack;

public class VotingFragment extends Fragment implements SwipeStack.SwipeStackListener, SwipeStack.SwipeProgressListener, SwipeRefreshLayout.OnRefreshListener {

    private View rootView;

    /**
     * Reread from preferences at the start of every reload and passed to the next-photo request,
     * so a toggle tap takes effect on the following fetch.
     */
    private String gender;

    /**
     * Built once per view in onCreateView around the list fields below, which is why the reload
     * code clears and refills those same list objects in place.
     */
    public VotingAdapter adapter;
    /**
     * Taken from the first fetched photo and pushed to adapter.gender in getPhotoComments. The
     * adapter's constructor gets whatever value this holds when the view is created, which is null
     * before any fetch has succeeded.
     */
    private String photoGender;

    private LinearLayout noInternetView;
    private RelativeLayout emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShimmerFrameLayout imageLoadingLayout;

    /**
     * Compared with retriesSoFar, which starts at 0, so a tag fetch that keeps failing is tried
     * four times (retries 0, 1, 2 and 3) before the failure is logged.
     */
    private final int retryCount = 3;

    //Networking Objects
    private ArrayList<Photo> photos = new ArrayList<>();
    /**
     * One inner list per photo, each with one false per tag; for example, 5 photos and 8 tags give
     * 5 lists of 8 false values, rebuilt on each successful fetch.
     */
    private ArrayList<ArrayList<Boolean>> checked = new ArrayList<>();
    private ArrayList<Tag> tags = new ArrayList<>();
    /**
     * Holds one empty string per photo, in the same order as photos.
     */
    private ArrayList<String> commentsToSubmit = new ArrayList<>();
    /**
     * Text of the question comments for photos[0] only, replaced whenever the question request
     * returns.
     */
    private ArrayList<String> comments = new ArrayList<>();
    /**
     * Cleared at the start of every reload, so the previous photo's comments vanish even when the
     * fetch then fails, and refilled by getPhotoComments.
     */
    private ArrayList<PhotoComment> commentsToShow = new ArrayList<>();

    /**
     * Set when the fragment becomes visible and consumed by the next onCreateView, so the
     * onboarding check runs at most once per visibility change.
     */
    private boolean showOnboarding = false;

    /**
     * Held as an AdapterViewFlipper; the reload code resets it to its first child through
     * setDisplayedChild(0).
     */
    private AdapterViewFlipper swipeStack;

    public VotingFragment() {
    }

    final Handler votingProfilesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.voting_fragment, container, false);

        gender = SharedPrefsUtils.getStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW_DEFAULT);

        // The adapter receives the shared lists and this fragment; photoGender may still be null
        // here.
        adapter = new VotingAdapter(getContext(), photos, this, checked, tags, commentsToSubmit, comments, commentsToShow, photoGender);

        emptyView = rootView.findViewById(R.id.empty_view);
        swipeRefreshLayout = rootView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeStack = rootView.findViewById(R.id.swipeStack);
        swipeStack.setAdapter(adapter);
        noInternetView = rootView.findViewById(R.id.no_internet);
        imageLoadingLayout = rootView.findViewById(R.id.shimmer_view_container);

        System.out.println("ONCREATEVIEW");

        // The preference flag is written before the dialog is shown, so the onboarding dialog
        // appears once for as long as that preference holds true.
        if (showOnboarding) {
            showOnboarding = false;

            if (!SharedPrefsUtils.getBoolSharedPrefsDefault(getContext(), SharedPrefsUtils.ONBOARDING_1_SHOWN, SharedPrefsUtils.ONBOARDING_1_SHOWN_DEFAULT)) {
                SharedPrefsUtils.updateBoolSharedPrefsDefault(getContext(), SharedPrefsUtils.ONBOARDING_1_SHOWN, true);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(LayoutInflater.from(getContext()).inflate(R.layout.onboarding_1, null));

                builder.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }

        // Order matters: the toggles are styled and wired first, then the shimmer replaces the
        // stack and empty view, and only then does the fetch start.
        reloadGender();

        showImageLoadingLayout(false);

        reloadVotingProfiles();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Entry point for taps, pull-to-refresh and visibility changes; it starts a fresh retry count
     * at 0.
     */
    public void reloadVotingProfiles() {
        reloadVotingProfiles(0);
    }

    //Reloads all of the profiles for voting
    public void reloadVotingProfiles(final int retriesSoFar) {
        // Network callbacks arrive asynchronously; the success path fills photos and the per-photo
        // lists, then asks in parallel for the first photo's question and comments.
        gender = SharedPrefsUtils.getStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW_DEFAULT);

        commentsToShow.clear();

        System.out.println("RELOADVOTINGPROFILES");

        // checkInternet also drives the visible state. With no connection nothing is fetched, and
        // the no-internet view takes a tap to try again.
        if (checkInternet()) {
            // Tags come first because the checked grid is sized from DataHandler.getTags once this
            // fetch succeeds.
            DataHandler.fetchTags(getContext(), new DataHandler.DataHandlerListener() {
                @Override
                public void onSuccess() {
                    DataHandler.getNextPhoto(getContext(), gender, 1, new DataHandler.NextPhotoListener() {
                        @Override
                        public void onComplete(NextPhotoResult result) {
                            // Skips all work if the fragment was detached while the request was in
                            // flight, since the views and context would be gone.
                            if (getContext() != null && isAdded()) {
                                if (result.success) {
                                    //Remove any profile already shown
                                    String currentPhotoURL = "";
                                    // Drops the card last in the current list from the new batch,
                                    // matched by URL, so it is not shown twice; for example,
                                    // current [A,B,C] and a result of [C,D,E] becomes [D,E]. Only
                                    // the first match is removed.
                                    int photosSizeBeforeUpdate = photos.size();

                                    if (photosSizeBeforeUpdate > 0) {
                                        currentPhotoURL = photos.get(photos.size() - 1).photoURL;
                                    }

                                    if (photosSizeBeforeUpdate > 0) {
                                        int indexToRemove = -1;
                                        int currentIteration = 0;

                                        for (Photo photo : result.photos) {
                                            // Null-aware comparison: a photo with a null URL
                                            // matches only when the last held photo's URL was null
                                            // too.
                                            if (photo.photoURL == null ? currentPhotoURL == null : photo.photoURL.equals(currentPhotoURL)) {
                                                indexToRemove = currentIteration;
                                                break;
                                            }

                                            currentIteration++;
                                        }

                                        if (indexToRemove >= 0) {
                                            result.photos.remove(indexToRemove);
                                        }
                                    }

                                    photos.clear();
                                    photos.addAll(result.photos);

                                    tags.clear();
                                    tags.addAll(DataHandler.getTags(getContext()));

                                    //Initialize checked booleans
                                    checked.clear();
                                    commentsToSubmit.clear();

                                    // Rebuilds both per-photo lists after photos and tags are
                                    // refilled, so their sizes match the new batch.
                                    for (int internalPhotosIndex = 0; internalPhotosIndex < photos.size(); internalPhotosIndex++) {
                                        commentsToSubmit.add("");
                                        checked.add(new ArrayList<Boolean>());

                                        for (int internalTagsIndex = 0; internalTagsIndex < tags.size(); internalTagsIndex++) {
                                            checked.get(internalPhotosIndex).add(false);
                                        }
                                    }

                                    // Returns the flipper to the first card and records that
                                    // card's gender for the adapter.
                                    if (photos.size() > 0) {
                                        swipeStack.setDisplayedChild(0);

                                        photoGender = photos.get(0).gender;
                                    }

                                    adapter.notifyDataSetChanged();

                                    System.out.println("VOTINGPROFILSHNLER");

                                    if (photos.size() > 0) {
                                        // Only the comment text from the question result is kept;
                                        // a null comment list leaves comments empty.
                                        DataHandler.getPhotoQuestion(getContext(), photos.get(0).photoURL, new DataHandler.PhotoQuestionListener() {
                                            @Override
                                            public void onComplete(PhotoQuestionResult result) {
                                                if (getContext() != null && isAdded()) {
                                                    ArrayList<String> commentsToUse = new ArrayList<>();

                                                    if (result.comments != null) {
                                                        for (int internalLoopIndex = 0; internalLoopIndex < result.comments.size(); internalLoopIndex++) {
                                                            commentsToUse.add(result.comments.get(internalLoopIndex).photoCommentText);
                                                        }
                                                    }

                                                    comments.clear();
                                                    comments.addAll(commentsToUse);

                                                    // Resets to the first card again because the adapter
                                                    // data changes once more when this callback arrives.
                                                    if (photos.size() > 0) {
                                                        swipeStack.setDisplayedChild(0);

                                                        photoGender = photos.get(0).gender;
                                                    }

                                                    // With photos present, this hides the empty view,
                                                    // sets the stack INVISIBLE and disables
                                                    // pull-to-refresh.
                                                    updateEmptyView();

                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        });

                                        // Runs alongside the question request; safe here because
                                        // this branch is reached only when photos is non-empty.
                                        getPhotoComments();
                                    } else {
                                        // An empty batch leaves photos empty, so this shows the
                                        // empty view with its tap to reload.
                                        updateEmptyView();
                                    }
                                } else {
                                    // The shimmer gives way to the cards already held, or to the
                                    // empty view and its tap to reload.
                                    updateEmptyView();
                                    hideImageLoadingLayout(photos.isEmpty());
                                }

                                // Stops the pull-to-refresh spinner after both success and failure
                                // of the photo request, but only while the fragment is attached.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }

                @Override
                public void onFail() {
                    if (getContext() != null && isAdded()) {
                        // Each retry reruns the whole reload, including the connectivity check and
                        // clearing commentsToShow.
                        if (retriesSoFar < retryCount) {
                            reloadVotingProfiles(retriesSoFar + 1);
                        } else {
                            // After the last retry the refresh spinner stops, and the shimmer
                            // gives way to the held cards or to the empty view.
                            Crashlytics.logException(new Exception("Reloading retry count reached. Still failure."));
                            swipeRefreshLayout.setRefreshing(false);
                            updateEmptyView();
                            hideImageLoadingLayout(photos.isEmpty());
                        }
                    }
                }
            });
        }
    }

    /**
     * Requires photos to be non-empty, since it reads photos.get(0) before any request is sent.
     */
    public void getPhotoComments() {
        DataHandler.getPhotoComments(getContext(), photos.get(0).photoURL, new DataHandler.PhotoCommentsListener() {
            @Override
            public void onComplete(PhotoCommentsResult result) {
                if (getContext() != null && isAdded()) {
                    // A null comment list keeps whatever commentsToShow already holds, which is
                    // empty after the clear at the start of the reload.
                    if (result.comments != null) {
                        commentsToShow.clear();
                        commentsToShow.addAll(result.comments);
                    }

                    if (photos.size() > 0) {
                        swipeStack.setDisplayedChild(0);
                    }

                    // The adapter gets the current photo's gender only here, after the comments
                    // arrive.
                    adapter.gender = photoGender;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onViewSwipedToLeft(int position) {
    }

    @Override
    public void onViewSwipedToRight(int position) {
    }

    @Override
    public void onStackEmpty() {
    }

    @Override
    public void onSwipeStart(int position) {}

    @Override
    public void onSwipeProgress(int position, float progress) {}

    @Override
    public void onSwipeEnd(int position) {}

    /**
     * Styles the three toggles from the stored choice, giving the selected one white text and the
     * others the light accent, and attaches their click handlers. The local gender hides the field
     * of the same name. Any value other than male or female selects the "both" toggle.
     */
    public void reloadGender() {
        String gender = SharedPrefsUtils.getStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW_DEFAULT);

        TextView maleText = rootView.findViewById(R.id.male_text);
        TextView femaleText = rootView.findViewById(R.id.female_text);
        TextView bothText = rootView.findViewById(R.id.both_text);

        if (gender.equals(SharedPrefsUtils.GENDER_MALE)) {
            maleText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));
            femaleText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));
            bothText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));

            maleText.setTextColor(getResources().getColor(R.color.white));
            femaleText.setTextColor(getResources().getColor(R.color.colorAccentVeryLight));
            bothText.setTextColor(getResources().getColor(R.color.colorAccentVeryLight));
        } else if (gender.equals(SharedPrefsUtils.GENDER_FEMALE)) {
            maleText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));
            femaleText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));
            bothText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));

            maleText.setTextColor(getResources().getColor(R.color.colorAccentVeryLight));
            femaleText.setTextColor(getResources().getColor(R.color.white));
            bothText.setTextColor(getResources().getColor(R.color.colorAccentVeryLight));
        } else {
            maleText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));
            femaleText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));
            bothText.setBackground(getContext().getResources().getDrawable(R.drawable.color_rounded_light));

            maleText.setTextColor(getResources().getColor(R.color.colorAccentVeryLight));
            femaleText.setTextColor(getResources().getColor(R.color.colorAccentVeryLight));
            bothText.setTextColor(getResources().getColor(R.color.white));
        }

        // Tapping the toggle that is already selected does nothing. Otherwise the choice is saved
        // first, because reloadVotingProfiles reads it back from preferences, then the toggles are
        // restyled, the shimmer is shown and the reload starts.
        maleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String gender = SharedPrefsUtils.getStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW_DEFAULT);

                if (!gender.equals(SharedPrefsUtils.GENDER_MALE)) {
                    SharedPrefsUtils.updateStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.GENDER_MALE);

                    reloadGender();
                    showImageLoadingLayout(false);
                    reloadVotingProfiles();
                }
            }
        });

        femaleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String gender = SharedPrefsUtils.getStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW_DEFAULT);

                if (!gender.equals(SharedPrefsUtils.GENDER_FEMALE)) {
                    SharedPrefsUtils.updateStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.GENDER_FEMALE);

                    reloadGender();
                    showImageLoadingLayout(false);
                    reloadVotingProfiles();
                }
            }
        });

        bothText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String gender = SharedPrefsUtils.getStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW_DEFAULT);

                if (!gender.equals(SharedPrefsUtils.GENDER_BOTH)) {
                    SharedPrefsUtils.updateStringSharedPrefsDefault(getContext(), SharedPrefsUtils.SHARED_PREF_GENDER_TO_SHOW, SharedPrefsUtils.GENDER_BOTH);

                    reloadGender();
                    showImageLoadingLayout(false);
                    reloadVotingProfiles();
                }
            }
        });
    }

    /**
     * Looks the empty view up again and overwrites the field, replacing any value given through
     * setEmptyView. Nothing changes unless all three views are found.
     */
    public void updateEmptyView() {
        TextView emptyViewText = rootView.findViewById(R.id.empty_view_text);
        emptyView = rootView.findViewById(R.id.empty_view);
        ImageView emptyViewImage = rootView.findViewById(R.id.empty_view_image);

        System.out.println("UPDATEEMPTYVIEW");

        if (emptyViewText != null && emptyView != null && emptyViewImage != null) {
            // With no cards, pull-to-refresh is enabled, the stack is removed, and the empty view
            // becomes tappable to reload.
            if (photos.size() <= 0) {
                swipeRefreshLayout.setEnabled(true);

                System.out.println("MAKEINVIS");
                emptyViewText.setText(R.string.no_people_found);
                emptyViewImage.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));

                swipeStack.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reloadVotingProfiles();
                    }
                });
            } else {
                // INVISIBLE keeps the stack's layout space; it becomes visible through
                // hideImageLoadingLayout(false). Pull-to-refresh is off while cards are shown.
                swipeStack.setVisibility(View.INVISIBLE);
                swipeRefreshLayout.setEnabled(false);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    public AdapterViewFlipper getSwipeStack() {
        return swipeStack;
    }

    public void setSwipeStack(AdapterViewFlipper swipeStack) {
        this.swipeStack = swipeStack;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            showOnboarding = true;
        }

        if (isVisibleToUser) {
            if (getActivity() != null && getActivity().getBaseContext() != null && getActivity().getBaseContext().getPackageName() != null) {
                reloadVotingProfiles();
            }
        }
    }

    /**
     * Returns whether a connection is available and sets the matching visible state as a side
     * effect. Connected: the no-internet view is hidden, the shimmer is shown and the empty view's
     * text and image are reset. Not connected: the shimmer is hidden with the stack kept hidden,
     * the empty view shows without its text and image, the spinner stops and the no-internet view
     * is shown.
     */
    private boolean checkInternet() {
        ImageView emptyViewImage = rootView.findViewById(R.id.empty_view_image);
        TextView emptyViewText = rootView.findViewById(R.id.empty_view_text);

        if (ConnectionUtils.isInternetAvailable(getContext()) == true) {
            System.out.println("YES INTERNET");

            noInternetView.setVisibility(View.GONE);
            // Also hides the stack and the empty view, leaving only the shimmer on screen while
            // loading.
            showImageLoadingLayout(false);

            emptyViewText.setText(R.string.no_people_found);
            emptyViewImage.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
            emptyViewImage.setVisibility(View.VISIBLE);
            emptyViewText.setVisibility(View.VISIBLE);

            return true;
        } else {
            System.out.println("NO INTERNET");

            hideImageLoadingLayout(true);

            emptyView.setVisibility(View.VISIBLE);
            emptyViewImage.setVisibility(View.GONE);
            emptyViewText.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

            noInternetView.setVisibility(View.VISIBLE);
            noInternetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap checks again: still offline shows a toast, otherwise a reload
                    // starts, which runs this check once more.
                    if (checkInternet() == false) {
                        Toast.makeText(getContext(), R.string.stillnoconnection, Toast.LENGTH_SHORT).show();
                    } else {
                        reloadVotingProfiles();
                    }
                }
            });

            return false;
        }
    }

    public RelativeLayout getEmptyView() {
        return emptyView;
    }

    public void setEmptyView(RelativeLayout emptyView) {
        this.emptyView = emptyView;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh runs the full reload, starting again from retry 0.
        reloadVotingProfiles();
    }

    /**
     * Shows the shimmer and hides both the stack and the empty view, whatever argument is passed.
     */
    public void showImageLoadingLayout(boolean justLoggedIn) {
        imageLoadingLayout.setVisibility(View.VISIBLE);

        swipeStack.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Callers pass photos.isEmpty(), so the stack appears only when cards are held. A null
     * argument counts as not true and shows the stack.
     */
    public void hideImageLoadingLayout(Boolean keepStackHidden) {
        imageLoadingLayout.setVisibility(View.GONE);

        if (keepStackHidden != true) {
            swipeStack.setVisibility(View.VISIBLE);
        }
    }
}
