/*
 * Plays a nugget's first YouTube item in a custom player view and wires the player's buttons to
 * likes, bookmarks, notes and a comment dialog. onCreate reads the nugget, author and flags from
 * the intent extras. Only when both nugget and author are present does it start the like/comment
 * count tracker, inflate the layout and initialise the player, which cues or loads the video once
 * the player reports ready. The comment dialog fills the shared `comments` list in three ways: a
 * first page of ten, a Firebase child listener for further comments, and older pages fetched on
 * scrolling to the end; the list is re-sorted newest first after each addition. Back presses first
 * leave landscape, then may ask for exit confirmation while a confirm button is showing. A
 * connectivity receiver, registered in onResume and unregistered in onPause, rebroadcasts the
 * network state.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import adapters.CommentListAdapter;

import base.BaseActivity;

import bookmarks.BookmarkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.AttrIds;
import com.renrirel.knownuggetssdk.BrIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.YoutubeItem;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import app.theme.ColorUtils;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.UIUtils;
import com.renrirel.knownuggetssdk.youtubePlayer.player.AbstractYouTubePlayerListener;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayer;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayerFullScreenListener;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayerInitListener;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayerView;
import com.renrirel.knownuggetssdk.youtubePlayer.ui.KnowDefaultPlayerUIController;
import com.renrirel.knownuggetssdk.youtubePlayer.utils.FullScreenManager;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements the tracker's LikeCountListener so that counts pushed by NuggetLikeTracker update the
 * like and comment badges on the player view.
 */
public class YoutubePlayerV2Activity extends BaseActivity implements NuggetLikeTracker.LikeCountListener {
    public ListView commentListView;
    private IntentFilter connectivityFilter;
    public ConnectivityReceiver connectivityReceiver;
    /**
     * Read from the "is_from_playlist" extra; it decides whether the overlay is toggled on
     * rotation and which exit path onBackPressed takes.
     */
    private boolean isFromPlaylist;
    private LinearLayout overlayView;
    private Nugget nugget;
    private Nugget playlistNugget;
    private User author;
    private int totalCount, position;
    private boolean isCompleted = false;
    /**
     * Read from the "autoplay_video" preference; onReady uses it to choose between loadVideo and
     * cueVideo.
     */
    private boolean isAutoplay = false;
    private Bundle extras;
    /**
     * Kept together with childListener so that detachCommentListener can remove the listener
     * before resubscribing and again in onDestroy.
     */
    private DatabaseReference commentsRef;
    private ChildEventListener childListener;
    /**
     * Backs the comment adapter and is shared by the first page, the live listener and paging. It
     * is sorted newest first, so loadMoreComments uses its last item as the paging cursor and
     * subscribeComments uses its first item.
     */
    private ArrayList<CommentListItem> comments = new ArrayList<>();
    /**
     * Becomes true when a fetched page holds fewer than ten items, which stops scroll paging;
     * showCommentDialog resets it each time the dialog opens.
     */
    boolean allCommentsLoaded = false;
    private CommentListAdapter commentAdapter;
    private boolean isFromCourse;
    /**
     * Set by the agree action and passed to BookmarkManager when a nugget without a feed agree
     * time is bookmarked.
     */
    private boolean agreed = false;
    /**
     * Created only when a classification type and a non-empty nugget key exist, and released in
     * onDestroy.
     */
    private NuggetLikeTracker classificationHelper;
    private TextView agreeButton;
    private YouTubePlayerView playerView;
    /**
     * Elapsed-realtime stamp of the last send click that passed the two-second throttle in the
     * comment dialog.
     */
    private long lastPostTime = 0;
    /**
     * Holds what registerReceiver returned. It is non-null when a sticky connectivity broadcast
     * already existed, so the receiver can drop that first, immediate delivery.
     */
    private Intent stickyIntent;
    /**
     * Chooses between bookmark and unbookmark on a click; set from the stored state by
     * loadBookmarkState and flipped by each action.
     */
    public Boolean isBookmarked = false;
    private FullScreenManager fullScreenManager = new FullScreenManager(this);
    /**
     * Set in onConfigurationChanged; onBackPressed checks it together with the current
     * orientation.
     */
    private boolean isLandscape = false;
    /**
     * isSequence comes from the "sequence" extra and enables marking the nugget completed in the
     * playlist on agree or on consumption.
     */
    private boolean isLikeEnabled = true, isSequence;
    private boolean shouldShowMicroNotes;
    private boolean isConsumed;
    /**
     * Stays empty when the extra is missing, and an empty value means no like/comment tracker is
     * started.
     */
    private String classificationType = "";
    private boolean hasPdf;
    /**
     * Once set, the exit confirmation dialog is not shown again on a later back press.
     */
    private boolean exitConfirmed = false;

    private void updateLike() {
        playerView.setLike(nugget);
    }

    private void updateNotes() {
        playerView.setNotes(nugget,this);
    }

    /**
     * Runs before the layout is set and before initPlayer, because initPlayer passes
     * classificationType on to the player view. Tracker callbacks can therefore arrive while
     * playerView is still null, which is why the count callbacks check it.
     */
    private void fetchClassification() {
        classificationType = extras.getString("classificationType", "");
        if (!classificationType.isEmpty() && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            classificationHelper = new NuggetLikeTracker();
            classificationHelper.setListener(this);
            classificationHelper.startListening(this, classificationType, nugget.getKey());
        }
    }

    /**
     * Shows the nugget's notes in a full-screen dialog and pauses playback while it is open.
     */
    private void showNotesDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(BrIds.notesDialog);

        TextView nuggetname = dialog.findViewById(ResourceIds.nuggetName);
        WebView notesWebview = dialog.findViewById(ResourceIds.notesWebView);

        nuggetname.setTypeface(Typefaces.get(this, Config.FONT_REGULAR));
        nuggetname.setText(nugget.getName());

        // Newlines are turned into <br> so that plain-text notes keep their line breaks when
        // rendered as HTML, e.g. "a\nb" becomes "a<br>b".
        notesWebview.loadDataWithBaseURL(
                null,
                nugget.getNotes().replace("\n", "<br>"),
                "text/html",
                "utf-8",
                null
        );
        dialog.show();
        pausePlayer();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

    }

    /**
     * Forwards the player view's full-screen enter and exit events to the FullScreenManager, which
     * was built with this activity.
     */
    private void setupFullScreen(YouTubePlayer youTubePlayer) {

        playerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                fullScreenManager.enterFullScreen();
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                fullScreenManager.exitFullScreen();
            }
        });
    }

    private void cueVideo(YouTubePlayer youTubePlayer, String videoId) {
        youTubePlayer.cueVideo(videoId, 0);
    }
    /**
     * Starts playback only while the activity is resumed; otherwise the video is only cued, so a
     * player that becomes ready in the background does not begin playing.
     */
    private void loadVideo(YouTubePlayer youTubePlayer, String videoId) {
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            youTubePlayer.loadVideo(videoId, 0);
        } else {
            youTubePlayer.cueVideo(videoId, 0);
        }
    }

    private void bindPlayerView() {
        this.playerView = (YouTubePlayerView) findViewById(ResourceIds.youtubePlayerView);
    }

    /**
     * Registers the player view as a lifecycle observer so it receives this activity's lifecycle
     * events. It then passes it the screen size, orientation and all nugget flags before setting
     * notes, likes, comments and bookmark state, and finally initialises the player.
     */
    private void initPlayer() {
        getLifecycle().addObserver(playerView);
        int screenWidth = UIUtils.getScreenWidth(this);
        int screenHeight = UIUtils.getScreenHeight(this);
        int orientation = getResources().getConfiguration().orientation;
        playerView.init(this, screenWidth, screenHeight, orientation, extras);
        playerView.setNuggetDetails(this, nugget, playlistNugget, author, position, totalCount, isCompleted, isFromCourse, isLikeEnabled, isSequence, classificationType,shouldShowMicroNotes,isConsumed,hasPdf);
        updateNotes();
        updateLike();
        bindComments();
        loadBookmarkState();
        playerView.setPdfAttachmene();
        playerView.setNuggetActionListener(new KnowDefaultPlayerUIController.NuggetActionListener() {
            // Agreeing marks the nugget completed in the playlist, for sequence nuggets only, and
            // enables the agree button when it exists.
            public void onAgreeClicked() {
                agreed = true;
                if (isSequence) {
                    if (PlaylistActivity.instance != null) {
                        PlaylistActivity.instance.markNuggetCompleted();
                    }
                    if (agreeButton != null) {
                        agreeButton.setEnabled(true);
                        agreeButton.setAlpha(1.0f);
                    }
                }
            }

            public void onBookmarkClicked(ImageView imageView) {
                if (!isBookmarked) {
                    bookmark(imageView);
                } else {
                    unbookmark(imageView);
                }
            }

            // Nuggets opened from a course never open the comment dialog.
            public void onCommentClicked() {
                if (isFromCourse == false) {
                    showCommentDialog();
                }
            }

            // Finishing goes through onBackPressed so that the landscape and exit confirmation
            // rules still apply.
            public void onFinish() {
                onBackPressed();
            }

            public void onLikeClicked(ImageView imageView, TextView textView) {
                Helper.likeButtonListener(YoutubePlayerV2Activity.this, imageView, textView, nugget);
            }

            public void onNotesClicked() {
                showNotesDialog();
            }

            // Consumption counts as completion only for sequence nuggets that need no explicit
            // agree and are not already completed in the course.
            public void onNuggetConsumed() {
                if (isSequence && !nugget.isShouldAgree() && !nugget.isNuggetInCourseCompleted()) {
                    PlaylistActivity playlistActivity = PlaylistActivity.instance;
                    if (playlistActivity != null) {
                        playlistActivity.markNuggetCompleted();
                    }
                    TextView textView = agreeButton;
                    if (textView != null) {
                        textView.setEnabled(true);
                        agreeButton.setAlpha(1.0f);
                    }
                }
            }
        });
        playerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(YouTubePlayer youTubePlayer) {
                youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // Only the first YouTube item is used. A null or empty id shows a toast,
                        // and nothing is loaded or cued.
                        if (nugget.getPayload().getYoutubeItems().get(0).getId() == null || nugget.getPayload().getYoutubeItems().get(0).getId().isEmpty()) {
                            Toast.makeText(YoutubePlayerV2Activity.this, ResourceIds3.videoNotAvailable, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (isAutoplay) {
                            loadVideo(youTubePlayer, nugget.getPayload().getYoutubeItems().get(0).getId());
                        } else {
                            cueVideo(youTubePlayer, nugget.getPayload().getYoutubeItems().get(0).getId());
                        }
                    }
                });

                setupFullScreen(youTubePlayer);
            }
        }, true);
    }

    private void bindComments() {
        playerView.setComments(nugget);
    }

    /**
     * Pauses only when the player reports it is playing; the null check covers calls made before
     * the layout was set.
     */
    private void pausePlayer() {
        if (playerView != null) {
            boolean isPlaying = playerView.isPlaying();
            if (isPlaying) {
                playerView.pause();
            }
        }
    }

    private void detachCommentListener() {
        if (commentsRef != null && childListener != null) {
            commentsRef.removeEventListener(childListener);
        }
    }

    private void releaseClassificationHelper() {
        if (classificationHelper != null) {
            classificationHelper.removeListeners();
            classificationHelper = null;
        }
    }

    /**
     * On rotation the controls and the playlist overlay are shown in portrait and hidden in
     * landscape. The player is resized to the new screen size, with the boolean telling
     * setPlayerSize which orientation it is in.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (overlayView != null) {
                if (isFromPlaylist) {
                    overlayView.setVisibility(View.VISIBLE);
                }
            }
            isLandscape = false;
            playerView.showControls(true);
            playerView.setPlayerSize(UIUtils.getScreenWidth(this), UIUtils.getScreenHeight(this), true);

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (overlayView != null) {
                if (isFromPlaylist) {
                    overlayView.setVisibility(View.GONE);
                }
            }
            isLandscape = true;
            playerView.showControls(false);
            playerView.setPlayerSize(UIUtils.getScreenWidth(this), UIUtils.getScreenHeight(this), false);

        }
    }

    /**
     * Layout and player setup depend on the "nugget" and "author" extras. Without both, no content
     * view is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyPlaylistTransition();
        applyTheme();
        setupWindow(getWindow());
        extras = getIntent().getExtras();
        connectivityReceiver = new ConnectivityReceiver();
        connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

        if (extras != null) {
            nugget = (Nugget) extras.getSerializable("nugget");
            playlistNugget = (Nugget) extras.getSerializable("pl_nugget");
            author = (User) extras.getSerializable("author");
            isFromPlaylist = extras.getBoolean("is_from_playlist", false);
            isSequence = extras.getBoolean("sequence", false);
            isFromCourse = extras.getBoolean("is_from_course", false);
            shouldShowMicroNotes = extras.getBoolean("shouldShowMicroNot",false);
            isConsumed = extras.getBoolean("isConsumed",false);
            // Autoplay comes from the "Knownuggets" preferences, not from the intent, so it
            // applies to every nugget.
            isAutoplay = PrefsStore.getBooleanPref(this, "Knownuggets", "autoplay_video", false);

            // For course nuggets the course id is taken from the playlist nugget's key, so a
            // "pl_nugget" extra must come with "is_from_course".
            if(isFromCourse){
                nugget.setCourseId(playlistNugget.getKey());
            }

            if (nugget != null && author != null) {
                fetchClassification();
                setContentView(BrIds.activityYoutubePlayerV2);
                bindPlayerView();
                initPlayer();
                if (isFromPlaylist) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (overlayView != null) {
                            overlayView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the count tracker and the comment listener so that neither calls back into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseClassificationHelper();
        detachCommentListener();
    }

    /**
     * A zero count switches the like badge to inactive and any other value to active; the count
     * text is set in both cases.
     */
    @Override
    public void onLikeCountChanged(Double likeCount) {
        if (likeCount == 0) {
            if (playerView != null) playerView.setLikeInActive();
        } else {
            if (playerView != null) playerView.setLikeActive(likeCount);
        }
        if (playerView != null) playerView.setLikeCount(likeCount);
    }

    /**
     * Positive counts show the comment badge as active, and zero or less show it as inactive; both
     * setters receive the count.
     */
    @Override
    public void onCommentCountChanged(Double commnentCount) {
        if (commnentCount > 0) {
            if (playerView != null) playerView.setCommentActive(commnentCount);
        } else {
            if (playerView != null) playerView.setCommentInActive(commnentCount);
        }
    }

    @Override
    public void onBackPressed() {
        // Back in landscape leaves full screen instead of leaving the screen.
        if (isLandscape||getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Portrait is forced first and the player is resized at once instead of waiting for
            // the configuration change.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            int height = UIUtils.getScreenHeight(this);
            // The player takes 40 percent of the screen height, e.g. a height of 2000 gives 800.
            int playerHeight = (40 * height) / 100;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    UIUtils.getScreenWidth(this),
                    playerHeight);
            playerView.setPlayerParams(params);
            playerView.showControls(true);
            // After three seconds the orientation goes back to following the sensor, so the user
            // can rotate again later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 3000);
        } else {
            if (nugget != null) {
                // Records where playback stopped, using the player's current second, before any
                // exit path.
                Helper.recordMediaStopEvent(getApplicationContext(), nugget.getKey(), playerView.getCurSecond());
            }

            // From a playlist, a visible and enabled confirm button that has not been confirmed
            // yet brings up the exit dialog. The exit happens in onCancelClicked, which returns
            // RESULT_OK and finishes; onOkClicked keeps the user on the screen.
            if (isFromPlaylist) {
                View playerLayout = findViewById(ResourceIds.confirmButton);
                if (playerLayout != null) {
                    if (playerLayout.getVisibility() == View.VISIBLE && playerLayout.isEnabled() && !exitConfirmed) {
                        AlertDialogHelper.showTitleMessageDialog(this, ResourceIds3.exitDialogTitle, ResourceIds3.exitDialogMessage, "Do you want to exit?", "This message requires you to click CONFIRM.", true, new AlertDialogHelper.OkCancelListener() {
                            @Override
                            public void onOkClicked() {

                            }
                            @Override
                            public void onCancelClicked() {
                                exitConfirmed = true;
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            } else {
                // Outside a playlist, the dialog's cancel action sets exitConfirmed and calls
                // onBackPressed again, which then takes the super.onBackPressed branch if the
                // button is still visible and enabled.
                View playerLayout = findViewById(ResourceIds.confirmButton);
                if (playerLayout != null) {
                    if (playerLayout.getVisibility() == View.VISIBLE) {

                        if (playerLayout.isEnabled()) {
                            if (!exitConfirmed) {
                                AlertDialogHelper.showTitleMessageDialog(this, ResourceIds3.exitDialogTitle, ResourceIds3.exitDialogMessage, "Do you want to exit?", "This message requires you to click CONFIRM.", true, new AlertDialogHelper.OkCancelListener() {
                                    @Override
                                    public void onOkClicked() {

                                    }

                                    @Override
                                    public void onCancelClicked() {
                                        exitConfirmed = true;
                                        onBackPressed();
                                    }
                                });
                            }else{
                                super.onBackPressed();
                            }

                        } else {
                            super.onBackPressed();
                        }
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Paired with the registration in onResume, so the receiver is active only while the activity
     * is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The return value is kept so that the receiver can ignore the sticky broadcast that is
        // delivered right after registration.
        stickyIntent = registerReceiver(connectivityReceiver, connectivityFilter);

    }

    /**
     * Course nuggets hide the bookmark button. Otherwise the stored bookmark state arrives
     * asynchronously and sets both the icon and isBookmarked, so a click before it arrives acts on
     * the default false.
     */
    public void loadBookmarkState() {
        if (isFromCourse) {
            playerView.hideBookMark();
        } else {
            BookmarkManager.isBookmarked(this, nugget).onSuccess(new Continuation<Boolean, Object>() {
                @Override
                public Object then(@NonNull Task<Boolean> task) {
                    if (task.getResult()) {
                        playerView.setBookMark(true);
                        isBookmarked = true;
                    } else {
                        playerView.setBookMark(false);
                        isBookmarked = false;
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Turns CONNECTIVITY_ACTION broadcasts into app-level "INTERNET_AVAILABLE" or
     * "INTERNET_UNAVAILABLE" broadcasts and shows a toast when the connection is lost.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        private boolean isConnectivityChange(Intent intent) {
            return ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isConnectivityChange(intent)) {
                // Skip the sticky broadcast delivered right after registering
                if (stickyIntent != null) {
                    stickyIntent = null;
                    return;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing ConnectivityManager or a missing active network both count as offline.
                NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    // connected
                    Intent internetAvailable = new Intent("INTERNET_AVAILABLE");
                    context.sendBroadcast(internetAvailable);
                } else {
                    Intent internetAvailable = new Intent("INTERNET_UNAVAILABLE");
                    context.sendBroadcast(internetAvailable);
                    Toast.makeText(context, ResourceIds3.noInternet, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Detaches any previous listener first, so that reopening the comment dialog does not stack
     * listeners on the comments node.
     */
    private void subscribeComments() {
        detachCommentListener();
        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                // Each added child is resolved to its author, wrapped as a list item and appended
                // unless `contains` already finds it in the list. The adapter is then rebuilt and
                // the list re-sorted, so items the first page already loaded are not shown twice.
                final Comment comment = dataSnapshot.getValue(Comment.class);
                final ArrayList<Comment> commentList = new ArrayList<>();
                commentList.add(comment);
                Helper.getCommentedUsers(getApplicationContext(), commentList).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(@NonNull Task<ArrayList<User>> task) {
                        ArrayList<User> userList = task.getResult();
                        ArrayList<CommentListItem> commentLisItems = Helper.getCommentListItems(commentList, userList);
                        for (CommentListItem listItem : commentLisItems) {
                            if (!comments.contains(listItem)) {
                                comments.add(listItem);
                            }
                        }
                        commentAdapter = new CommentListAdapter(YoutubePlayerV2Activity.this, 0, comments);
                        sortComments();
                        commentListView.setAdapter(commentAdapter);
                        return null;
                    }
                });
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        String organizationId = DataUtils.getOrganization(this);
        // Comments for a nugget live under the organization id, then "comments", then the nugget
        // key.
        commentsRef = Helper.clientOrgRef(this).child(organizationId).child("comments").child(nugget.getKey());
        Query commentsQry;
        String firstDbKey = "";

        // The first item is the newest one, because the list is sorted newest first.
        if (comments.size() > 0) {
            firstDbKey = comments.get(0).getComment().getKey();
        }
        // With an empty list, firstDbKey stays empty and the whole node is watched. Otherwise keys
        // are ordered and start at the newest loaded key with "1" appended, e.g. key "abc" gives
        // startAt("abc1"), which sorts after "abc".
        if (firstDbKey != null && firstDbKey.isEmpty()) {
            commentsQry = commentsRef;
        } else {
            commentsQry = commentsRef.orderByKey().startAt(comments.get(0).getComment().getKey() + 1);
        }
        // keepSynced asks Firebase to keep this location synced locally while the listener is
        // attached.
        commentsQry.keepSynced(true);
        commentsQry.addChildEventListener(childListener);
    }

    /**
     * commentListView is reassigned to the new dialog's list each time, and loadInitialComments
     * clears and refills the shared list before the live listener is attached.
     */
    void showCommentDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(BrIds.commentDialog);
        final EditText commentEditText = dialog.findViewById(ResourceIds.commentEditText);
        ImageView sendButton = dialog.findViewById(ResourceIds.sendButton);
        commentListView = dialog.findViewById(ResourceIds.commentList);
        commentEditText.setTypeface(Typefaces.get(this, Config.FONT_REGULAR));
        loadInitialComments();
        setupRootView(dialog.findViewById(ResourceIds.commentRoot));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = commentEditText.getText().toString();
                // Clicks less than 2000 ms after the last accepted one are ignored without
                // updating the stamp. For example, clicks at 10000 and 11500 send only once, and a
                // click at 12100 passes.
                if (SystemClock.elapsedRealtime() - lastPostTime < 2000) {
                    return;
                }
                lastPostTime = SystemClock.elapsedRealtime();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
                // Input is trimmed before posting, and whitespace-only text counts as empty.
                // Nothing is added to the list here: the list changes only through the child
                // listener or through paging.
                if (!comment.trim().equals("")) {
                    commentEditText.setText("");
                    Helper.postComment(getApplicationContext(), nugget, comment.trim());
                } else {
                    // Empty comment
                    showMessage(ResourceIds3.emptyComment);
                }
            }
        });
        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            // The item count is captured when the scroll state changes, then checked 500 ms later.
            // With 10 items, a last visible position of 9 or more means the end was reached, and
            // another page is loaded unless all are loaded or the list is empty.
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                final int lastItem = commentListView.getCount();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (commentListView.getLastVisiblePosition() >= lastItem - 1) {
                            // We have reached end
                            if (!allCommentsLoaded && !comments.isEmpty())
                                loadMoreComments();
                        }
                    }
                }, 500);
            }
        });
        allCommentsLoaded = false;
        dialog.show();
        pausePlayer();
        // Dismissing tells the player view so it can update its comment UI.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (playerView != null) {
                    playerView.setCommentDialogDismissed();
                }
            }
        });
    }

    private void setupRootView(View root) {
        // The comment dialog's header takes the organization's colour, as on the other detail screens.
        if (root != null) {
            root.setBackgroundColor(Color.parseColor(ColorUtils.getOrgColor(this)));
        }
    }

    /**
     * Sorts newest first: the comparator returns 1 when the left item is older. For createdAt
     * values 100 and 200, the item with 200 comes first, and equal times compare as 0.
     */
    public void sortComments() {
        Collections.sort(comments, new Comparator() {
            public int compare(Object item1, Object item2) {
                return compareByCreatedAt((CommentListItem) item1, (CommentListItem) item2);
            }

            public int compareByCreatedAt(CommentListItem left, CommentListItem right) {
                return left.getComment().getCreatedAt() == right.getComment().getCreatedAt() ? 0 : (left.getComment().getCreatedAt() < right.getComment().getCreatedAt() ? 1 : -1);
            }
        });
    }

    /**
     * A nugget already agreed in the feed keeps its feed agree time. Otherwise the bookmark stores
     * 0 and the agreed flag from this screen. The icon and flag change right away without waiting
     * for the store.
     */
    public void bookmark(ImageView imageView) {
        if (nugget.getFeedAgreedAt() > 0) {
            BookmarkManager.addBookmark(this, nugget, nugget.getFeedAgreedAt(), false);
        } else {
            if (agreed) {
                BookmarkManager.addBookmark(this, nugget, 0, agreed);
            } else {
                BookmarkManager.addBookmark(this, nugget, 0, false);
            }
        }
        imageView.setImageResource(DrawableIds.bookmarkFilled);
        isBookmarked = true;
    }

    /**
     * Removes the stored bookmark and flips the icon and flag immediately.
     */
    public void unbookmark(ImageView imageView) {
        BookmarkManager.removeBookmark(this, nugget);
        imageView.setImageResource(DrawableIds.bookmarkOutline);
        isBookmarked = false;

    }

    /**
     * Fetches the first ten comments with a cursor of 0 and resolves their authors. If no users
     * come back, no page is shown, but the live subscription still starts. A page under ten marks
     * everything as loaded.
     */
    public void loadInitialComments() {
        comments.clear();
        Helper.getComments(this, nugget.getKey(), 10, 0).continueWith(new Continuation<ArrayList<Comment>, Object>() {
            @Override
            public Object then(@NonNull Task<ArrayList<Comment>> task) {
                final ArrayList<Comment> commentList = task.getResult();
                Helper.getCommentedUsers(getApplicationContext(), commentList).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(@NonNull Task<ArrayList<User>> task) {
                        ArrayList<User> userList = task.getResult();
                        if (userList.size() != 0) {
                            ArrayList<CommentListItem> commentLisItems = Helper.getCommentListItems(commentList, task.getResult());
                            if (commentLisItems.size() < 10) {
                                allCommentsLoaded = true;
                            }
                            comments.addAll(Helper.getCommentListItems(commentList, task.getResult()));
                            commentAdapter = new CommentListAdapter(YoutubePlayerV2Activity.this, 0, comments);
                            sortComments();
                            commentListView.setAdapter(commentAdapter);
                        }
                        // Subscribing only after the first page lets subscribeComments start its
                        // query after the newest loaded key.
                        subscribeComments();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * Pages backwards using the createdAt of the oldest loaded comment as the cursor. The scroll
     * check guarantees the list is non-empty, and commentAdapter must already exist from the first
     * page or the listener.
     */
    public void loadMoreComments() {
        Helper.getComments(this, nugget.getKey(), 10, comments.get(comments.size() - 1).getComment().getCreatedAt()).continueWith(new Continuation<ArrayList<Comment>, Object>() {
            @Override
            public Object then(@NonNull Task<ArrayList<Comment>> task) {
                final ArrayList<Comment> commentList = task.getResult();
                // Items with the same createdAt as the cursor comment are dropped, because the
                // page can repeat the comment it started from.
                for (int i = 0; i < commentList.size(); i++) {
                    final long createdAt = commentList.get(i).getCreatedAt();
                    if (createdAt == comments.get(comments.size() - 1).getComment().getCreatedAt()) {
                        commentList.remove(i);
                    }
                }
                Helper.getCommentedUsers(getApplicationContext(), commentList).continueWith(new Continuation<ArrayList<User>, Object>() {
                    @Override
                    public Object then(@NonNull Task<ArrayList<User>> task) {
                        ArrayList<CommentListItem> commentLisItems = Helper.getCommentListItems(commentList, task.getResult());
                        if (commentLisItems.size() < 10) {
                            allCommentsLoaded = true;
                        }
                        comments.addAll(Helper.getCommentListItems(commentList, task.getResult()));
                        sortComments();
                        // The existing adapter is notified instead of replaced, so the list keeps
                        // its scroll position while older comments are appended.
                        commentAdapter.notifyDataSetChanged();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * Picks the enter and exit animation from the playlist's direction of travel, forward or
     * backward; any exception while reading it is ignored and the default transition is kept.
     */
    private void applyPlaylistTransition() {
        try {
            if (PlaylistActivity.instance != null) {
                if (PlaylistActivity.instance.isMovingForward()) {
                    overridePendingTransition(AttrIds.forwardEnter, AttrIds.forwardExit);
                } else if (PlaylistActivity.instance.isMovingBackward()) {
                    overridePendingTransition(AttrIds.backwardEnter, AttrIds.backwardExit);
                }
            }
        } catch (Exception e) {
        }
    }


}
