package com.welmero.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.welmero.android.R;
import com.welmero.android.data.DataHandler;
import com.welmero.android.fragments.VotingFragment;
import com.welmero.android.models.OwnPhotoCommentsResult;
import com.welmero.android.models.Photo;
import com.welmero.android.models.PhotoComment;
import com.welmero.android.models.Tag;
import com.welmero.android.models.User;
import com.welmero.android.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * Adapter for the voting profiles.
 */
public class VotingAdapter extends BaseAdapter {
  Context context;
  public ArrayList<Photo> photos;
  /**
   * View.setTag(int, Object) requires a resource id as its key, which is why a string resource id
   * is used here and not a plain constant.
   */
  private static final int TAG = R.string.tag_id;
  ArrayList<ArrayList<Boolean>> checked;
  VotingFragment fragment;
  ArrayList<Tag> tags;
  ArrayList<String> commentsToSubmit;
  ArrayList<String> comments;
  RecyclerView.LayoutManager publicCommentsLayoutManager;
  public RecyclerView.Adapter publicCommentsAdapter;
  ArrayList<PhotoComment> commentsToShow;
  public String gender;

  /**
   * The lists are stored as passed in, so changes this adapter makes to checked and
   * commentsToSubmit are visible to the caller that owns them.
   */
  public VotingAdapter(Context context, ArrayList<Photo> photos, VotingFragment fragment, ArrayList<ArrayList<Boolean>> checked, ArrayList<Tag> tags, ArrayList<String> commentsToSubmit, ArrayList<String> comments, ArrayList<PhotoComment> commentsToShow, String gender) {
    this.photos = photos;
    this.context = context;
    this.fragment = fragment;
    this.checked = checked;
    this.tags = tags;
    this.commentsToSubmit = commentsToSubmit;
    this.comments = comments;
    this.commentsToShow = commentsToShow;
    this.gender = gender;
  }

  @Override
  public int getCount() {
    return photos.size();
  }

  public VotingFragment getFragment() {
    return fragment;
  }

  public void setFragment(VotingFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public Photo getItem(int position) {
    return photos.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Caches the card's child views so that findViewById runs once per inflated card and not on
   * every bind.
   */
  public static class VotingProfileHolder extends RecyclerView.ViewHolder {
    ImageView picture;
    FlexboxLayout containerViewText;
    TextView submit;
    ImageView report;
    Target target;
    ImageView addComment;
    TextView question;
    RecyclerView publicComments;
    TextView emptyCommentsText;
    ScrollView voteLayoutScrollView;

    VotingProfileHolder(View v) {
      super(v);
      picture = (ImageView) v.findViewById(R.id.friend_image);
      report = (ImageView) v.findViewById(R.id.report);
      containerViewText = (FlexboxLayout) v.findViewById(R.id.container_view_text);
      submit = (TextView) v.findViewById(R.id.submit_button);
      addComment = (ImageView) v.findViewById(R.id.add_comment_button);
      question = (TextView) v.findViewById(R.id.question);
      publicComments = (RecyclerView) v.findViewById(R.id.public_comments_view);
      emptyCommentsText = (TextView) v.findViewById(R.id.public_comments_empty_view);
      voteLayoutScrollView = (ScrollView) v.findViewById(R.id.vote_layout);
    }
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final VotingProfileHolder viewHolder;
    System.out.println(photos.size());

    // A new card is only inflated while the fragment still has an activity to supply the inflater.
    if (convertView == null) {
      Activity a = fragment.getActivity();

      // the fragment is no longer attached to an activity
      if (a == null) {
        return null;
      }

      LayoutInflater inflater = a.getLayoutInflater();
      convertView = inflater.inflate(R.layout.votingprofile_stacked_cardview,
          parent, false);
      viewHolder = new VotingProfileHolder(convertView);
      convertView.setTag(TAG, viewHolder);
    } else {
      // A recycled card always carries the holder stored under TAG when it was inflated.
      viewHolder = (VotingProfileHolder) convertView.getTag(TAG);
    }

    // make sure we actually have at least one photo to display here
    if (photos.size() > 0) {
      String photoURL = photos.get(position).photoURL;
      System.out.println(photoURL);

      // keep hidden before file has been downloaded from the server
      viewHolder.picture.setVisibility(View.INVISIBLE);

      viewHolder.target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          viewHolder.picture.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));

          // make visible when the file has been downloaded from the server
          viewHolder.picture.setVisibility(View.VISIBLE);

          System.out.println("MAKEVIS");

          // hide the empty view and the loading layout
          fragment.getEmptyView().setVisibility(View.GONE);
          fragment.hideImageLoadingLayout(false);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
          Log.d("TAG", "FAILED");

          // the picture stays hidden, but the card can still be skipped or reported
          fragment.hideImageLoadingLayout(false);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
      };

      // Picasso keeps only a weak reference to a Target. Storing it on the ImageView's tag, as
      // well as in the holder, keeps it reachable until the bitmap arrives.
      viewHolder.picture.setTag(viewHolder.target);

      // The Target is read back from the tag so that Picasso gets the same instance the view is
      // holding on to.
      Picasso.with(context).load(photoURL).into((Target) viewHolder.picture.getTag());

      viewHolder.report.setColorFilter(context.getResources().getColor(R.color.white));
      viewHolder.report.setAlpha(0.5f);
      viewHolder.report.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          new AlertDialog.Builder(context)
              .setTitle(R.string.report)
              .setMessage(R.string.reportexpl)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Toast.makeText(context, R.string.reported, Toast.LENGTH_SHORT).show();
                  submit(position, true);
                }
              })
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              }).show();
        }
      });

      // rebuild the tag views for this card
      viewHolder.containerViewText.removeAllViews();
      // Tag views are rebuilt on every bind, because a recycled card would otherwise keep the
      // views and listeners of its previous position.
      for (int i = 0; i < tags.size(); i++) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View single = mInflater.inflate(R.layout.single_tag_item, null);
        TextView tagText = (TextView) single.findViewById(R.id.tag_text);
        LinearLayout container = (LinearLayout) single.findViewById(R.id.tag_container);
        container.setBackgroundResource(R.drawable.rounded_box);

        // get the background as GradientDrawable, so we can change the color of it
        GradientDrawable gd = (GradientDrawable) container.getBackground();
        int color = context.getResources().getColor(R.color.colorPrimaryDark);

        // The checked list has one inner list per photo position. Each inner list has one flag per
        // entry in tags, in the same order, so both indexes must stay in step with photos and
        // tags.
        if (checked.get(position).get(i)) {
          gd.setColor(color);
          tagText.setTextColor(Color.WHITE);
        } else {
          gd.setColor(context.getResources().getColor(R.color.light_grey));
          tagText.setTextColor(Color.WHITE);
        }

        tagText.setText(tags.get(i).tagName);
        final int index = i;

        single.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Toggling the flag and then calling notifyDataSetChanged rebinds every card. That
            // redraws the tag colours and switches the button label between skip and submit.
            checked.get(position).set(index, !checked.get(position).get(index));
            notifyDataSetChanged();
          }
        });

        viewHolder.containerViewText.addView(single);
      }

      // if no tags are selected the submit button should say skip instead of submit
      if (isAllUnchecked(position)) {
        viewHolder.submit.setText(context.getResources().getString(R.string.skip));
      } else {
        viewHolder.submit.setText(context.getResources().getString(R.string.submit));
      }

      viewHolder.submit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          submit(position, false);
        }
      });

      viewHolder.addComment.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          addComment(position);
        }
      });

      // An empty comments list means no card shows a question. Otherwise the list is indexed by
      // position and a null entry hides the question.
      if (comments.size() > 0 && comments.get(position) != null) {
        viewHolder.question.setVisibility(View.VISIBLE);
        viewHolder.question.setText(comments.get(position));
      } else {
        viewHolder.question.setVisibility(View.GONE);
      }

      // These public fields are overwritten on every bind, so they end up holding the manager and
      // adapter of the most recently bound card. All cards share the same commentsToShow list.
      publicCommentsLayoutManager = new LinearLayoutManager(context);
      viewHolder.publicComments.setLayoutManager(publicCommentsLayoutManager);
      publicCommentsAdapter = new PublicCommentsAdapter(context, fragment, commentsToShow);
      viewHolder.publicComments.setAdapter(publicCommentsAdapter);

      // Set the text depending on the gender of the user, otherwise use the text without a gender
      if (gender != null && (gender.equals(User.MALE) || gender.equals(User.FEMALE))) {
        if (gender.equals(User.MALE)) {
          viewHolder.emptyCommentsText.setText(R.string.public_comments_empty_male);
        } else if (gender.equals(User.FEMALE)) {
          viewHolder.emptyCommentsText.setText(R.string.public_comments_empty_female);
        }
      } else {
        viewHolder.emptyCommentsText.setText(R.string.public_comments_empty_no_gender);
      }

      // show the empty text if there are no comments yet
      if (commentsToShow.size() == 0) {
        viewHolder.publicComments.setVisibility(View.GONE);
        viewHolder.emptyCommentsText.setVisibility(View.VISIBLE);
      } else {
        viewHolder.emptyCommentsText.setVisibility(View.GONE);
        viewHolder.publicComments.setVisibility(View.VISIBLE);
      }
    }
    return convertView;
  }

  /**
   * Opens a comment dialog for the photo at position. The dialog lets the user set a comment,
   * delete it or cancel.
   */
  public void addComment(final int position) {
    // whether the user already had a comment on this photo; decides if the "deleted" toast is shown
    final boolean[] hasOwnCommentInitially = {true};

    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);

    alert.setTitle(context.getResources().getString(R.string.add_comment));
    alert.setMessage(Html.fromHtml(context.getResources().getString(R.string.add_comment_expl)));

    // The dialog is not cancelable, so it can only be closed with one of its three buttons.
    alert.setCancelable(false);

    final EditText input = new EditText(context);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    input.setPadding(ScreenUtils.dpToPx(12),ScreenUtils.dpToPx(12),ScreenUtils.dpToPx(12),ScreenUtils.dpToPx(12));
    input.setLayoutParams(lp);
    input.setHint(context.getResources().getString(R.string.add_comment_example));

    LinearLayout linearLayout = new LinearLayout(context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    linearLayout.setLayoutParams(params);

    linearLayout.setPadding(ScreenUtils.dpToPx(20),ScreenUtils.dpToPx(6),ScreenUtils.dpToPx(20),ScreenUtils.dpToPx(6));
    linearLayout.addView(input);

    alert.setView(linearLayout);

    alert.setPositiveButton(context.getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String newComment = input.getText().toString();
        // An empty field is sent as null, so pressing set with no text has the same effect as the
        // delete button.
        if (newComment.equals("")) {
          newComment = null;
        }
        // commentsToSubmit is indexed by photo position, like photos and checked.
        commentsToSubmit.set(position, newComment);
        final String submittedComment = newComment;
        DataHandler.addPhotoComment(context, photos.get(position).photoURL, commentsToSubmit.get(position), new DataHandler.DataHandlerListener() {
          @Override
          public void onSuccess() {
            // check that the context is still there and the fragment is still attached
            if (context == null || !fragment.isAdded()) return;

            // in this case we cleared the text field so we display that it has been deleted
            if (submittedComment == null) {
              // the message should only be displayed if there actually was a comment
              if(hasOwnCommentInitially[0]) {
                Toast.makeText(context, R.string.comment_deleted, Toast.LENGTH_SHORT).show();
              }
            }

            // The public comments are reloaded so the cards reflect the change.
            fragment.getPhotoComments();
          }

          @Override
          public void onFail() {
            // check that the context is still there and the fragment is still attached
            if (context == null || !fragment.isAdded()) {
              return;
            }
            Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

            Crashlytics.logException(new Exception("Something went wrong"));
          }
        });
      }
    });

    alert.setNeutralButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Delete always sends null, whatever is in the text field.
        commentsToSubmit.set(position, null);

        DataHandler.addPhotoComment(context, photos.get(position).photoURL, commentsToSubmit.get(position), new DataHandler.DataHandlerListener() {
          @Override
          public void onSuccess() {
            // check that the context is still there and the fragment is still attached
            if (context == null || !fragment.isAdded()) return;

            // display the toast only if we had a previous comment
            if(hasOwnCommentInitially[0]) {
              Toast.makeText(context, R.string.comment_deleted, Toast.LENGTH_SHORT).show();
            }

            fragment.getPhotoComments();
          }

          @Override
          public void onFail() {
            // check that the context is still there and the fragment is still attached
            if (context == null || !fragment.isAdded()) {
              return;
            }
            Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

            Crashlytics.logException(new Exception("Something went wrong"));
          }
        });
      }
    });

    alert.setNegativeButton(context.getResources().getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
          }
        });

    final android.app.AlertDialog shownDialog = alert.show();

    // The buttons stay disabled until the user's existing comment has been fetched. Otherwise a
    // submit or delete could run before the text field is prefilled and before
    // hasOwnCommentInitially is known.
    shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    shownDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
    shownDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);

    DataHandler.getOwnPhotoComments(context, photos.get(position).photoURL, new DataHandler.OwnPhotoCommentsListener() {
      @Override
      public void onComplete(OwnPhotoCommentsResult result) {
        // check that the context is still there and the fragment is still attached
        if (context == null || !fragment.isAdded()) {
          return;
        }

       // A null comment list leaves hasOwnCommentInitially at its default of true, so a later
       // delete still shows the "deleted" toast.
       if (result.comments != null) {
         if (result.comments.size() > 0) {
           hasOwnCommentInitially[0] = true;
           // Only the first returned comment is shown for editing.
           input.setText(result.comments.get(0).photoCommentText);
           // move the cursor to the end of the string at start
           input.setSelection(input.getText().length());
         } else {
           hasOwnCommentInitially[0] = false;
         }
        }

        shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        shownDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
        shownDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
      }
    });

    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // SHOW_FORCED opens the keyboard straight away, without the user tapping the field first.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
  }

  /**
   * This returns true when the photo's flag list is empty, for example when there are no tags.
   */
  public boolean isAllUnchecked(int position) {
    for(Boolean b : checked.get(position)) {
      if(b) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sends the chosen tags for the photo at position, then moves to the next card or loads new
   * cards.
   */
  public void submit(int position, boolean isAbuse) {
    // The loading layout stays up until the next card's bitmap has loaded, where onBitmapLoaded
    // hides it again, or until the request fails.
    fragment.showImageLoadingLayout(false);

    // isAbuse is true when the photo was reported, otherwise the selected tags are submitted
    ArrayList<String> selectedTags = new ArrayList<String>();

    // A report sends only "Abuse", even if tags are checked on this card.
    if(isAbuse) {
      // report is clicked so just add the abuse tag and ignore any other tags
      selectedTags.add("Abuse");
    } else {
      for (int i = 0; i < tags.size(); i++) {
        if (checked.get(position).get(i)) {
          // add the tag names of the selected tags to the selected tags ArrayList
          selectedTags.add(tags.get(i).tagName);
        }
      }
      // An empty selection is sent as "Skip", so the request never carries an empty tag list.
      if (selectedTags.isEmpty()) {
        selectedTags.add("Skip");
      }
    }

    DataHandler.addUserPhotoTags(context, photos.get(position).photoURL, selectedTags, new DataHandler.DataHandlerListener() {
      @Override
      public void onSuccess() {
        // The displayed child is a zero-based card index. With 5 photos, index 3 advances to card
        // 4, while index 4 is the last card and triggers a reload.
        if (fragment.getSwipeStack().getDisplayedChild() < photos.size() - 1) {
          System.out.println("SHOWNEXT");
          // there exist another card to swipe to, i.e not on the last card, so just show the next card
          fragment.getSwipeStack().showNext();
        } else {
          System.out.println("CLEAR");
          // we are on the last card, so load some new cards
          fragment.reloadVotingProfiles();
        }
      }

      @Override
      public void onFail() {
        fragment.hideImageLoadingLayout(false);
        Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

        Crashlytics.logException(new Exception("Something went wrong"));
      }
    });
  }
}
