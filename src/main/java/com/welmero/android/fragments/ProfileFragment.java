/*
 * Shows the fetched user photos with a tag summary per photo, plus states for loading (a shimmer
 * placeholder), no connection, no photos, and all photos inactive. Every reload path funnels into
 * reloadProfile(retries, placeholder). That method fetches the user photos and refills userPhotos
 * in place. It then starts one tag-count request per photo, sorts the list, and fills the
 * URL-keyed tags map as each result arrives, redrawing only that row. Reloads come from onResume,
 * pull-to-refresh, the fragment becoming visible, and taps on the no-internet view.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welmero.android.R;
import com.welmero.android.activities.MainActivity;
import com.welmero.android.adapters.ProfileAdapter;
import com.welmero.android.data.DataHandler;
import com.welmero.android.models.MultiTag;
import com.welmero.android.models.PhotoTagCountsResult;
import com.welmero.android.models.UserPhoto;
import com.welmero.android.models.UserPhotosResult;
import com.welmero.android.utils.ApiUtils;
import com.welmero.android.utils.ConnectionUtils;
import com.welmero.android.utils.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ProfileFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private ProfileAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private LinearLayout warning;
    private TextView warningText;
    private LinearLayout noInternetView;

    /**
     * The maximum number of retries after a failed fetch, giving up to four fetch attempts for one
     * reload.
     */
    private final int retryCount = 3;
    private ArrayList<UserPhoto> userPhotos = new ArrayList<>();
    /**
     * Set on the first successful fetch and never cleared here. Until then an empty list counts as
     * not yet loaded, so the no-photos message cannot appear before data arrives.
     */
    private boolean userPhotosUpdated = false;
    /**
     * Maps a photo URL to its tag counts. It is filled asynchronously and passed to the adapter,
     * which is notified one row at a time.
     */
    private HashMap<String, ArrayList<MultiTag>> tags = new HashMap<>();
    private ShimmerFrameLayout loadingContentPlaceholder;

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(linearLayoutManager);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        adapter = new ProfileAdapter(getContext(), this, userPhotos, tags);

        recyclerView.setAdapter(adapter);

        ImageView icon = (ImageView) rootView.findViewById(R.id.addphoto_image);
        icon.setColorFilter(getResources().getColor(R.color.colorPrimary));

        warning = (LinearLayout) rootView.findViewById(R.id.warning_container);
        warningText = (TextView) rootView.findViewById(R.id.warning_text);
        // The warning starts hidden and is only shown after a successful fetch in which every
        // photo is inactive.
        warning.setVisibility(View.GONE);

        noInternetView = (LinearLayout) rootView.findViewById(R.id.no_internet);

        loadingContentPlaceholder = (ShimmerFrameLayout) rootView.findViewById(R.id.shimmer_view_container_profile);

        // Taps while offline are ignored with no feedback. The cast requires the host activity to
        // be a MainActivity.
        rootView.findViewById(R.id.addphoto_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConnectionUtils.isInternetAvailable(getContext())) {
                    ((MainActivity) getActivity()).onSelectImageClick();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the shimmer placeholder on resume, but showContentPlaceholder only shows it
        // while the list is still empty.
        reloadProfile(true);
    }

    /**
     * Pull-to-refresh path: no placeholder, and the retry count starts at 0.
     */
    public void reloadProfile() {
        reloadProfile(false);
    }

    public void reloadProfile(boolean withContentPlaceholder) {
        reloadProfile(0, withContentPlaceholder);
    }

    /**
     * checkInternet() runs before showContentPlaceholder() because a successful check calls
     * updateEmptyView(), which hides the placeholder. In the other order the placeholder would be
     * hidden right after being shown. When offline nothing is fetched and no retry is scheduled.
     */
    public void reloadProfile(final int retriesSoFar, final boolean withContentPlaceholder) {
        if (checkInternet()) {

            if (withContentPlaceholder) {
                showContentPlaceholder();
            }

            DataHandler.fetchUserPhotos(getContext(), "1", new DataHandler.UserPhotosListener() {
                @Override
                public void onComplete(UserPhotosResult result) {
                    if (getContext() != null && isAdded()) {

                        if (result.success) {
                            userPhotos.clear();
                            userPhotos.addAll(result.userPhotos);
                            userPhotosUpdated = true;
                            for (UserPhoto userPhoto : userPhotos) {
                                // One request goes out per photo, all started together. Their
                                // results can arrive in any order, including after the list below
                                // has been sorted.
                                DataHandler.getPhotoTagCounts(getContext(), userPhoto.photoUrl, ApiUtils.NR_OF_TAGS_TO_FETCH_PER_PHOTO_IN_PROFILE,
                                        new DataHandler.PhotoTagCountsListener() {
                                            @Override
                                            public void onComplete(PhotoTagCountsResult result) {
                                                if (getContext() != null && isAdded()) {
                                                    if (result.success) {
                                                        if (!result.tags.isEmpty()) {
                                                            // The map key comes from the first tag's photoURL,
                                                            // not from the loop variable. A result with no tags
                                                            // therefore adds nothing and redraws no row.
                                                            tags.put(result.tags.get(0).photoURL, result.tags);

                                                            // The row index is looked up by URL when the result
                                                            // arrives, because the list is sorted after the
                                                            // requests start and a later reload may have
                                                            // refilled it. A value of -1 means the photo is no
                                                            // longer listed, and the first matching URL wins.
                                                            int position = -1;
                                                            for (int i = 0; i < userPhotos.size(); i++) {
                                                                if (userPhotos.get(i).photoUrl.equals(result.tags.get(0).photoURL)) {
                                                                    position = i;
                                                                    break;
                                                                }
                                                            }

                                                            if (position >= 0) {
                                                                adapter.notifyItemChanged(position);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                );
                            }
                            // Orders photos by UserPhoto's own compareTo before the full redraw.
                            Collections.sort(userPhotos);

                            adapter.notifyDataSetChanged();
                            ProfileFragment.this.updateEmptyView();
                            swipeRefreshLayout.setRefreshing(false);

                            // Example: three photos whose active flags are all false turn the
                            // warning on, and one active photo among them turns it off. An empty
                            // list never shows the warning, because the empty view handles that
                            // case.
                            boolean allInactive = true;
                            for (UserPhoto userPhoto : userPhotos) {
                                if (userPhoto.active) {
                                    allInactive = false;
                                }
                            }
                            boolean displayWarning = false;
                            if (allInactive && userPhotos.size() > 0) {
                                displayWarning = true;
                                warningText.setText(R.string.warningnoactive);
                                // Tapping the warning shows the makeactiveexpl string as a long
                                // toast.
                                warning.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(getContext(), R.string.makeactiveexpl, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            if (displayWarning) {
                                warning.setVisibility(View.VISIBLE);
                            } else {
                                warning.setVisibility(View.GONE);
                            }

                        } else {
                            // Retries at once with no delay and keeps the same placeholder flag.
                            // Once retryCount retries have failed, the failure is logged to
                            // Crashlytics, the spinner and placeholder stop and no further fetch
                            // is made.
                            if (retriesSoFar < retryCount) {
                                reloadProfile(retriesSoFar + 1, withContentPlaceholder);

                            } else {
                                Crashlytics.logException(new Exception("Reloading retry count reached. Still failure."));
                                swipeRefreshLayout.setRefreshing(false);
                                ProfileFragment.this.updateEmptyView();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The placeholder only appears while the adapter has no items, so a reload with photos already
     * listed keeps the list visible. It stays until the next updateEmptyView call hides it.
     */
    private void showContentPlaceholder() {
        if (adapter.getItemCount() == 0) {
            loadingContentPlaceholder.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void hideContentPlaceholder() {
        loadingContentPlaceholder.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        reloadProfile();
    }

    public void updateEmptyView() {
        updateEmptyView(false);
    }

    /**
     * Picks one of three states. Offline shows the empty view with blank text. A loaded but empty
     * list shows the no-photos text and turns the whole empty view into an add-photo button.
     * Otherwise the list is shown. Every call ends by hiding the placeholder.
     */
    public void updateEmptyView(boolean noInternet) {
        if (userPhotos != null && rootView != null && recyclerView != null) {
            TextView emptyViewText = (TextView) rootView.findViewById(R.id.empty_view_text);
            RelativeLayout emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);

            if (noInternet) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyViewText.setText("");

            } else if (userPhotos.size() <= 0 && userPhotosUpdated) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyViewText.setText(R.string.no_photos_found);

                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ConnectionUtils.isInternetAvailable(getContext())) {
                            ((MainActivity) getActivity()).onSelectImageClick();

                        }

                    }
                });

            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

            }

            hideContentPlaceholder();
        }
    }

    /**
     * When offline, it shows noInternetView, blanks the empty view, stops the spinner and sets up
     * a tap retry. The tap reloads with the placeholder, which checks once, and a second check
     * then decides whether to toast. When online, it hides noInternetView and refreshes the
     * empty-view state.
     */
    private boolean checkInternet() {
        if (ConnectionUtils.isInternetAvailable(getContext())) {
            System.out.println("YES INTERNET");
            noInternetView.setVisibility(View.GONE);
            updateEmptyView();
            return true;
        } else {
            System.out.println("NO INTERNET");
            noInternetView.setVisibility(View.VISIBLE);
            updateEmptyView(true);
            swipeRefreshLayout.setRefreshing(false);

            noInternetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadProfile(true);
                    if (!checkInternet()) {
                        Toast.makeText(getContext(), R.string.stillnoconnection, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return false;
        }
    }

    /**
     * Each time the fragment becomes visible it reloads with the placeholder, as long as an
     * attached activity reports a package name. showOnboarding is raised on every visible call and
     * lowered once checked, so the onboarding check runs at most once per call.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showOnboarding = true;
        }

        if (isVisibleToUser && getActivity() != null && getActivity().getBaseContext() != null && getActivity().getBaseContext().getPackageName() != null) {
            reloadProfile(true);
            System.out.println("RELOADPROFILEFROMSETUSERVISHINT");

            // Show the onboarding dialog only once
            if (showOnboarding) {
                showOnboarding = false;
                // The ONBOARDING_2_SHOWN flag is saved before the dialog opens, so the dialog is
                // shown only once even if it is dismissed without pressing the button.
                boolean onboarding_2_shown = SharedPrefsUtils.getBoolSharedPrefsDefault(getActivity(), SharedPrefsUtils.ONBOARDING_2_SHOWN, SharedPrefsUtils.ONBOARDING_2_SHOWN_DEFAULT);
                if (!onboarding_2_shown) {
                    SharedPrefsUtils.updateBoolSharedPrefsDefault(getContext(), SharedPrefsUtils.ONBOARDING_2_SHOWN, true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View dialogLayout = inflater.inflate(R.layout.onboarding_2, null);
                    builder.setView(dialogLayout);
                    // The button has no action of its own, so pressing it only closes the dialog.
                    builder.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            }
        }
    }

    final Handler photoListHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (userPhotos != null) {
                if (adapter != null) {

                }
            }
        }
    };

    final Handler profileHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {

        }
    };

    /**
     * Starts false and is set and cleared only in setUserVisibleHint.
     */
    private boolean showOnboarding = false;
}
