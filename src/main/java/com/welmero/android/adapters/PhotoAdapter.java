/*
 * Renders one photo's detail screen as a RecyclerView list: a header card at position 0, one card
 * per voter, and a footer card in the last position. When there are no voters, an "empty" card
 * fills position 1 instead. The header shows the photo via Picasso, its approval banner, the photo
 * question, aggregated tags with counts, and the active state with vote count. Header taps open
 * dialogs that call DataHandler (toggle active, edit question), and the footer's delete dialog
 * does the same. Success callbacks refresh the owning PhotoFragment or finish its activity, but
 * only while the fragment is still added.
 */
package com.welmero.android.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.welmero.android.R;
import com.welmero.android.data.DataHandler;
import com.welmero.android.fragments.PhotoFragment;
import com.welmero.android.models.MultiTag;
import com.welmero.android.models.Tag;
import com.welmero.android.models.User;
import com.welmero.android.models.UserPhoto;
import com.welmero.android.models.VoterOnPhoto;
import com.welmero.android.utils.ConnectionUtils;
import com.welmero.android.utils.DateTimeUtils;
import com.welmero.android.utils.ScreenUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * The list always has exactly one header and one footer, so the voter at list position p is
 * voters.get(p - 1).
 */
public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owning fragment; its isAdded() guards every asynchronous callback, and refresh() re-renders
     * the screen after a successful change.
     */
    PhotoFragment fragment;
    Context context;
    /**
     * May be null; the header then skips the approval banner, the activate handling, the checkmark
     * and the vote text entirely.
     */
    UserPhoto userPhoto;
    /**
     * View type codes returned by getItemViewType and matched again in onCreateViewHolder; both
     * methods must agree on these four values.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_EMPTY = 3;
    /**
     * Must be non-null, since its size drives both getItemCount and getItemViewType.
     */
    ArrayList<VoterOnPhoto> voters;
    /**
     * Aggregated tags drawn in the header card; iterated on every header bind, so it must be
     * non-null.
     */
    ArrayList<MultiTag> tags;
    String photoURL;
    String photoQuestion;
    /**
     * Set to true in the constructor and changed only through the two setters below; when false,
     * the header shows the question dimmed with a pending icon.
     */
    boolean isPhotoQuestionApproved;
    String photoDisapprovalReason;

    public PhotoAdapter(Context context, PhotoFragment fragment, ArrayList<VoterOnPhoto> voters,
                        UserPhoto userPhoto, String photoURL, ArrayList<MultiTag> tags, String photoQuestion, String photoDisapprovalReason) {
        this.voters = voters;
        this.context = context;
        this.fragment = fragment;
        this.userPhoto = userPhoto;
        this.tags = tags;
        this.photoURL = photoURL;
        this.photoQuestion = photoQuestion;
        this.isPhotoQuestionApproved = true;
        this.photoDisapprovalReason = photoDisapprovalReason;
    }

    @Override
    public int getItemCount() {
        // With no voters the list still has three rows (header, empty card, footer); otherwise it
        // has voters plus the header and footer, e.g. 4 voters give 6 rows.
        if(voters.size() == 0) {
            return 3;
        } else {
            return voters.size() + 2;
        }

    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return TYPE_HEADER;
        } else if(position == (voters.size() == 0 ? 2 : voters.size() + 1)) {
            return TYPE_FOOTER;
        } else if(voters.size() == 0 && position == 1) {
            return TYPE_EMPTY;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RecyclerView.ViewHolder holder;
        if(viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.voteitem_cardview, parent, false);
            holder = new VoteItemViewHolder(v);
        } else if(viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.voteitem_header_cardview, parent, false);
            holder = new VoteItemHeaderViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.voteitem_footer_cardview, parent, false);
            holder = new VoteItemFooterViewHolder(v);
        } else if (viewType == TYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.voteitem_empty_cardview, parent, false);
            holder = new VoteItemEmptyViewHolder(v);
        } else {
            // getItemViewType only ever returns the four known codes, so this branch runs only if
            // a new type is added there without a matching layout here.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    // Replace the contents of a view
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Converts a list position to a voters index, e.g. position 1 maps to voters.get(0).
        int positionMinusHeader = position - 1;

        if (holder instanceof VoteItemViewHolder) {
            VoteItemViewHolder itemHolder = (VoteItemViewHolder) holder;
            // A null or non-male genderName falls through to the girl icon.
            if (voters.get(position - 1).genderName != null && voters.get(position - 1).genderName.equals(User.MALE)) {
                itemHolder.profilePicture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_boy));
            } else {
                itemHolder.profilePicture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_girl));
            }


            itemHolder.date.setText(DateTimeUtils.parseDateHumanPlus(context, new DateTime(voters.get(positionMinusHeader).dateModified)));

            // A location stored as the literal text "null" is treated the same as a missing one,
            // and the country view is hidden.
            if(voters.get(positionMinusHeader).locationName == null || voters.get(positionMinusHeader).locationName.equals("null")) {
                itemHolder.country.setVisibility(View.GONE);
            } else {
                itemHolder.country.setVisibility(View.VISIBLE);
                itemHolder.country.setText(voters.get(positionMinusHeader).locationName);
            }
            // Holders are recycled, so the tag views from the previously bound voter must be
            // cleared; otherwise tags would pile up across binds.
            itemHolder.containerViewText.removeAllViews();

            for(Tag tag: voters.get(positionMinusHeader).tags) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Each tag view is inflated without a parent and then added to the FlexboxLayout
                // below.
                View v = vi.inflate(R.layout.single_tag_item, null);

                //gets the text and sets it
                TextView text = (TextView) v.findViewById(R.id.tag_text);
                LinearLayout container = (LinearLayout) v.findViewById(R.id.tag_container);
                container.setBackgroundResource(R.drawable.rounded_box);
                // The cast requires rounded_box to inflate as a GradientDrawable; setColor then
                // fills the pill with the dark primary colour.
                GradientDrawable drawable = (GradientDrawable) container.getBackground();
                drawable.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
                text.setText(tag.tagName);

                //sets on itemview
                itemHolder.containerViewText.addView(v);
            }

            // Null and empty comments both hide the comment view, and the visibility is reset
            // explicitly because the holder may be showing an earlier voter's comment.
            if(voters.get(positionMinusHeader).photoCommentText == null || voters.get(positionMinusHeader).photoCommentText.equals("")) {
                itemHolder.comment.setVisibility(View.GONE);
            } else {
                itemHolder.comment.setVisibility(View.VISIBLE);
                itemHolder.comment.setText(voters.get(positionMinusHeader).photoCommentText);
            }

            // Hides the tag row for voters with no tags, so an empty flexbox takes up no space.
            if(voters.get(positionMinusHeader).tags.size() > 0) {
                itemHolder.containerViewText.setVisibility(View.VISIBLE);
            } else {
                itemHolder.containerViewText.setVisibility(View.GONE);
            }
        } else if(holder instanceof VoteItemHeaderViewHolder) {
            VoteItemHeaderViewHolder headerHolder = (VoteItemHeaderViewHolder) holder;

            // Turns on Picasso logging on every header bind, just before loading photoURL into the
            // header image.
            Picasso.with(context).setLoggingEnabled(true);
            Picasso.with(context)
                    .load(photoURL)
                    .into(headerHolder.profilePicture);

            if(userPhoto != null) {
                // photoApproved 0 means pending: a yellow banner, no activate control, and the
                // question is still editable.
                if(userPhoto.photoApproved == 0) {
                    headerHolder.approvalStatusText.setVisibility(View.VISIBLE);
                    headerHolder.approvalStatusText.setBackgroundColor(context.getResources().getColor(R.color.yellowOrange));
                    headerHolder.approvalStatusText.setText(context.getResources().getText(R.string.pending_approval));
                    // disable active-container if pending approval
                    headerHolder.activateContainer.setVisibility(View.GONE);

                    headerHolder.questionLayoutEditIcon.setVisibility(View.VISIBLE);
                    // A tap opens the question dialog only when ConnectionUtils reports
                    // connectivity; offline taps do nothing.
                    headerHolder.questionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ConnectionUtils.isInternetAvailable(context)) {
                                spawnQuestionAlertDialog(context, photoURL);
                            }
                        }
                    });
                } else if(userPhoto.photoApproved == 1) {
                    headerHolder.approvalStatusText.setVisibility(View.GONE);
                    headerHolder.activateContainer.setVisibility(View.VISIBLE);

                    headerHolder.questionLayoutEditIcon.setVisibility(View.VISIBLE);
                    headerHolder.questionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ConnectionUtils.isInternetAvailable(context)) {
                                spawnQuestionAlertDialog(context, photoURL);
                            }
                        }
                    });
                } else {
                    // Any other photoApproved value is shown as rejected with a red banner.
                    headerHolder.approvalStatusText.setVisibility(View.VISIBLE);
                    headerHolder.approvalStatusText.setBackgroundColor(context.getResources().getColor(R.color.colorRed));

                    // check if disapproval reason
                    if(photoDisapprovalReason != null && !photoDisapprovalReason.equals("")) {
                        // The rejection reason is substituted into the photo_rejected_with_reason
                        // format string; a null or empty reason uses the plain rejected text
                        // instead.
                        headerHolder.approvalStatusText.setText(String.format(context.getResources().getString(R.string.photo_rejected_with_reason), photoDisapprovalReason));
                    } else {
                        headerHolder.approvalStatusText.setText(context.getResources().getText(R.string.photo_rejected));
                    }

                    // disable active-container if rejected
                    headerHolder.activateContainer.setVisibility(View.GONE);

                    // Rejected photos hide the edit icon for the question.
                    headerHolder.questionLayoutEditIcon.setVisibility(View.GONE);
                }
            }

            // A null question leaves questionView's text and alpha as they were.
            if (photoQuestion != null) {
                headerHolder.questionView.setText(photoQuestion);
                // An unapproved question is drawn at half opacity, and its status icon shows a
                // "pending approval" toast when tapped.
                if (isPhotoQuestionApproved) {
                    headerHolder.questionView.setAlpha(1f);
                    headerHolder.questionLayoutApprovalStatusIcon.setVisibility(View.GONE);
                } else {
                    headerHolder.questionView.setAlpha(.5f);
                    headerHolder.questionLayoutApprovalStatusIcon.setVisibility(View.VISIBLE);
                    headerHolder.questionLayoutApprovalStatusIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(v.getContext(), R.string.pending_approval, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            // The header can be rebound, e.g. after refresh, so the old tag views are cleared
            // before the current tags are added.
            headerHolder.containerViewText.removeAllViews();

            for(MultiTag tag: tags) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = vi.inflate(R.layout.multi_tag_item, null);

                //gets the text and sets it
                TextView text = (TextView) v.findViewById(R.id.tag_text);
                TextView number = (TextView) v.findViewById(R.id.tag_number);
                LinearLayout container = (LinearLayout) v.findViewById(R.id.tag_container);
                container.setBackgroundResource(R.drawable.rounded_box);
                GradientDrawable drawable = (GradientDrawable) container.getBackground();
                drawable.setColor(context.getResources().getColor(R.color.colorPrimaryDark));

                text.setText(tag.tagName);
                // tagCount is shown beside each tag name as a plain number.
                number.setText(String.valueOf(tag.tagCount));
                System.out.println(tag.tagName);
                //add the view
                headerHolder.containerViewText.addView(v);
            }

            // The checkmark, vote text and activate listener are set up only when userPhoto is
            // present.
            if(userPhoto != null) {
                headerHolder.checkmark.setVisibility(View.VISIBLE);

                // Active photos are shown in green as three lines, "active", the count, then the
                // vote word; inactive ones are shown in the light accent colour without the
                // "active" line. A voteCount of exactly 1 picks the singular string, so 0 and 2
                // both read "votes".
                if(userPhoto.active) {
                    headerHolder.checkmark.setColorFilter(context.getResources().getColor(R.color.colorGreen));
                    headerHolder.votes.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    headerHolder.votes.setText(context.getString(R.string.active) + '\n' +
                            String.valueOf(userPhoto.voteCount) + '\n' +
                            (userPhoto.voteCount == 1 ? context.getString(R.string.vote) : context.getString(R.string.votes)));
                } else {
                    headerHolder.checkmark.setColorFilter(context.getResources().getColor(R.color.colorLightAccent));
                    headerHolder.votes.setTextColor(context.getResources().getColor(R.color.colorLightAccent));
                    headerHolder.votes.setText(String.valueOf(userPhoto.voteCount) + '\n' +
                            (userPhoto.voteCount == 1 ? context.getString(R.string.vote) : context.getString(R.string.votes)));
                }

                // The dialog reads userPhoto.active at tap time, so the title and message always
                // describe the opposite of the current state.
                headerHolder.activateContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setTitle(userPhoto.active ? R.string.setinactive: R.string.setactive)
                                .setMessage(userPhoto.active ? R.string.setinactiveexpl : R.string.setactiveexpl)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Toast.makeText(context, userPhoto.active ? R.string.deactivatingphoto : R.string.activatingphoto, Toast.LENGTH_SHORT).show();
                                        // Requests the inverse of the current active flag, passing
                                        // false for the last boolean that the delete action sets
                                        // to true. The local userPhoto is not changed here; the
                                        // new state appears after fragment.refresh().
                                        DataHandler.setPhotoProperties(context, userPhoto.photoUrl, !userPhoto.active, false, new DataHandler.DataHandlerListener() {
                                            @Override
                                            public void onSuccess() {
                                                // The request completes asynchronously, so the
                                                // fragment may have been detached by then; refresh
                                                // runs only while it is still added.
                                                if (context != null && fragment.isAdded()) {
                                                    fragment.refresh();
                                                }
                                            }

                                            @Override
                                            public void onFail() {
                                                if (context != null && fragment.isAdded()) {
                                                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }})
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    // An empty handler is enough, because the dialog dismisses
                                    // itself when the button is pressed.
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                    }
                });
            }
        } else if(holder instanceof VoteItemFooterViewHolder) {
            VoteItemFooterViewHolder footerHolder = (VoteItemFooterViewHolder) holder;
            // Deletion always goes through a confirmation dialog first.
            footerHolder.deletePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(context)
                            .setTitle(R.string.suredelete)
                            .setMessage(R.string.suredeleteexpl)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // If userPhoto is null, pressing OK just closes the dialog
                                    // with no request sent.
                                    if(userPhoto != null) {
                                        // The second boolean is false here, so the request does
                                        // not also switch the photo active.
                                        DataHandler.setPhotoProperties(context, userPhoto.photoUrl, false, true, new DataHandler.DataHandlerListener() {
                                            @Override
                                            public void onSuccess() {
                                                if (context != null && fragment.isAdded()) {
                                                    // After a successful delete, the hosting activity is
                                                    // closed rather than refreshed.
                                                    fragment.getActivity().finish();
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
                                }})
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();

                }
            });
        }

    }

    /**
     * Caches the header card's views once per inflation, so binding does not repeat the
     * findViewById lookups.
     */
    public static class VoteItemHeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView profilePicture;
        TextView questionView;
        FlexboxLayout containerViewText;
        TextView votes;
        LinearLayout activateContainer;
        RelativeLayout questionLayout;
        TextView approvalStatusText;
        ImageView checkmark;
        ImageView questionLayoutEditIcon;
        ImageView questionLayoutApprovalStatusIcon;

        VoteItemHeaderViewHolder(View view) {
            super(view);
            profilePicture = (ImageView) view.findViewById(R.id.profile_picture);
            questionView = (TextView) view.findViewById(R.id.question);
            containerViewText = (FlexboxLayout) view.findViewById(R.id.container_view_text);
            checkmark = (ImageView) view.findViewById(R.id.checkmark);
            // The vote and active-state text lives in the view with id active.
            votes = (TextView) view.findViewById(R.id.active);
            activateContainer = (LinearLayout) view.findViewById(R.id.activate_container);
            containerViewText = (FlexboxLayout) view.findViewById(R.id.container_view_text);
            questionLayout = (RelativeLayout) view.findViewById(R.id.questionLayout);
            approvalStatusText = (TextView) view.findViewById(R.id.approval_status);
            questionLayoutEditIcon = (ImageView) view.findViewById(R.id.questionLayoutEditIcon);
            questionLayoutApprovalStatusIcon = (ImageView) view.findViewById(R.id.questionLayoutApprovalStatusIcon);
        }
    }

    /**
     * The footer holds only the delete control.
     */
    public static class VoteItemFooterViewHolder extends RecyclerView.ViewHolder {
        TextView deletePhoto;

        VoteItemFooterViewHolder(View view) {
            super(view);
            deletePhoto = (TextView) view.findViewById(R.id.delete);
        }
    }

    /**
     * Caches one voter card's views; binding fills in the icon, date, country, comment and tag
     * row.
     */
    public static class VoteItemViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        RelativeLayout containerView;
        ImageView profilePicture;
        TextView questionView;
        FlexboxLayout containerViewText;
        TextView date;
        TextView country;
        TextView comment;

        VoteItemViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_view);
            containerView = (RelativeLayout) view.findViewById(R.id.container_view);
            profilePicture = (ImageView) view.findViewById(R.id.profile_picture);
            questionView = (TextView) view.findViewById(R.id.question);
            containerViewText = (FlexboxLayout) view.findViewById(R.id.container_view_text);
            date = (TextView) view.findViewById(R.id.date);
            country = (TextView) view.findViewById(R.id.country);
            comment = (TextView) view.findViewById(R.id.comment);
        }
    }

    /**
     * Holder for the placeholder card shown at position 1 when the voters list is empty.
     */
    public static class VoteItemEmptyViewHolder extends RecyclerView.ViewHolder {

        TextView empty;

        VoteItemEmptyViewHolder(View view) {
            super(view);
            empty = (TextView) view.findViewById(R.id.empty);
        }
    }

    public UserPhoto getUserPhoto() {
        return userPhoto;
    }

    /**
     * None of these setters notify the adapter, so a change shows only once the header is rebound,
     * e.g. via notifyItemChanged(0) or a refresh.
     */
    public void setUserPhoto(UserPhoto userPhoto) {
        this.userPhoto = userPhoto;
    }

    public void setUserPhotoQuestion(String photoQuestion) {
        this.photoQuestion = photoQuestion;
    }

    /**
     * Makes the next header bind dim the question and show the pending icon.
     */
    public void setUserPhotoQuestionUnapproved() {
        isPhotoQuestionApproved = false;
    }

    public void setUserPhotoQuestionApproved() {
        isPhotoQuestionApproved = true;
    }

    public void setPhotoDisapprovalReason(String photoDisapprovalReason) {
        this.photoDisapprovalReason = photoDisapprovalReason;
    }

    /**
     * Opens a non-cancelable dialog for editing the photo question, with add, delete and skip
     * buttons. All buttons start disabled until the current question has been fetched. Add sends
     * the typed text, or null when it is blank, and delete always sends null, both through
     * DataHandler.addPhotoComment and followed by a fragment refresh on success.
     */
    private void spawnQuestionAlertDialog(Context context, String photoURL) {
        // A one-element array lets the lambda and listeners write the flag despite capture rules.
        // It starts true, and the fetch sets it to false only when the server returns an empty
        // comment list; it then suppresses the "question removed" toast when there was nothing to
        // remove.
        boolean[] hasSetQuestionInitially = { true };
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard open. Each button toggles it again, so every path out of the
        // dialog has one matching toggle.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.add_question));
        builder.setMessage(Html.fromHtml(context.getResources().getString(R.string.add_question_expl)));
        // Back presses and outside taps do not dismiss the dialog, so it closes only through the
        // buttons, each of which toggles the keyboard.
        builder.setCancelable(false);

        // Set up the input
        final EditText input = new EditText(context);

        // Layout the editText we have created
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 12dp of padding on every side of the input, converted to pixels.
        input.setPadding(ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(12), ScreenUtils.dpToPx(12));

        input.setLayoutParams(layoutParams);
        input.setHint(context.getResources().getString(R.string.add_question_example));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The wrapper adds 20dp horizontal and 6dp vertical insets around the input.
        linearLayout.setPadding(ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(6), ScreenUtils.dpToPx(20), ScreenUtils.dpToPx(6));

        linearLayout.addView(input);

        builder.setView(linearLayout);

        // Set up the buttons
        builder.setPositiveButton(context.getResources().getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Toggles the keyboard shut before sending the request.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                String text = null;
                // Whitespace-only input becomes null, which the server call receives as "no
                // question". Other text is sent untrimmed, e.g. "  " becomes null but " Why? " is
                // sent as " Why? ".
                if (input.getText().toString().trim().equals("")) {
                    text = null;
                } else {
                    text = input.getText().toString();
                }
                // text is assigned more than once, so it cannot be captured by the callback; this
                // single-assignment copy can.
                String customQuestion = text;

                DataHandler.addPhotoComment(context, photoURL, text, new DataHandler.DataHandlerListener() {
                    @Override
                    public void onSuccess() {
                        if(context != null && fragment.isAdded()) {

                            // A null question toasts "removed" only if a question existed when the
                            // dialog opened; any non-null question always toasts success.
                            if (customQuestion == null) {
                                if (hasSetQuestionInitially[0]) {
                                    Toast.makeText(context, R.string.question_removed, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, R.string.successfully_updated_comment, Toast.LENGTH_SHORT).show();
                            }
                            fragment.refresh();
                        }
                    }

                    @Override
                    public void onFail() {
                        if(context != null && fragment.isAdded()) {
                            // The user sees a generic error toast, and a generic exception is
                            // logged to Crashlytics.
                            Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(new Exception("Something went wrong"));
                        }
                    }
                });

            }
        });

        // Deletion ignores whatever is typed and always sends null.
        builder.setNeutralButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataHandler.addPhotoComment(context, photoURL, null, new DataHandler.DataHandlerListener() {
                    @Override
                    public void onSuccess() {
                        if(context != null && fragment.isAdded()) {

                            if (hasSetQuestionInitially[0]) {
                                Toast.makeText(context, R.string.question_removed, Toast.LENGTH_SHORT).show();
                            }
                            fragment.refresh();
                        }
                    }

                    @Override
                    public void onFail() {
                        if(context != null && fragment.isAdded()) {
                            Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(new Exception("Something went wrong"));
                        }
                    }
                });
                // Toggles the keyboard after the request is dispatched, without waiting for its
                // result.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.skip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Skip sends nothing; it only cancels the dialog and toggles the keyboard.
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        // getButton returns the buttons only after the dialog is shown, which is why disabling
        // them comes after show(). Disabling them stops an edit or delete from racing the fetch
        // below.
        final android.app.AlertDialog shownDialog = builder.show();
        shownDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        shownDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        shownDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

        // On result, the first comment is prefilled with the cursor at its end, and the buttons
        // are re-enabled. A null comments list leaves the input empty and the flag true. If the
        // fragment was detached, the buttons stay disabled, leaving the dialog with no usable
        // buttons.
        DataHandler.getPhotoQuestion(context, photoURL, result -> {
            if(context != null && fragment.isAdded()) {
                if (result.comments != null) {
                    if (result.comments.size() > 0) {
                        input.setText(result.comments.get(0).photoCommentText);
                        input.setSelection(input.getText().length());
                        hasSetQuestionInitially[0] = true;
                    } else {
                        hasSetQuestionInitially[0] = false;
                    }
                }
                shownDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                shownDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                shownDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            }
        });
    }
}
