/*
 * Plays one nugget's YouTube video and surrounds it with the nugget's name, author, tags, likes,
 * bookmark, comments and, when opened from a playlist or course, previous/next navigation.
 * onCreate reads the serialized nugget only to pick the vertical or regular layout, binds the
 * views, and then readExtras runs the setup steps in a fixed order; it finishes the activity when
 * there are no extras or no nugget. The embedded player reports progress through a callback, and
 * the code records consumption differently for course, playlist and standalone viewing. Comments
 * open in a full-screen dialog that loads a first page of 10, fetches further pages on scroll, and
 * adds new children through a live database listener. That listener is detached when the dialog
 * closes or the activity is destroyed. Vertical-video nuggets hand bookmarking back to the base
 * class.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import adapters.CommentListAdapter;

import bookmarks.BookmarkManager;

import comments.CommentCounter;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import org.greenrobot.eventbus.EventBus;


import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.bus.events.CourseDoneEvent;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper;
import com.renrirel.knownuggetssdk.views.course.CourseFbHelper;
import com.renrirel.knownuggetssdk.youtubePlayer.YoutubePlayerIFrameView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import me.gujun.android.taggroup.TagGroup;


/**
 * Acts as the progress listener it returns to the base class and as the like-count listener given
 * to a NuggetLikeTracker. Most fields are view references filled by bindViews; the rest hold flags
 * read from the intent and comment paging state shared by the dialog callbacks.
 */
public class YoutubeNuggetIFrameActivity extends NuggetDetailBase implements NuggetDetailBase.ProgressListener, NuggetLikeTracker.LikeCountListener {
    private TextView descriptionView;
    private RelativeLayout headerLayout;
    private LinearLayout tagsLayout;
    private TagGroup tagGroup;
    private LinearLayout playlistControls;
    private TextView previousButton, nextButton, playlistNameView;
    /**
     * Set by setupPlaylistName from the "is_from_playlist" extra, and read when recording
     * consumption and when hiding the controls in landscape.
     */
    boolean isFromPlaylist;
    private YoutubePlayerIFrameView playerView;
    private LinearLayout contentLayout;
    private ImageView shareIcon, menuIcon;
    private LinearLayout attachmentLayout;
    private RelativeLayout bookmarkLayout;
    private ImageView commentIcon, bookmarkIcon;
    private TextView subtitleView;
    private SeekBar progressSeekBar;
    private TextView totalDurationView, currentDurationView, nameView, accentView, authorView;
    private RelativeLayout likeLayout;
    private ImageView likeIcon;
    private TextView likeCountView, commentCountView, replyCountView, notesView;
    /**
     * Elapsed-realtime timestamp of the last accepted send tap, used to ignore taps that come
     * within 2000 ms of it.
     */
    private long lastClickTime;
    /**
     * Count shown on screen, seeded from the nugget or the locally saved counter and raised by one
     * for each posted comment.
     */
    private long commentCount;
    /**
     * Cleared when courseType is "completed", which stops consumption from being recorded again
     * for a finished course.
     */
    boolean isNotCompleted = true;
    private Nugget nugget;
    /**
     * Parent nugget from the "pl_nugget" extra; its key goes into course consumption records and
     * course lookups.
     */
    private Nugget playlistNugget;
    private Bundle intentExtras;
    private String courseType = "";
    /**
     * isPlaylistMode becomes true only when the intent carries a "Count" extra.
     */
    boolean isFromCourse,isPlaylistMode=false,isLoaded=false,isEnabled=true;
    /**
     * Read from the "Count" and "Pos" extras; the position is zero-based, so the last item sits at
     * playlistCount - 1.
     */
    private int playlistCount, playlistPosition;
    private ListView commentsListView;
    private CommentListAdapter commentsAdapter;
    /**
     * Set once a fetched page yields fewer than 10 items, which stops scroll-triggered paging;
     * reset each time the comments dialog opens.
     */
    private boolean hasReachedEnd = false;
    /**
     * Cleared after the first consumption callback, so standalone completion runs once even though
     * two player callbacks reach the same handler.
     */
    private boolean isFirstConsume = true;
    /**
     * Mirrors the bookmark state so the toggle knows whether to add or remove; set by the async
     * lookup and by addBookmark and removeBookmark.
     */
    private boolean isBookmarked = false;
    private RelativeLayout shareLayout;
    private RelativeLayout commentButtonLayout,commentLayout;
    /**
     * Backing list shared by every adapter built here, kept newest first by sortCommentItems.
     */
    private ArrayList<CommentListItem> commentItems = new ArrayList<>();
    /**
     * The live listener and the reference it is attached to are kept together so
     * clearCommentsListener can detach exactly that pair.
     */
    private ChildEventListener commentsListener;
    private DatabaseReference commentsRef;

    /**
     * Runs after setContentView, so each lookup resolves against whichever of the two layouts
     * onCreate chose; commentButtonLayout is null-checked before later use.
     */
    private void bindViews() {
        descriptionView = findViewById(ResourceIds.descriptionView);
        headerLayout = findViewById(ResourceIds.headerLayout);
        tagsLayout = findViewById(ResourceIds.tagsLayout);
        tagGroup = findViewById(ResourceIds.tagGroup);
        playlistControls = findViewById(ResourceIds.playlistControls);
        previousButton = findViewById(ResourceIds.previousButton);
        nextButton = findViewById(ResourceIds.nextButton);
        playlistNameView = findViewById(ResourceIds.playlistNameView);
        playerView = findViewById(ResourceIds.playerView);
        contentLayout = findViewById(ResourceIds.contentLayout);
        shareIcon = findViewById(ResourceIds.shareIcon);
        menuIcon = findViewById(ResourceIds.menuIcon);
        attachmentLayout = findViewById(ResourceIds.attachmentLayout);
        bookmarkLayout = findViewById(ResourceIds.bookmarkLayout);
        commentIcon = findViewById(ResourceIds.commentIcon);
        bookmarkIcon = findViewById(ResourceIds.bookmarkIcon);
        subtitleView = findViewById(ResourceIds.subtitleView);
        progressSeekBar = findViewById(ResourceIds.progressSeekBar);
        totalDurationView = findViewById(ResourceIds.totalDurationView);
        currentDurationView = findViewById(ResourceIds.currentDurationView);
        nameView = findViewById(ResourceIds.nameView);
        authorView = findViewById(ResourceIds.authorView);
        accentView = findViewById(ResourceIds.accentView);
        likeLayout = findViewById(ResourceIds.likeLayout);
        likeIcon = findViewById(ResourceIds.likeIcon);
        likeCountView = findViewById(ResourceIds.likeCountView);
        commentCountView = findViewById(ResourceIds.commentCountView);
        replyCountView = findViewById(ResourceIds.replyCountView);
        notesView = findViewById(ResourceIds.notesView);
        shareLayout = findViewById(ResourceIds.shareLayout);
        commentButtonLayout = findViewById(ResourceIds.commentButtonLayout);
        commentLayout = findViewById(ResourceIds.commentLayout);
    }

    /**
     * Needs a non-null nugget with at least one YouTube item and uses the first item's id. The
     * duration views and seek bar are handed to the player so it can update them itself. The
     * consumption threshold is the nugget's consume time cast to whole seconds.
     */
    private void setupPlayer() {

        final String youtubeId = nugget.getPayload().getYoutubeItems().get(0).getId();
        playerView.setVideoId(youtubeId);
        playerView.setCurrentDurationView(currentDurationView);
        playerView.setTotalDurationView(totalDurationView);
        playerView.setSeekBar(progressSeekBar);
        playerView.setConsumptionTimeInSec((int) nugget.getConsumeTime());
        // Both callbacks call the same handler, so reaching the threshold and then the end of the
        // video can invoke it twice; the flags inside handleConsumptionReached decide what may
        // repeat.
        playerView.setConsumptionTimeReachedCallBack(new YoutubePlayerIFrameView.ConsumptionTimeReachedCallBack() {
            @Override
            public void OnConsumptionTimeReached() {

                handleConsumptionReached();
            }

            @Override
            public void OnVideoEnded() {

                handleConsumptionReached();
            }
        });
    }

    /**
     * Course mode is checked before playlist mode, so a course opened through a playlist takes the
     * course branch. Course mode records the nugget with the parent key each time it is called
     * while isNotCompleted holds. Playlist mode records the parent nugget only on the last item:
     * with a count of 5 it records at position 4 and does nothing at position 2. Standalone mode
     * completes the nugget on the first call only.
     */
    private void handleConsumptionReached() {
        if (isFromCourse) {
            if (isNotCompleted) {
                Helper.recordConsumptionEvent(getApplicationContext(), nugget,playlistNugget.getKey());
            }
        } else if (isFromPlaylist) {
            if (playlistPosition == (playlistCount - 1) && playlistNugget != null) {
                Helper.recordConsumptionEvent(getApplicationContext(), playlistNugget);
            }
        } else {
            if (isFirstConsume) {
                completeNuggetNoPdf();
            }
        }
        // Cleared on every branch, but only the standalone branch reads it.
        isFirstConsume = false;
    }

    /**
     * Re-reads the extras that onCreate already used to pick the layout, and requires bindViews to
     * have run first.
     */
    private void readExtras() {
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            nugget = (Nugget) intentExtras.getSerializable("nugget");
            playlistNugget = (Nugget) intentExtras.getSerializable("pl_nugget");
            isFromCourse = intentExtras.getBoolean("is_from_course", false);
            courseType = intentExtras.getString("courseType", "");
            // courseType defaults to an empty string, so this comparison never sees null from a
            // missing extra.
            if (courseType.equalsIgnoreCase("completed")) {
                isNotCompleted = false;
            }

            // The order matters: setupPlayer needs the nugget, and setupPlaylistName sets
            // isFromPlaylist before setupPlaylistControls reads it to hide the controls in
            // landscape.
            if (nugget != null) {
                setupPlayer();
                bindViewsFromActivity();
                setupPlaylistName();
                setupPlaylistControls();
                setupTags();
                setupNameAndAuthor();
                refreshLikes();
                setupCommenting();

                setTextNotes(descriptionView);
                setupBookmark();

                setupShareButtons();

                setPdfAttachment();
                updateAckState();

                setLikeUnLikeListenerNew();
                setupClassification();
                courseRedirect();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Removes the listener only when both the reference and the listener exist. It leaves both
     * fields set, so a later call repeats the removal on the same pair.
     */
    private void clearCommentsListener() {
        if (commentsRef != null && commentsListener != null) {
            commentsRef.removeEventListener(commentsListener);
        }
    }

    private void setupShareButtons() {
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    /**
     * Detaches any earlier listener, then attaches one to comments/<nugget key> under the
     * organization's node. Each added child is turned into list items once its user is resolved.
     */
    private void listenToComments() {
        clearCommentsListener();

        commentsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Every delivered child appends its items to the shared list, rebuilds the adapter
                // over that list and re-sorts it, so the newest comment moves to the top.
                Comment comment = dataSnapshot.getValue(Comment.class);
                final ArrayList<Comment> comments = new ArrayList<>();
                comments.add(comment);
                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task) {
                        ArrayList<User> users = task.getResult();
                        for (CommentListItem commentListItem : Helper.getCommentListItems(comments, users)) {
                            commentItems.add(commentListItem);
                        }
                        commentsAdapter = new CommentListAdapter(YoutubeNuggetIFrameActivity.this, 0, commentItems);
                        sortCommentItems();
                        commentsListView.setAdapter(commentsAdapter);
                        return null;
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        String org = DataUtils.getOrganization(this);

        commentsRef = Helper.clientOrgRef(this).child(org).child("comments").child(nugget.getKey());
        // Stays empty when nothing is loaded yet, which selects the whole comments node below.
        String firstCommentKey = "";
        if (commentItems.size() > 0) {
            firstCommentKey = commentItems.get(0).getComment().getKey();
        }

        Query query;
        // With loaded items, the query starts at the first item's key plus "1". That start sorts
        // after the key itself: for key "abc" the start is "abc1". As a result the first loaded
        // comment is not delivered again.
        if (firstCommentKey != null && firstCommentKey.isEmpty()) {
            query = commentsRef;
        } else {
            query = commentsRef.orderByKey().startAt(commentItems.get(0).getComment().getKey() + "1");
        }
        // keepSynced(true) asks Firebase to keep this query's data synced locally while the
        // listener is attached.
        query.keepSynced(true);
        query.addChildEventListener(commentsListener);

    }

    /**
     * Target of the like layout's click listener; Helper handles the toggle and updates the icon
     * and count views passed in.
     */
    private void onLikeClicked(View view) {
        Helper.likeButtonListener(this, likeIcon, likeCountView, nugget);
    }

    /**
     * Starts a NuggetLikeTracker only when a "classificationType" extra is present and the nugget
     * has a non-empty key. Updates come back through the LikeCountListener this class implements.
     */
    private void setupClassification() {
        String classficationKey = intentExtras.getString("classificationType", "");
        if (!classficationKey.isEmpty() && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            NuggetLikeTracker likeTracker = new NuggetLikeTracker();
            likeTracker.setListener(this);
            likeTracker.startListening(this, classficationKey, nugget.getKey());
        }
    }

    /**
     * Shows controls only when a "Count" extra is present. A single item is checked first and
     * shows only next, with the last-item label. With Count 3, position 0 gets next plus the
     * first-item previous label, and position 2 gets the last-item next label. Middle positions
     * get plain next and previous labels.
     */
    private void setupPlaylistControls() {
        if (intentExtras.containsKey("Count")) {
            isPlaylistMode=true;
            playlistCount = intentExtras.getInt("Count");
            playlistPosition = intentExtras.getInt("Pos", 0);
            if (playlistCount == 1) {
                playlistControls.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(StringIds.lastItemNextLabel);
            } else if (playlistPosition == 0 && playlistCount > 1) {
                playlistControls.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(StringIds.nextLabel);
                previousButton.setVisibility(View.VISIBLE);
                previousButton.setText(StringIds.firstItemPreviousLabel);
            } else if (playlistPosition == (playlistCount - 1)) {
                playlistControls.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(StringIds.lastItemNextLabel);
                previousButton.setText(StringIds.previousLabel);
            } else {
                playlistControls.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setText(StringIds.nextLabel);
                previousButton.setText(StringIds.previousLabel);
            }
            // Both buttons are disabled first so a second tap cannot fire before finish. On the
            // last course item it posts CourseDoneEvent and fetches the parent's courses. It then
            // asks the static PlaylistActivity.instance for position + 1, passing flags true,
            // false, and closes this screen.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    if (playlistPosition == (playlistCount - 1) && isFromCourse) {
                        EventBus.getDefault().post(new CourseDoneEvent());
                        CourseFbHelper.getCourses(getApplicationContext(), playlistNugget.getKey());
                    }
                    if (playlistPosition <= playlistCount) {
                        PlaylistActivity.instance.navigateTo(playlistPosition + 1, true, false);
                    }
                    finish();
                }
            });

            // On the first item this returns RESULT_OK to the caller without navigating. Otherwise
            // it asks the playlist for position - 1 with flags false, true, then finishes.
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    if (playlistPosition == 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (playlistPosition <= playlistCount) {
                        PlaylistActivity.instance.navigateTo(playlistPosition - 1, false, true);
                        finish();
                    }
                }
            });
            // Landscape playback from a playlist hides the controls, overriding the visibility set
            // above and in setupPlaylistName.
            if (isFromPlaylist && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playlistControls.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs before setupPlaylistControls, which may show the controls again when a "Count" extra is
     * present.
     */
    private void setupPlaylistName() {
        isFromPlaylist = intentExtras.getBoolean("is_from_playlist", false);
        if (isFromPlaylist) {
            playlistControls.setVisibility(View.VISIBLE);
            final String playlistName = intentExtras.getString("playlist_name");
            playlistNameView.setText(playlistName);
        } else {
            playlistControls.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty tag list hides the whole tags row; otherwise the tags are handed to the
     * TagGroup.
     */
    private void setupTags() {
        if (nugget.getTags() != null && nugget.getTags().size() > 0) {
            tagsLayout.setVisibility(View.VISIBLE);
            tagGroup.setVisibility(View.VISIBLE);
            tagGroup.setTags(nugget.getTags());
        } else {
            tagsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the list and fetches up to 10 comments with a zero cursor, then resolves their
     * authors. The list is rebuilt only when users come back, skipping items it already holds.
     * After that it always calls listenToComments, so the live listener starts from the first
     * loaded key.
     */
    public void loadComments() {
        commentItems.clear();
        Helper.getComments(this, nugget.getKey(), 10, 0).continueWith(new Continuation<ArrayList<Comment>, Object>() {
            @Override
            public Object then(Task<ArrayList<Comment>> task) {
                final ArrayList<Comment> comments = task.getResult();
                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task) {
                        if (task.getResult().size() > 0) { //only if we have comments do we do something
                            commentItems.clear();
                            ArrayList<User> userArrayList = task.getResult();
                            // A short page marks the end: 7 items sets hasReachedEnd, so scrolling
                            // to the bottom no longer fetches.
                            if (Helper.getCommentListItems(comments, userArrayList).size() < 10) {
                                hasReachedEnd = true;
                            }
                            for (CommentListItem commentListItem : Helper.getCommentListItems(comments, userArrayList)) {
                                if (!commentItems.contains(commentListItem)) {
                                    commentItems.add(commentListItem);
                                }
                            }
                            commentsAdapter = new CommentListAdapter(YoutubeNuggetIFrameActivity.this, 0, commentItems);
                            sortCommentItems();
                            commentsListView.setAdapter(commentsAdapter);
                        }
                        listenToComments();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * Null outside playlist and course viewing, since it comes from the optional "pl_nugget"
     * extra.
     */
    @Override
    protected Nugget getParentNugget() {
        return playlistNugget;
    }

    /**
     * The cursor is the createdAt of the last list item, the oldest because the list is sorted
     * newest first. It requires a non-empty list, which the scroll handler checks before calling.
     */
    public void loadMoreComments() {
        Helper.getComments(this, nugget.getKey(), 10, commentItems.get(commentItems.size() - 1).getComment().getCreatedAt()).continueWith(new Continuation<ArrayList<Comment>, Object>() {
            @Override
            public Object then(Task<ArrayList<Comment>> task) {
                final ArrayList<Comment> comments = task.getResult();

                // Drops fetched comments whose createdAt equals the cursor, so the comment used as
                // the cursor is not appended a second time.
                for (int i = 0; i < comments.size(); i++) {
                    if (comments.get(i).getCreatedAt() == commentItems.get(commentItems.size() - 1).getComment().getCreatedAt()) {
                        comments.remove(i);
                    }
                }


                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<User>> task) {
                        ArrayList<User> userArrayList = task.getResult();
                        if (Helper.getCommentListItems(comments, userArrayList).size() < 10) {
                            hasReachedEnd = true;
                        }
                        for (CommentListItem commentListItem : Helper.getCommentListItems(comments, userArrayList)) {
                            commentItems.add(commentListItem);
                        }
                        sortCommentItems();
                        // Relies on commentsAdapter having been set by loadComments or the live
                        // listener.
                        commentsAdapter.notifyDataSetChanged();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * The counts are rounded to whole numbers before display, so 3.6 likes shows as "4". Helper
     * sets the like icon's initial state.
     */
    @Override
    public void refreshLikes() {
        likeCountView.setText(Long.toString(Math.round(nugget.getLikes())));
        commentCountView.setText(Long.toString(Math.round(nugget.getComments())));
        Helper.initLikeButtonV2(this, likeIcon, likeCountView, nugget);
        likeLayout.setOnClickListener(this::onLikeClicked);
    }

    /**
     * Vertical videos use the base class bookmark. Otherwise a tap toggles on isBookmarked, and
     * the layout's visibility and icon are set only when the async lookup succeeds.
     */
    public void setupBookmark() {
        if (nugget.isIsVerticalVideo()) {
            super.setBookMark();
            return;
        }
        bookmarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBookmarked) {
                    addBookmark();
                } else {
                    removeBookmark();
                }
            }
        });
        BookmarkManager.isBookmarked(this, nugget).onSuccess(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                bookmarkLayout.setVisibility(View.VISIBLE);
                if (task.getResult()) {
                    bookmarkIcon.setImageResource(DrawableIds.bookmarkedIcon);
                    isBookmarked = true;
                } else {
                    bookmarkIcon.setImageResource(DrawableIds.notBookmarkedIcon);
                    isBookmarked = false;
                }
                return null;
            }
        });
    }

    @Override
    public void onProgressComplete() {
    }

    /**
     * Commenting needs both the SDK-wide switch and the nugget's preference. A non-zero locally
     * saved count wins over the nugget's count: nugget 4 and saved 6 shows 6, and saved 0 shows 4.
     * The "commented" icon follows the nugget's count only. Otherwise the comment views are
     * hidden.
     */
    public void setupCommenting() {
        if (KnowNuggetsSDK.getInstance().isCommentingAllowed() && nugget.getPreferences().isAllowComments()) {
            commentCount = Math.round(nugget.getComments());

            if(CommentCounter.INSTANCE.getCommentCount(nugget)!=0.0)
                commentCount = Math.round(CommentCounter.INSTANCE.getCommentCount(nugget));

            commentCountView.setText(Long.toString(commentCount));
            if (Math.round(nugget.getComments()) > 0) {
                commentIcon.setImageResource(DrawableIds.commentedIcon);
            }
        } else {
            commentLayout.setVisibility(View.GONE);
            if (commentButtonLayout != null)
                commentButtonLayout.setVisibility(View.GONE);
        }
        //comment button layout
        if (commentButtonLayout != null) {
            commentButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentDialog();
                }
            });
        }
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentDialog();
            }
        });
    }

    /**
     * When the author name is null or empty, authorView keeps whatever text the layout gives it.
     */
    public void setupNameAndAuthor() {
        nameView.setText(nugget.getName());
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        if ((nugget.getAuthorName() != null) && (!nugget.getAuthorName().isEmpty())) {
            authorView.setText(nugget.getAuthorName());
        }
        accentView.setTextColor(getResources().getColor(ColorIds.accentColor));
    }

    /**
     * Each call builds a new dialog and points commentsListView at that dialog's list, so loading,
     * paging and the live listener all write into the most recently opened dialog.
     */
    void showCommentDialog() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(LayoutIds.commentsDialog);
        View commentsView = dialog.findViewById(ResourceIds.commentsView);
        setupCommentsHeader(commentsView);
        final EditText commentInput = dialog.findViewById(ResourceIds.commentInput);
        ImageView sendComment = dialog.findViewById(ResourceIds.sendComment);
        commentsListView = dialog.findViewById(ResourceIds.commentsListView);

        loadComments();

        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String comment = commentInput.getText().toString();

                // Debounce: with an accepted tap at 10,000 ms, a tap at 11,500 is ignored and one
                // at 12,100 is accepted. The timestamp updates even when the text turns out to be
                // empty.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                }
                // The count is raised and written to the nugget and CommentCounter before posting,
                // so setupCommenting on a later screen prefers this saved value.
                if (!comment.trim().equals("")) {
                    commentInput.setText("");
                    commentCount = commentCount + 1;
                    TextView commentCountView = YoutubeNuggetIFrameActivity.this.commentCountView;
                    if (commentCountView != null) {
                        commentCountView.setText(Long.toString(commentCount));
                    }
                    TextView replyCountTextView = YoutubeNuggetIFrameActivity.this.replyCountView;
                    if (replyCountTextView != null)
                        replyCountTextView.setText(Long.toString(commentCount));
                    nugget.setComments(commentCount);
                    CommentCounter.INSTANCE.saveCommentCount(nugget);
                    Helper.postComment(getApplicationContext(), nugget, comment.trim());
                } else {
                    Toast.makeText(YoutubeNuggetIFrameActivity.this, StringIds.emptyCommentMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When scrolling stops, the item count is captured and checked 500 ms later. If the last
        // visible row has reached that count minus one, no end has been reached and the list is
        // non-empty, the next page is fetched.
        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    return;
                }
                final int count = commentsListView.getCount();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (commentsListView.getLastVisiblePosition() >= count - 1 && !hasReachedEnd && !commentItems.isEmpty()) {
                            loadMoreComments();
                        }
                    }
                }, 500);
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }
        };

        commentsListView.setOnScrollListener(onScrollListener);
        // Resets paging for this dialog; a short first page from loadComments sets it again.
        hasReachedEnd = false;

        // Dismissing the dialog detaches the live listener, so no further children are appended to
        // a list that is no longer visible.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                clearCommentsListener();
            }
        });
        dialog.show();
    }

    /**
     * Sorts newest first: items created at 100 and 200 end up with 200 first. Equal timestamps
     * return 0, and Collections.sort is stable, so ties keep their insertion order.
     */
    public void sortCommentItems() {
        Collections.sort(commentItems, new Comparator<CommentListItem>() {
            @Override
            public int compare(CommentListItem commentListItem, CommentListItem t1) {
                if (commentListItem.getComment().getCreatedAt() == t1.getComment().getCreatedAt()) {
                    return 0;
                }
                return commentListItem.getComment().getCreatedAt() < t1.getComment().getCreatedAt() ? 1 : -1;
            }
        });
    }

    /**
     * Gets the host context.
     *
     * @return the host context
     */
    @Override
    protected Context getHostContext() {
        return this;
    }

    /**
     * Vertical videos defer to the base class. A positive feedAgreedAt is passed through,
     * otherwise 0. The icon and flag update at once without waiting on BookmarkManager.
     */
    @Override
    public void addBookmark() {
        if (getNugget().isIsVerticalVideo()) {
            super.addBookmark();
            return;
        }
        if (nugget.getFeedAgreedAt() > 0) {
            BookmarkManager.addBookmark(this, nugget, nugget.getFeedAgreedAt(), false);
        } else {
            BookmarkManager.addBookmark(this, nugget, 0, false);
        }
        bookmarkIcon.setImageResource(DrawableIds.bookmarkedIcon);
        isBookmarked = true;
    }

    /**
     * The nugget is read here only to choose the layout before binding; readExtras reads the same
     * extras again to drive setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        intentExtras = extras;
        if (extras != null) {
            nugget = (Nugget) extras.getSerializable("nugget");
        }

        if (nugget != null && nugget.isIsVerticalVideo()) {
            setContentView(LayoutIds.verticalYoutubeNuggetActivity);
        } else {
            setContentView(LayoutIds.youtubeNuggetActivity);
        }
        bindViews();
        readExtras();
    }

    /**
     * Detaches the live comments listener before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        clearCommentsListener();
        super.onDestroy();
    }

    /**
     * Vertical videos defer to the base class; otherwise the icon and flag update right after the
     * removal call.
     */
    @Override
    public void removeBookmark() {
        if (nugget.isIsVerticalVideo()) {
            super.removeBookmark();
            return;
        }
        BookmarkManager.removeBookmark(this, nugget);
        bookmarkIcon.setImageResource(DrawableIds.notBookmarkedIcon);
        isBookmarked = false;
    }

    @Override
    public void setTextNotes(TextView notesView) {
        super.setTextNotes(notesView);
    }

    /**
     * True only when the nugget exists and has at least one PDF attachment.
     */
    private boolean hasPdfAttachments() {
        return getNugget() != null &&
                getNugget().getPdfAttachment() != null
                && getNugget().getPdfAttachment().size() > 0;
    }

    @Override
    protected Nugget getNugget() {
        return nugget;
    }

    /**
     * Records without a parent key, unlike the course branch of handleConsumptionReached.
     */
    private void recordConsumption() {
        if (getNugget() != null) {
            Helper.recordConsumptionEvent(getHostContext(), getNugget());
        }
    }

    /**
     * Does nothing when PDF attachments exist. Otherwise it stamps the consumed time in epoch
     * milliseconds and refreshes the acknowledgement state when agreement is required. It then
     * removes the nugget from the blocking nuggets and records consumption.
     */
    @Override
    protected void completeNuggetNoPdf() {
        if (!hasPdfAttachments()) {
            getNugget().setFeedConsumedAt(new Date().getTime());
            if (getNugget().isShouldAgree()) {
                updateAckState();
            }

            BlockingNuggetFbHelper.Companion.removeConsumedBlockingNuggets(getHostContext(), getNugget().getKey());
            recordConsumption();
        }
    }

    /**
     * Returns this activity, which implements ProgressListener.
     */
    @Override
    protected ProgressListener getProgressListener() {
        return this;
    }
}
