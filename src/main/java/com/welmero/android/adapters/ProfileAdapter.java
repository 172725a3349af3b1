/*
 * Binds a list of user photos into RecyclerView cards, each showing the photo (loaded by Picasso),
 * an approval-status icon, tag chips looked up by photo URL, and an active flag with a vote count.
 * Tapping a card opens PhotoActivity for that photo's URL. For statuses 0 and 1, tapping the
 * activate area asks for confirmation and then flips the photo's active flag through DataHandler.
 * The ProfileFragment then reloads the profile. Asynchronous DataHandler callbacks check that the
 * fragment is still added before touching the UI, because replies can arrive after it has been
 * removed.
 */
package com.welmero.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.welmero.android.R;
import com.welmero.android.activities.PhotoActivity;
import com.welmero.android.data.DataHandler;
import com.welmero.android.fragments.ProfileFragment;
import com.welmero.android.models.MultiTag;
import com.welmero.android.models.PhotoDisapprovalReasonResult;
import com.welmero.android.models.UserPhoto;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row source: each position indexes this list, and getItemCount is its size. The adapter keeps
     * the caller's list itself rather than a copy, so changes to it show up only after the caller
     * notifies the adapter.
     */
    ArrayList<UserPhoto> userPhotos;
    Context context;
    ProfileFragment fragment;
    /**
     * Tag chips per photo, keyed by photoUrl; a photo whose URL is not a key gets no chips.
     */
    HashMap<String, ArrayList<MultiTag>> tags;

    public ProfileAdapter(Context context,
                          ProfileFragment fragment,
                          ArrayList<UserPhoto> userPhotos,
                          HashMap<String, ArrayList<MultiTag>> tags) {
        this.userPhotos = userPhotos;
        this.context = context;
        this.fragment = fragment;
        this.tags = tags;
    }

    @Override
    public int getItemCount() {
        return userPhotos.size();
    }

    /**
     * Caches the card's child views so each bind skips findViewById; one holder is reused for many
     * rows as the list scrolls.
     */
    public static class PhotoItemViewHolder extends RecyclerView.ViewHolder {
        CardView            cardView;
        RelativeLayout      containerView;
        ImageView           profilePicture;
        FlexboxLayout containerViewText;
        /**
         * The Target of the load last started for this holder, kept so the next bind can cancel
         * it.
         */
        Target              target;
        ImageView           checkmark;
        TextView            votes;
        LinearLayout        activateContainer;
        TextView            honestyText;
        TextView            attractivenessText;
        TextView            intelligenceText;
        ImageView           photoStatusImage;

        PhotoItemViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            containerView = itemView.findViewById(R.id.container_view);
            profilePicture = itemView.findViewById(R.id.profile_picture);
            containerViewText = itemView.findViewById(R.id.container_view_text);
            checkmark = itemView.findViewById(R.id.checkmark);
            votes = itemView.findViewById(R.id.active);
            activateContainer = itemView.findViewById(R.id.activate_container);
            photoStatusImage = itemView.findViewById(R.id.photo_status_image);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photoitem_cardview, viewGroup, false);

        return new PhotoItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PhotoItemViewHolder photoItemViewHolder = (PhotoItemViewHolder) holder;
        // Hidden until the new bitmap arrives, so a recycled holder does not flash the previous
        // row's picture while loading.
        photoItemViewHolder.profilePicture.setVisibility(View.INVISIBLE);

        // A recycled holder's load for its earlier row is cancelled, so that row's late bitmap
        // can't reach this row through the earlier Target.
        Picasso.with(context).cancelRequest(photoItemViewHolder.target);
        // Picasso delivers the bitmap to this callback rather than straight into the ImageView, so
        // the view is made visible only once the image is ready. On failure the picture simply
        // stays invisible.
        photoItemViewHolder.target = new com.squareup.picasso.Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                photoItemViewHolder.profilePicture.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                photoItemViewHolder.profilePicture.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
                Log.d("TAG", "FAILED");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {

            }
        };

        // Picasso keeps only a weak reference to a Target, so storing it as the view's tag (and in
        // the holder) keeps it reachable until the load completes.
        photoItemViewHolder.profilePicture.setTag(photoItemViewHolder.target);
        Picasso.with(context)
                .load(userPhotos.get(position).photoUrl)
                .into((com.squareup.picasso.Target) photoItemViewHolder.profilePicture.getTag());



        // Status 0 hides the activate area and shows a tappable yellow-orange warning that toasts
        // "pending approval". Status 1 shows the activate area. Status 2 shows a red ban icon. A
        // value matching no branch leaves these views as the holder last had them.
        if (userPhotos.get(position).photoApproved == 0) {
            photoItemViewHolder.activateContainer.setVisibility(View.GONE);
            photoItemViewHolder.photoStatusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_danger));
            photoItemViewHolder.photoStatusImage.setColorFilter(context.getResources().getColor(R.color.yellowOrange));
            photoItemViewHolder.photoStatusImage.setVisibility(View.VISIBLE);
            photoItemViewHolder.photoStatusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(v.getContext(), R.string.pending_approval, Toast.LENGTH_SHORT).show();
                }
            });
        }

        else if (userPhotos.get(position).photoApproved == 1) {
            photoItemViewHolder.photoStatusImage.setVisibility(View.GONE);
            photoItemViewHolder.activateContainer.setVisibility(View.VISIBLE);
        }

        else if (userPhotos.get(position).photoApproved == 2) {
            photoItemViewHolder.activateContainer.setVisibility(View.GONE);
            photoItemViewHolder.photoStatusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ban));
            photoItemViewHolder.photoStatusImage.setColorFilter(context.getResources().getColor(R.color.colorRed));
            photoItemViewHolder.photoStatusImage.setVisibility(View.VISIBLE);
            photoItemViewHolder.photoStatusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The rejection reason is fetched from the server only when the icon is
                    // tapped, not at bind time.
                    DataHandler.getPhotoDisapprovalReason(context, userPhotos.get(position).photoUrl,
                            new DataHandler.PhotoDisapprovalReasonListener() {
                                @Override
                                public void onComplete(PhotoDisapprovalReasonResult result) {
                                    // The reply is asynchronous; by then the fragment may be
                                    // detached, and showing a toast against it is skipped.
                                    if (context == null || !fragment.isAdded()) {
                                        return;
                                    }

                                    if (result.success) {
                                        // Only the first reason is shown; an empty reason list or
                                        // a failed request both fall back to the generic "photo
                                        // rejected" message.
                                        if (result.reasons.size() > 0) {
                                            Toast.makeText(v.getContext(), String.format(context.getResources().getString(R.string.photo_rejected_with_reason), result.reasons.get(0).photoDisapprovalReasonName), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(v.getContext(), R.string.photo_rejected, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(v.getContext(), R.string.photo_rejected, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });
        }


        photoItemViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity, not the fragment, starts PhotoActivity, so the result with request
                // code 17 goes to the activity's onActivityResult.
                Intent intent = new Intent(fragment.getActivity(), PhotoActivity.class);
                intent.putExtra("photo_url", userPhotos.get(position).photoUrl);
                fragment.getActivity().startActivityForResult(intent, 17);
            }
        });

        // Chips from the holder's previous row are removed first; without this each rebind would
        // append to the old chips.
        photoItemViewHolder.containerViewText.removeAllViews();

        if (tags.containsKey(userPhotos.get(position).photoUrl)) {
            for (MultiTag entry: tags.get(userPhotos.get(position).photoUrl)) {
                LayoutInflater controlInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflating with a null parent means layout_* attributes on multi_tag_item's root
                // are ignored; the Flexbox applies default layout params on addView.
                View viewControl = controlInflater.inflate(R.layout.multi_tag_item, null);

                TextView tagNumber = viewControl.findViewById(R.id.tag_number);
                TextView tagText = viewControl.findViewById(R.id.tag_text);
                LinearLayout tagContainer = viewControl.findViewById(R.id.tag_container);

                tagContainer.setBackgroundResource(R.drawable.rounded_box);
                // The cast holds only while rounded_box is a shape drawable; any other drawable
                // type would throw ClassCastException here.
                GradientDrawable drawable = (GradientDrawable) tagContainer.getBackground();
                drawable.setColor(context.getResources().getColor(R.color.colorPrimaryDark));

                tagNumber.setText(String.valueOf(entry.tagCount));
                tagText.setText(entry.tagName);

                photoItemViewHolder.containerViewText.addView(viewControl);
            }
        }

        // Active photos show three green lines: the "active" label, the count, then "vote" or
        // "votes". Inactive photos show only the count and the word, in the light accent colour.
        // For example, voteCount 1 gives "1\nvote", while 0 or 2 gives "votes".
        if (userPhotos.get(position).active) {
            photoItemViewHolder.checkmark.setColorFilter(context.getResources().getColor(R.color.colorGreen));
            photoItemViewHolder.votes.setTextColor(context.getResources().getColor(R.color.colorGreen));
            photoItemViewHolder.votes.setText(context.getString(R.string.active) +
                                              "\n" +
                                              String.valueOf(userPhotos.get(position).voteCount) + "\n" +
                                              (userPhotos.get(position).voteCount == 1 ? context.getString(R.string.vote) : context.getString(R.string.votes)));
        }
        else {
            photoItemViewHolder.checkmark.setColorFilter(context.getResources().getColor(R.color.colorLightAccent));
            photoItemViewHolder.votes.setTextColor(context.getResources().getColor(R.color.colorLightAccent));
            photoItemViewHolder.votes.setText(String.valueOf(userPhotos.get(position).voteCount) +
                                              "\n" +
                                              (userPhotos.get(position).voteCount == 1 ? context.getString(R.string.vote) : context.getString(R.string.votes)));
        }

        // Only statuses 0 and 1 get a toggle listener. Other statuses clear it, so a recycled
        // holder cannot keep a previous row's toggle.
        if (userPhotos.get(position).photoApproved == 1 || userPhotos.get(position).photoApproved == 0) {
            photoItemViewHolder.activateContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Title, message and toast all read active when tapped, so the dialog offers
                    // "set inactive" for an active photo and "set active" otherwise.
                    new AlertDialog.Builder(context)
                            .setTitle(userPhotos.get(position).active ? R.string.setinactive : R.string.setactive)
                            .setMessage(userPhotos.get(position).active ? R.string.setinactiveexpl : R.string.setactiveexpl)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(context, userPhotos.get(position).active ? R.string.deactivatingphoto : R.string.activatingphoto, Toast.LENGTH_SHORT).show();
                                    // Sends the negated active flag. The adapter never edits
                                    // userPhotos itself; on success the fragment's reloadProfile
                                    // is what brings the new state to the screen.
                                    DataHandler.setPhotoProperties(context, userPhotos.get(position).photoUrl, !userPhotos.get(position).active, false, new DataHandler.DataHandlerListener() {
                                        @Override
                                        public void onSuccess() {
                                            if (context != null && fragment.isAdded()) {
                                                fragment.reloadProfile();
                                            }
                                        }

                                        @Override
                                        public void onFail() {
                                            if (context != null && fragment.isAdded()) {
                                                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing.
                                }})
                            .show();
                }
            });
        }
        else {
            // Clears any listener a recycled holder kept from a row with status 0 or 1.
            photoItemViewHolder.activateContainer.setOnClickListener(null);
        }
    }
}
