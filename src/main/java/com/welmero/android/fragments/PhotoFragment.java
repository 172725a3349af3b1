/*
 * Shows one photo's detail page for the photo_url argument: its voters, tag counts, the matching
 * user photo record, its question text and any disapproval reason, all drawn by a PhotoAdapter.
 * refresh() starts three independent DataHandler requests. The user-photos callback then chains
 * the question request and, for a photo whose photoApproved is 2, a reason request. The voters and
 * tags lists go to the adapter once and are afterwards only cleared and refilled, so each callback
 * ends with a notify. Every callback checks that the fragment is still attached before touching
 * views.
 */
package com.welmero.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welmero.android.R;
import com.welmero.android.adapters.PhotoAdapter;
import com.welmero.android.data.DataHandler;
import com.welmero.android.extensions.StickyFooterItemDecoration;
import com.welmero.android.models.MultiTag;
import com.welmero.android.models.PhotoDisapprovalReasonResult;
import com.welmero.android.models.PhotoQuestionResult;
import com.welmero.android.models.PhotoTagCountsResult;
import com.welmero.android.models.PhotoTagsResult;
import com.welmero.android.models.UserPhotosResult;
import com.welmero.android.models.VoterOnPhoto;
import com.welmero.android.utils.ConnectionUtils;

import java.util.ArrayList;
import java.util.Date;

public class PhotoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private PhotoAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private String photoURL;
    private String photoDisapprovalReason;
    private RelativeLayout emptyView;
    private LinearLayout noInternetView;

    private ArrayList<VoterOnPhoto> voters = new ArrayList<>();
    private ArrayList<MultiTag> tags = new ArrayList<>();

    public PhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.photo_fragment, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new StickyFooterItemDecoration());
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        noInternetView = (LinearLayout) rootView.findViewById(R.id.no_internet);

        // A photo_url string argument is required. It is the key for every request in refresh()
        // and is matched against each fetched user photo's photoUrl.
        photoURL = getArguments().getString("photo_url");
        // Starts empty and is only filled later by the disapproval-reason callback.
        photoDisapprovalReason = null;

        // The adapter is built before any data exists, and the refresh() callbacks fill it in
        // later.
        adapter = new PhotoAdapter(getContext(), this, voters, null, photoURL, tags, null, photoDisapprovalReason);

        recyclerView.setAdapter(adapter);

        // RESULT_OK with an empty Intent is set up front, before any data loads, as the host
        // activity's result.
        Intent result = new Intent();
        getActivity().setResult(Activity.RESULT_OK, result);

        // The fetch runs right away, so the page reloads each time its view is recreated.
        refresh();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * When offline, nothing is fetched beyond what checkInternet() shows. The three top-level
     * requests run in no set order: whichever finishes first stops the swipe spinner, and each
     * success redraws the whole adapter, so one refresh can redraw the list several times.
     */
    public void refresh() {
        if (checkInternet()) {

            // Requests up to 100 voter entries for this photo.
            DataHandler.getPhotoTags(getContext(), photoURL, 100,
                    new Date(4102441200000L),
                    new DataHandler.PhotoTagsListener() {
                        @Override
                        public void onComplete(PhotoTagsResult result) {
                            // The callback can arrive after the fragment is detached. Skipping it
                            // then keeps the code from touching the views and resources of a
                            // fragment that is gone.
                            if (getContext() != null && isAdded()) {
                                if (result.success) {
                                    voters.clear();
                                    voters.addAll(result.voters);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                                // This also runs on failure, so a failed request still stops the
                                // pull-to-refresh spinner.
                                swipeRefreshLayout.setRefreshing(false);

                            }
                        }
                    }
            );

            DataHandler.getPhotoTagCounts(getContext(), photoURL, 100,
                    new DataHandler.PhotoTagCountsListener() {
                        @Override
                        public void onComplete(PhotoTagCountsResult result) {
                            if (getContext() != null && isAdded()) {
                                if (result.success) {
                                    tags.clear();
                                    tags.addAll(result.tags);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                                swipeRefreshLayout.setRefreshing(false);

                            }
                        }
                    }
            );

            // The question request starts only after the user photos succeed, so a failed
            // user-photos fetch leaves the question unset.
            DataHandler.fetchUserPhotos(getContext(), "1", new DataHandler.UserPhotosListener() {
                @Override
                public void onComplete(UserPhotosResult result) {
                    if (getContext() != null && isAdded()) {
                        if (result.success) {
                            // User photos have been fetched! Now fetch photo question
                            DataHandler.getPhotoQuestion(getContext(), photoURL, new DataHandler.PhotoQuestionListener() {
                                @Override
                                public void onComplete(PhotoQuestionResult result) {
                                    if (getContext() != null && isAdded()) {
                                        // A null comments list leaves the adapter untouched, and
                                        // an empty one shows the emptyQuestionPrompt string.
                                        // Otherwise only the first comment is used: is_approved 0
                                        // marks it unapproved, and any other value marks it
                                        // approved.
                                        if (result.comments != null) {
                                            if (result.comments.size() > 0) {
                                                adapter.setUserPhotoQuestion(result.comments.get(0).photoCommentText);
                                                if (result.comments.get(0).is_approved == 0) {
                                                    adapter.setUserPhotoQuestionUnapproved();
                                                } else {
                                                    adapter.setUserPhotoQuestionApproved();
                                                }

                                            } else {
                                                adapter.setUserPhotoQuestion(getString(R.string.emptyQuestionPrompt));
                                            }
                                            adapter.notifyDataSetChanged();

                                        }
                                    }
                                }
                            });

                            // User photos have been fetched! Now fetch additional reasons if photo is disapproved.
                            for (int i = 0; i < result.userPhotos.size(); i++) {
                                if (result.userPhotos.get(i).photoUrl.equals(photoURL)) {

                                    adapter.setUserPhoto(result.userPhotos.get(i));

                                    // Only a photoApproved value of 2 fetches a reason. For any
                                    // other value the adapter is redrawn at once.
                                    if (result.userPhotos.get(i).photoApproved == 2) {
                                        DataHandler.getPhotoDisapprovalReason(getContext(), photoURL, new DataHandler.PhotoDisapprovalReasonListener() {
                                            @Override
                                            public void onComplete(PhotoDisapprovalReasonResult result) {
                                                if (getContext() != null && isAdded()) {
                                                    if (result.success) {
                                                        // Only the first returned reason name is shown. An
                                                        // empty list or a failed result keeps the earlier
                                                        // reason.
                                                        if (result.reasons.size() > 0) {
                                                            photoDisapprovalReason = result.reasons.get(0).photoDisapprovalReasonName;
                                                            // Disapproval reason has been fetched! Now reload data.
                                                            adapter.setPhotoDisapprovalReason(photoDisapprovalReason);
                                                            adapter.notifyDataSetChanged();
                                                        }

                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }

                                }
                            }

                        }

                        // Runs whether or not the user-photos fetch succeeded, but only while the
                        // fragment is attached.
                        swipeRefreshLayout.setRefreshing(false);

                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Switches between the list and the empty view, and does not show or hide noInternetView.
     * Nothing happens until onCreateView has set rootView and recyclerView.
     */
    public void updateEmptyView(boolean noInternet) {
        if (rootView != null && recyclerView != null) {

            if (noInternet) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

            }
        }
    }

    /**
     * When online, it shows the list and returns true. When offline, it shows the empty view,
     * stops the spinner and makes noInternetView retry on tap. The tap calls refresh(), which
     * checks once, and a second check then decides whether to toast that there is still no
     * connection.
     */
    private boolean checkInternet() {
        if (ConnectionUtils.isInternetAvailable(getContext())) {
            System.out.println("YES INTERNET");
            updateEmptyView(false);
            return true;
        } else {
            System.out.println("NO INTERNET");
            updateEmptyView(true);
            swipeRefreshLayout.setRefreshing(false);

            noInternetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refresh();
                    if (!checkInternet()) {
                        Toast.makeText(getContext(), R.string.stillnoconnection, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return false;
        }
    }
}
