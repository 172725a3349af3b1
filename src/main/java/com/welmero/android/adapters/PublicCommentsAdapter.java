/*
 * Lists the public comments on a photo in the voting screen, one card per comment with its text, a
 * boy or girl icon from the author's gender, and the location name. Comments the viewer wrote
 * (is_own_comment == 1) are drawn in the accent colour and, while unapproved, show a pending
 * indicator. Tapping such a comment calls back into the VotingFragment's own adapter to add a
 * comment for the card currently on top of the swipe stack. Because holders are recycled, every
 * bind sets or resets colour, indicator visibility and listeners.
 */
package com.welmero.android.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.welmero.android.R;
import com.welmero.android.fragments.VotingFragment;
import com.welmero.android.models.PhotoComment;
import com.welmero.android.models.User;

import java.util.ArrayList;

public class PublicCommentsAdapter extends RecyclerView.Adapter<PublicCommentsAdapter.CommentsViewHolder> {
    /**
     * Read by position on each bind; the adapter keeps the caller's list rather than a copy.
     */
    private ArrayList<PhotoComment> comments;
    private Context context;
    private VotingFragment fragment;

    static class CommentsViewHolder extends RecyclerView.ViewHolder {
        CardView         mParentLayout;
        TextView         mTextView;
        ImageView        mImageView;
        TextView         mLocationTextView;
        ImageView        mCommentApprovalStatusImage;
        RelativeLayout   mProfilePic;
        FlexboxLayout    mCommentTextLayout;
        /**
         * Captured from the freshly inflated layout, before any bind recolours the text, so
         * rebinding to someone else's comment can restore the layout's original colours exactly.
         */
        ColorStateList   mDefaultTextColors;

        CommentsViewHolder(View itemView) {
            super(itemView);
            mParentLayout = itemView.findViewById(R.id.card_view);
            mTextView = itemView.findViewById(R.id.public_comment_text_view);
            mImageView = itemView.findViewById(R.id.profile_picture);
            mLocationTextView = itemView.findViewById(R.id.profile_location_text);
            mCommentApprovalStatusImage = itemView.findViewById(R.id.comment_approval_status_image);
            mProfilePic = itemView.findViewById(R.id.profile_pic_loc);
            mCommentTextLayout = itemView.findViewById(R.id.public_comment_text_layout);
            mDefaultTextColors = mTextView.getTextColors();

        }
    }

    /**
     * Package-private, so only classes in this package can create it.
     */
    PublicCommentsAdapter(Context context, VotingFragment fragment, ArrayList<PhotoComment> comments) {
        this.context  = context;
        this.comments = comments;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public CommentsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.public_comments_single_comment,
                                                                     parent, false);
        return new CommentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CommentsViewHolder holder, final int position) {
        // Only the viewer's own comments get the accent colour, an approval indicator and click
        // handlers. A holder rebound to another user's comment drops all three.
        if (comments.get(position).is_own_comment == 1) {
            holder.mTextView.setTextColor(context.getResources().getColor(R.color.colorAccent));
            // is_approved 1 hides the pending indicator and 0 shows it; any other value leaves its
            // visibility as the recycled holder had it.
            if (comments.get(position).is_approved == 1) {
                holder.mCommentApprovalStatusImage.setVisibility(View.GONE);
            } else if (comments.get(position).is_approved == 0) {
                holder.mCommentApprovalStatusImage.setVisibility(View.VISIBLE);
            }
            holder.mProfilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // addComment takes the position of the photo, the card on display, not the
                    // position of this comment in its list.
                    fragment.adapter.addComment(fragment.getSwipeStack().getDisplayedChild());
                }
            });

            holder.mCommentTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.adapter.addComment(fragment.getSwipeStack().getDisplayedChild());
                }
            });

            // The indicator is visible only for unapproved own comments, which is why tapping it
            // always reports "pending approval".
            holder.mCommentApprovalStatusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(v.getContext(), R.string.pending_approval, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            holder.mTextView.setTextColor(holder.mDefaultTextColors);
            holder.mCommentApprovalStatusImage.setVisibility(View.GONE);
            holder.mProfilePic.setOnClickListener(null);
            holder.mCommentTextLayout.setOnClickListener(null);
        }
        holder.mTextView.setText(comments.get(position).photoCommentText);
        // The null check runs first so a missing gender falls to the else branch; any value other
        // than User.MALE, null included, gets the girl icon.
        if (comments.get(position).gender_name != null && comments.get(position).gender_name.equals(User.MALE)) {
            holder.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_boy));
        }
        else {
            holder.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_girl));
        }
        // Text, icon and location are set on every bind whatever the ownership, so none of them
        // carries over from a recycled holder.
        holder.mLocationTextView.setText(comments.get(position).location_name);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }
}
