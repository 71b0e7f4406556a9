/*
 * Plays a nugget's YouTube video in a custom player view and surrounds it with bookmark, like,
 * notes and comment actions. onCreate reads the nugget, author and optional playlist position from
 * the intent extras, picks a layout, then binds and initializes the player, which reports user
 * actions back through a listener. Comments appear in a dialog built on one shared list,
 * commentItems, kept sorted newest first: a first page of 10 is fetched, a Firebase child listener
 * then adds newer comments, and scrolling to the bottom fetches older pages. The notes and
 * comments dialogs pause the video and resume it when dismissed. Rotation and back presses switch
 * between a full-screen landscape view and a portrait layout, and a connectivity receiver
 * registered between onResume and onPause rebroadcasts the network state.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import adapters.CommentListAdapter;

import base.BaseActivity;

import bookmarks.BookmarkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.ViewIds;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.YoutubeItem;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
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


public class YoutubePlayerActivity extends BaseActivity {
    private YouTubePlayerView playerView;
    /**
     * nugget and author are required: if either extra is missing, onCreate returns before any
     * layout or player is set up. playlistNugget is only passed on to the player view.
     */
    private Nugget nugget, playlistNugget;
    private User author;
    private TextView nextButton, previousButton, headerText, footerText;
    /**
     * Set when the extras contain "Count". It makes a plain back press finish with RESULT_OK and
     * is also passed to the player view.
     */
    private boolean hasCountExtra = false;
    /**
     * Read from the "Count" and "Pos" extras. The position is zero-based, so the last playlist
     * item has position playlistCount - 1.
     */
    private int playlistCount,playlistPosition;
    private LinearLayout playlistControls;
    private boolean isFromPlaylist;
    private IntentFilter connectivityFilter;
    /**
     * Holds the value returned by registerReceiver in onResume. While it is non-null, the receiver
     * treats the next connectivity broadcast as the redundant first one and skips it.
     */
    private Intent stickyIntent;
    public ConnectivityReceiver connectivityReceiver;
    private DatabaseReference commentsRef;
    private ChildEventListener commentsListener;
    private CommentListAdapter commentAdapter;
    /**
     * Shared by the initial load, the live child listener and paging. Each path adds items and
     * re-sorts the list by createdAt, newest first, so index 0 is the newest comment and the last
     * index the oldest.
     */
    private ArrayList<CommentListItem> commentItems = new ArrayList<>();
    //comments
    public ListView commentList;
    /**
     * Set when a fetched page yields fewer than 10 items, which stops further paging. Reset each
     * time the comments dialog opens.
     */
    boolean noMoreComments = false;
    /**
     * elapsedRealtime of the last add-comment click that was accepted, used for the 2000 ms
     * debounce.
     */
    private long lastClickTime = 0;
    /**
     * True while a loadMoreComments request is in flight, so scroll events can't start an
     * overlapping request. Cleared only after the commented users have been resolved.
     */
    private boolean loadingMoreComments = false;
    /**
     * Mirrors the bookmark icon state. It is set from BookmarkManager in setBookMark and flipped
     * by the bookmark action.
     */
    public Boolean bookmarked = false;
    private FullScreenManager fullScreenManager = new FullScreenManager(this);
    /**
     * Set by onConfigurationChanged: true in landscape, false in portrait. onBackPressed uses it
     * to decide whether back should leave full screen first.
     */
    private boolean isFullScreen = false;

    /**
     * Removes the stored bookmark, then switches the icon and flag to the inactive state.
     */
    public void removeBookmark(ImageView bm) {
        BookmarkManager.removeBookmark(this, nugget);
        bm.setImageResource(DrawableIds.bookmarkInactive);
        bookmarked = false;
    }

    /**
     * Forwards the player view's full-screen toggles to FullScreenManager, which holds this
     * activity from construction.
     */
    private void addFullScreenListener(YouTubePlayer youTubePlayer) {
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

    /**
     * If the activity is resumed, loadVideo starts playback at 0 seconds. Otherwise cueVideo only
     * prepares the video without playing it, so a player that becomes ready while the activity is
     * not in the foreground stays paused.
     */
    private void loadOrCueVideo(final YouTubePlayer youTubePlayer, final String videoId) {
        if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            youTubePlayer.loadVideo(videoId, 0f);
        } else {
            youTubePlayer.cueVideo(videoId, 0f);
        }
    }


    private void bindViews() {
        playerView = findViewById(ViewIds.youtubePlayerView);
    }

    /**
     * Needs bindViews to have run, because every step goes through playerView. Nugget state
     * (notes, like, comments, bookmark) is pushed into the view before initialize. The video id is
     * read only once the player reports ready.
     */
    private void initPlayer() {
        // Registering the view as a lifecycle observer lets it follow the activity's lifecycle
        // events.
        getLifecycle().addObserver(playerView);
        int screenWidth = UIUtils.getScreenWidth(this);
        int screenHeight = UIUtils.getScreenHeight(this);
        int orientation = getResources().getConfiguration().orientation;
        //set width and height of the player here
        playerView.init(this, screenWidth, screenHeight, orientation, getIntent().getExtras());
        // playlistCount, playlistPosition and hasCountExtra must already be read from the extras,
        // which onCreate does before calling this method.
        playerView.setNuggetDetails(this, nugget, playlistNugget, author, playlistCount, playlistPosition, hasCountExtra);
        setNotesState();
        setLikeState();
        setCommentsToPlayer();
        setBookMark();

        playerView.setNuggetActionListener(new KnowDefaultPlayerUIController.NuggetActionListener() {
            @Override
            public void onAgreeClicked() {
                //nothing to handle here
            }

            @Override
            public void onBookmarkClicked(ImageView bookmark) {
                // Toggles on the current flag: an inactive bookmark is added, an active one
                // removed.
                if (!bookmarked) {
                    addBookmark(bookmark);
                } else {
                    removeBookmark(bookmark);
                }
            }

            @Override
            public void onCommentClicked() {
                showCommentsDialog();
            }

            @Override
            public void onFinish() {
                finish();
            }

            @Override
            public void onLikeClicked(ImageView imageView, TextView textView) {
                Helper.likeButtonListener(YoutubePlayerActivity.this, imageView, textView, nugget);
            }

            @Override
            public void onNotesClicked() {
                showNotesDialog();
            }

            @Override
            public void onNuggetConsumed() {
                //nothing to handle here
            }
        });
        playerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer youTubePlayer) {
                youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // Plays only the first YouTube item, so the payload must contain at least
                        // one.
                        String videoId = nugget.getPayload().getYoutubeItems().get(0).getId();
                        loadOrCueVideo(youTubePlayer, videoId);
                    }
                });
                addFullScreenListener(youTubePlayer);
            }
        }, true);
    }

    /**
     * playerView stays null when onCreate returns early for missing extras, hence the null check.
     */
    private void pausePlayer() {
        if (playerView != null && playerView.isPlaying()) {
            playerView.pause();
        }
    }

    private void resumePlayer() {
        if (playerView != null && !playerView.isPlaying()) {
            playerView.play();
        }
    }

    /**
     * Does nothing until attachCommentsListener has set both the reference and the listener.
     */
    private void removeCommentsListener() {
        if (commentsRef != null && commentsListener != null) {
            commentsRef.removeEventListener(commentsListener);
        }
    }

    private void setCommentsToPlayer() {
        playerView.setComments(nugget);
    }

    /**
     * Detaches any earlier listener first, so reopening the comments dialog doesn't stack
     * duplicate listeners. For each added child, the commenting user is fetched and the merged
     * item is added unless an equal one is already in the list. The adapter is then rebuilt over
     * the re-sorted list.
     */
    private void attachCommentsListener() {
        removeCommentsListener();
        commentsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Comment comment = dataSnapshot.getValue(Comment.class);
                ArrayList comments = new ArrayList();
                comments.add(comment);
                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        ArrayList users = (ArrayList) task.getResult();
                        // With one comment and its resolved users, this yields at most the one
                        // item that contains() then checks against the existing list.
                        ArrayList<CommentListItem> cItems = Helper.getCommentListItems(comments, users);
                        for (CommentListItem cItem : cItems) {
                            if (!commentItems.contains(cItem)) {
                                commentItems.add(cItem);
                            }
                        }
                        commentAdapter = new CommentListAdapter(YoutubePlayerActivity.this, 0, commentItems);
                        sortCommentItems();
                        commentList.setAdapter(commentAdapter);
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
        // Comments live under the organization node, then "comments", then the nugget key.
        commentsRef = Helper.clientOrgRef(this).child(org).child("comments").child(nugget.getKey());

        // With no comments loaded the key stays empty, and the whole comments node is listened to.
        String firstCommentKey = "";
        if (commentItems.size() > 0) {
            firstCommentKey = commentItems.get(0).getComment().getKey();
        }

        // only listen for comments newer than the newest one already loaded
        Query query;
        if (firstCommentKey!=null&&firstCommentKey.isEmpty()) {
            query = commentsRef;
        } else {
            // Starts just past the newest loaded key. For a key "abc" the query starts at "abc1",
            // which orders after "abc", so the comment already shown is not delivered again while
            // later keys are.
            query = commentsRef.orderByKey().startAt(commentItems.get(0).getComment().getKey() + "1");
        }

        // Keeps the local cache for this query in sync with the server.
        query.keepSynced(true);
        query.addChildEventListener(commentsListener);
    }


    private void setLikeState() {
        playerView.setLike(nugget);

    }

    private void setNotesState() {
        playerView.setNotes(nugget, this);
    }

    /**
     * Shows the nugget notes full screen. Newlines become <br> because the text is loaded as HTML,
     * and the video is paused while the dialog is open and resumed on dismiss.
     */
    private void showNotesDialog() {
        final Dialog dialog;
        dialog = new Dialog(YoutubePlayerActivity.this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(LayoutIds.notesDialog);

        TextView nuggetName = dialog.findViewById(ViewIds.notesTitle);
        WebView nuggetContent = dialog.findViewById(ViewIds.notesContent);

        nuggetName.setTypeface(Typefaces.get(this, Config.FONT_REGULAR));
        nuggetName.setText(nugget.getName());

        nuggetContent.loadDataWithBaseURL(null, nugget.getNotes().replace("\n", "<br>"), "text/html", "utf-8", null);
        dialog.show();
        pausePlayer();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resumePlayer();
            }
        });
    }

    public void loadInitialComments() {
        // Clearing first means reopening the dialog starts from a fresh first page rather than
        // appending to the previous one.
        commentItems.clear();
        // Asks for 10 comments with a cursor of 0, where loadMoreComments passes the oldest loaded
        // createdAt.
        Helper.getComments(YoutubePlayerActivity.this, nugget.getKey(), 10, 0).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                ArrayList<Comment> comments = (ArrayList<Comment>) task.getResult();

                Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation() {
                    @Override
                    public Object then(Task tasks) {
                        ArrayList<User> users = (ArrayList<User>) tasks.getResult();
                        // If no users come back, nothing is added to the list, but the live
                        // listener is still attached below.
                        if (users.size() != 0) {
                            users = (ArrayList<User>) tasks.getResult();
                            ArrayList<CommentListItem> commentListItems = Helper.getCommentListItems(comments, users);
                            // A page shorter than the requested 10 means the end has been reached.
                            // For example, 7 items set noMoreComments, so scrolling never asks for
                            // more.
                            if (commentListItems.size() < 10) {
                                noMoreComments = true;
                            }
                            commentItems.addAll(Helper.getCommentListItems(comments, users));
                            commentAdapter = new CommentListAdapter(YoutubePlayerActivity.this, 0, commentItems);
                            sortCommentItems();
                            commentList.setAdapter(commentAdapter);
                        }

                        // Attached only after the first page is in the list, so its startAt query
                        // can use the newest loaded key and not replay comments already shown.
                        attachCommentsListener();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * Sorts in descending createdAt order, so an item at 200 comes before one at 100. Ties return
     * 0, and Collections.sort is stable, so tied items keep their insertion order.
     */
    public void sortCommentItems() {
        Collections.sort(commentItems, new Comparator<CommentListItem>() {
            @Override
            public int compare(CommentListItem o1, CommentListItem o2) {
                if (o1.getComment().getCreatedAt() == o2.getComment().getCreatedAt()) {
                    return 0;
                } else if (o1.getComment().getCreatedAt() < o2.getComment().getCreatedAt()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Pages older comments using the oldest loaded createdAt, the last list item, as the cursor.
     * The list must be non-empty, which the scroll check ensures, and the adapter must already
     * exist, because it is only notified here.
     */
    public void loadMoreComments() {
        loadingMoreComments = true;
        Helper.getComments(
                YoutubePlayerActivity.this,
                nugget.getKey(),
                10,
                commentItems.get(commentItems.size() - 1).getComment().getCreatedAt())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        ArrayList<Comment> comments = (ArrayList<Comment>) task.getResult();
                        // Drops any returned comment whose createdAt equals the cursor, so the
                        // boundary comment already at the end of the list is not added twice.
                        for (int i = 0; i < comments.size(); i++) {
                            long cCrtAt = comments.get(i).getCreatedAt();
                            if (cCrtAt == commentItems.get(commentItems.size() - 1).getComment().getCreatedAt()) {
                                comments.remove(i);
                            }
                        }

                        Helper.getCommentedUsers(getApplicationContext(), comments).continueWith(new Continuation() {
                            @Override
                            public Object then(Task usersTask) {
                                ArrayList<User> users = (ArrayList<User>) usersTask.getResult();
                                ArrayList<CommentListItem> commentListItems = Helper.getCommentListItems(comments, users);
                                if (commentListItems.size() < 10) {
                                    noMoreComments = true;
                                }
                                // Existing adapter is notified, not rebuilt, so the list keeps its
                                // scroll position.
                                commentItems.addAll(Helper.getCommentListItems(comments, users));
                                sortCommentItems();
                                commentAdapter.notifyDataSetChanged();
                                // Cleared only at the end of the chain, so the scroll listener
                                // waits for this page to finish before it can request the next.
                                loadingMoreComments = false;
                                return null;
                            }
                        });
                        return null;
                    }
                });
    }

    /**
     * Updates only the icon and the flag.
     */
    public void addBookmark(ImageView bookmark) {
        bookmark.setImageResource(DrawableIds.bookmarkActive);
        bookmarked = true;
    }

    /**
     * Turns system connectivity changes into the app's own "INTERNET_AVAILABLE" and
     * "INTERNET_UNAVAILABLE" broadcasts, and toasts when offline. It is registered in onResume and
     * unregistered in onPause.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        private boolean isConnectivityChange(Intent intent) {
            return ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isConnectivityChange(intent)) {
                //we use sticky intent to give the current network state as soon as onResume method is triggered.
                //sticky intent will always be called first only once while registering to receive broadcast.
                if (stickyIntent != null) {
                    //first call will be automatically ignored as it is redundant
                    stickyIntent = null;
                    return;
                }

                // Without a ConnectivityManager the active network stays null, which counts as
                // disconnected.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = null;
                if (cm != null) {
                    activeNetwork = cm.getActiveNetworkInfo();
                }
                // A network that is still connecting already counts as connected.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if (isConnected) {
                    Intent intenyt = new Intent("INTERNET_AVAILABLE");
                    context.sendBroadcast(intenyt);
                } else {
                    Intent intenyt = new Intent("INTERNET_UNAVAILABLE");
                    context.sendBroadcast(intenyt);
                    Toast.makeText(context, StringIds.noInternetMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * In full screen or landscape, back first returns to portrait rather than leaving. Otherwise
     * it records a media stop event at the current second and leaves, with RESULT_OK when the
     * activity was started with a "Count" extra.
     */
    @Override
    public void onBackPressed() {
        if (isFullScreen || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Player height becomes 40% of the screen height: on a 2000-pixel-tall reading that is
            // 800 pixels, at full screen width.
            int height = 40 * UIUtils.getScreenHeight(this) / 100;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UIUtils.getScreenWidth(this), height);
            playerView.setPlayerParams(layoutParams);
            playerView.showControls(true);

            final Handler handler = new Handler();
            // Portrait is forced only for 3000 ms, after which the sensor again controls
            // orientation, so the user can rotate back into full screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //let the sensor decide the orientation again
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 3000);
        } else {
            if (nugget != null && playerView != null) {
                // Uses the player's current second as the stop position of the media event.
                Helper.recordMediaStopEvent(getApplicationContext(), nugget.getKey(), playerView.getCurSecond());
            }
            if(hasCountExtra){
                setResult(RESULT_OK);
                finish();
            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the playlist controls (playlist launches only) and the player controls.
        // Landscape hides them and marks the player full screen.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (playlistControls != null && isFromPlaylist) {
                    playlistControls.setVisibility(View.VISIBLE);
                }
                isFullScreen = false;
                playerView.showControls(true);
                playerView.setPlayerSize(UIUtils.getScreenWidth(this), UIUtils.getScreenHeight(this), true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (playlistControls != null && isFromPlaylist) {
                    playlistControls.setVisibility(View.GONE);
                }
                isFullScreen = true;
                playerView.showControls(false);
                playerView.setPlayerSize(UIUtils.getScreenWidth(this), UIUtils.getScreenHeight(this), false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing system bar backgrounds is what lets the status bar color set next take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(ColorIds.statusBar));
        applyWindowStyle(getWindow());


        Bundle bundle = getIntent().getExtras();
        connectivityReceiver = new ConnectivityReceiver();
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        if (bundle != null) {
            nugget = (Nugget) bundle.getSerializable("nugget");
            playlistNugget = (Nugget) bundle.getSerializable("pl_nugget");
            author = (User) bundle.getSerializable("author");
            isFromPlaylist = bundle.getBoolean("is_from_playlist", false);

            // Returning here leaves no layout and a null playerView; the null checks in
            // pausePlayer and resumePlayer cover this case.
            if (nugget == null || author == null) return;
            if (isFromPlaylist) {
                setContentView(LayoutIds.playlistPlayer);
                nextButton = findViewById(ViewIds.nextButton);
                previousButton = findViewById(ViewIds.previousButton);
                headerText = findViewById(ViewIds.headerText);
                footerText = findViewById(ViewIds.footerText);
                playlistControls = findViewById(ViewIds.playlistControls);
                bundle.getString("playlist_name");
                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes back only from a position above 0. It closes this screen and has
                        // the playlist screen's static instance navigate to the previous item.
                        if (playlistPosition > 0 && playlistPosition <= playlistCount) {
                            finish();
                            PlaylistActivity.instance.navigateTo(playlistPosition - 1, false, true);
                            PlaylistActivity.instance.onNavigated();
                        }
                    }
                });

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes this screen and asks the playlist screen to navigate to the next
                        // position.
                        if (playlistPosition <= playlistCount) {
                            finish();
                            PlaylistActivity.instance.navigateTo(playlistPosition + 1, true, false);
                            PlaylistActivity.instance.onNavigated();
                        }
                    }
                });

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playlistControls.setVisibility(View.GONE);
                }
            } else {
                setContentView(LayoutIds.youtubePlayer);
            }

            // Chooses which playlist buttons show. With a count of 5, position 0 hides previous,
            // position 4 (count - 1) shows previous, and positions 1 to 3 show both. A count of 1
            // shows only next, with the single-nugget label.
            if (bundle.containsKey("Count")) {
                hasCountExtra = true;
                playlistCount = bundle.getInt("Count");
                playlistPosition = bundle.getInt("Pos", 0);
                if (isFromPlaylist) {
                    if (playlistCount == 1) {
                        playlistControls.setVisibility(View.VISIBLE);
                        previousButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                        nextButton.setText(StringIds.singleNuggetNextLabel);
                    } else if (playlistPosition == 0 && playlistCount > 1) {
                        playlistControls.setVisibility(View.VISIBLE);
                        previousButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                    } else if (playlistPosition == playlistCount - 1) {
                        playlistControls.setVisibility(View.VISIBLE);
                        previousButton.setVisibility(View.VISIBLE);
                    } else {
                        playlistControls.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        previousButton.setVisibility(View.VISIBLE);
                    }

                }
            }

            bindViews();
            initPlayer();

            // Repeated after the count block because that block sets the controls visible even in
            // landscape.
            if (isFromPlaylist) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playlistControls.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Unregisters in step with the registration in onResume, so the receiver is never registered
     * twice.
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
        stickyIntent = registerReceiver(connectivityReceiver, connectivityFilter);
    }

    /**
     * The result arrives asynchronously, and bookmarked keeps its old value until then. The
     * continuation runs only when the lookup succeeds, and it updates both the player icon and the
     * flag.
     */
    public void setBookMark() {
        BookmarkManager.isBookmarked(this, nugget).onSuccess(new Continuation() {
            @Override
            public Object then(Task bookmarkTask) {
                if ((Boolean) bookmarkTask.getResult()) {
                    playerView.setBookMark(true);
                    bookmarked = true;
                } else {
                    playerView.setBookMark(false);
                    bookmarked = false;
                }
                return null;
            }
        });
    }

    /**
     * Builds a full-screen comments dialog and points the commentList field at its list, so the
     * load, listener and paging callbacks fill this dialog's list. It then starts the first-page
     * load and wires posting and paging.
     */
    void showCommentsDialog() {
        final Dialog dialog;
        dialog = new Dialog(YoutubePlayerActivity.this, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(LayoutIds.commentsDialog);
        final EditText commentText = dialog.findViewById(ViewIds.commentInput);
        final ImageView addButton = dialog.findViewById(ViewIds.addCommentButton);
        commentList = dialog.findViewById(ViewIds.commentList);
        commentText.setTypeface(Typefaces.get(this, Config.FONT_REGULAR));

        loadInitialComments();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentText.getText().toString();

                long currentClickTime = SystemClock.elapsedRealtime();
                long elapsedTime = currentClickTime - lastClickTime;
                // Clicks within 2000 ms of the last accepted one are ignored. A click at 10000 ms
                // followed by one at 11500 ms gives 1500, so the second is dropped, and
                // lastClickTime is not updated for it.
                if (elapsedTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
                }
                if (!comment.trim().equals("")) {
                    commentText.setText("");
                    // The posted comment is not added locally. It reaches the list through the
                    // child listener when it appears in the database.
                    Helper.postComment(getApplicationContext(), nugget, comment.trim());
                } else {
                    showMessage(StringIds.emptyCommentMessage);
                }

            }
        });

        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Item count is captured when the scroll state changes. 500 ms later, if the last
                // visible index has reached count - 1 (index 9 of 10 items), another page is
                // requested, unless paging has ended, a page is loading, or the list is empty.
                final int totalCount = commentList.getCount();

                //load more comments with a little handler delay starts if last visible item is reaching last.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((commentList.getLastVisiblePosition() >= totalCount - 1) && !noMoreComments && !loadingMoreComments && !commentItems.isEmpty()) {
                            loadMoreComments();
                        }
                    }
                }, 500);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        noMoreComments = false;
        dialog.show();
        pausePlayer();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Detaching the live listener on dismiss stops new comments being written into the
                // list of a closed dialog.
                removeCommentsListener();
                resumePlayer();
            }
        });


    }

}
