/*
 * Plays a nugget's video with ExoPlayer on a detail screen that has its own play, pause and seek
 * controls, like, bookmark, offline-save and comment actions, and playlist or course navigation.
 * onCreate reads the nugget and context flags from the intent extras, binds views, and loads like,
 * bookmark and comment state. preparePlayer then builds a cached progressive media source, either
 * when online or for SCORM content. Once the media source is set, a handler-driven ProgressUpdater
 * loop refreshes the position label and seek bar and decides, once per screen, when the video
 * counts as consumed. It routes that event by whether the screen came from a course, a playlist or
 * elsewhere. Vertical videos hand like, bookmark and count handling to NuggetDetailBase, and the
 * comments dialog pages through comments ten at a time while a database listener adds newer ones.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import adapters.CommentListAdapter;

import bookmarks.BookmarkManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.renrirel.knownuggetssdk.AttrIds;
import com.renrirel.knownuggetssdk.BrIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.customViews.ReadMoreTextView;
import com.renrirel.knownuggetssdk.modelClasses.Comment;
import com.renrirel.knownuggetssdk.modelClasses.CommentListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.VideoItem;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.utils.OfflineDbHelper;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.utils.VideoCacheManager;

import comments.CommentCounter;

import bolts.Continuation;
import bolts.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;


import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.gujun.android.taggroup.TagGroup;

/**
 * Acts as its own click listener, ExoPlayer listener, like-count listener and NuggetDetailBase
 * progress listener; getProgressListener returns this, so the base class reaches
 * onProgressComplete here.
 */
public class VideoNuggetActivity extends NuggetDetailBase implements View.OnClickListener, Player.Listener, NuggetLikeTracker.LikeCountListener, com.renrirel.knownuggetssdk.activities.nuggetDetail.NuggetDetailBase.ProgressListener {

    private ImageView playButton;
    private ImageView pauseButton;
    private LinearLayout controlsLayout;
    private LinearLayout footerLayout, playlistLayout, tagsLayout;
    private RelativeLayout videoContainer, downloadLayout, likeLayout, commentLayout, bookmarkLayout, expandLayout;
    private RelativeLayout actionsLayout;
    private RelativeLayout headerLayout;
    private Button actionButton;
    private ImageView offlineIcon;
    private ImageView likeIcon, bookmarkIcon;
    private ImageView optionsIcon;
    private TextView descriptionText;
    private TextView positionText;
    private TextView durationText;
    private TextView timeAgoText;
    private ReadMoreTextView titleText;
    private TextView authorNameText;
    private ImageView authorImage;
    private LinearLayout detailsPanel;
    private View verticalDivider;
    private TextView likeCountText;
    private TextView viewCountText;
    private TagGroup tagGroup;
    private TextView notesText;
    /**
     * Time of the last accepted like tap, from SystemClock.elapsedRealtime; onLikeClicked ignores
     * taps within 500 ms of it.
     */
    private long lastLikeTime = 0L;
    private long lastPlayTime = 0L;
    private ImageView commentIcon;
    private TextView commentCountText;
    private ListView commentListView;
    private ImageView fullscreenButton;
    private SeekBar seekBar;
    private ProgressBar loadingProgress;
    private PlayerView playerView;

    /**
     * nugget is the item shown. playlistNugget is the parent passed as "pl_nugget"; its key
     * becomes the course id, and it receives playlist consumption events.
     */
    private Nugget nugget, playlistNugget;
    private User author;
    private TextView previousButton, nextButton;
    private TextView playlistNameText;
    /**
     * Tracks the orientation for toggleOrientation; both toggleOrientation and
     * onConfigurationChanged update it.
     */
    private boolean isPortrait = true;
    private RelativeLayout videoFrame;
    private ConstraintLayout verticalLayout;
    private boolean detailsHidden = false;
    /**
     * When true, like, bookmark and count handling go to NuggetDetailBase instead of this screen's
     * own views, and the layout and orientation follow the video's shape.
     */
    private boolean isVerticalVideo = false;

    /**
     * Context flags read from the intent extras in onCreate. isPlaylistItem copies isFromPlaylist
     * in initNuggetActions and decides onBackPressed and which creation time updateTimeAgo shows.
     */
    private boolean isFromFeed, isFromPlaylist, isFromCourse, isPlaylistItem, showMicroNotification, isConsumed;
    private boolean notifyPlaylistConsumed = false;
    /**
     * Cleared when courseType is "completed", which stops the course completion notification in
     * every consumption path.
     */
    private boolean isFirstConsume = true;
    private boolean isSequenced = false;
    private boolean isScorm = false;
    /**
     * Becomes false either from the nugget or for a "training" classification; setProgress then
     * disables the seek bar.
     */
    private boolean canSeek = true;
    private boolean isLiked;
    private boolean isBookmarked;
    private boolean bookmarkFromFeed = false;
    /**
     * Gates showCommentsDialog. It is set on STATE_READY, on a player error and when the offline
     * dialog is confirmed, so comments open even when playback failed.
     */
    private boolean isPlayerReady = false;
    /**
     * Paging flags for the comments list: a page with fewer than 10 items sets allCommentsLoaded,
     * and isLoadingComments blocks overlapping loadMoreComments calls.
     */
    private boolean allCommentsLoaded = false;
    private boolean isLoadingComments = false;
    /**
     * Both are -1 until loadFavouriteAndLikeState runs, then 1 or 0 from the "isFav" and "isLiked"
     * extras.
     */
    private int favouriteState = -1;
    private int likeState = -1;
    /**
     * Number of items in the playlist and this item's index in it, from the "Count" and "Pos"
     * extras; the last item is index playlistSize - 1.
     */
    private int playlistSize;
    private int playlistIndex;
    /**
     * Seconds of playback after which the nugget counts as consumed; onCreate replaces the 30 with
     * the nugget's own value.
     */
    private long consumeTime = 30L;
    private String scormDataKey = "courseScormData";
    private String classificationType;

    /**
     * Loaded comments, kept newest first by sortComments. Index 0 is the newest and the last index
     * the oldest, which the listener query and the paging cursor rely on.
     */
    private ArrayList<CommentListItem> comments = new ArrayList<>();
    CommentListAdapter commentAdapter;
    /**
     * Kept so removeCommentsListener can detach the listener, both before a new one is attached
     * and in onDestroy.
     */
    private DatabaseReference commentsRef;
    private ChildEventListener commentsListener;

    private NuggetLikeTracker classificationManager;

    /**
     * Both hold the activity weakly; together the handler and the runnable form the progress loop,
     * which removeHandlerCallbacks ends.
     */
    private final ActivityHandler uiHandler = new ActivityHandler(this);
    private final ProgressUpdater progressUpdater = new ProgressUpdater(this);

    /**
     * Holds the storage-permission dialog so its OK handler can cancel it.
     */
    AlertDialog dialog;

    private long lastCommentTime = 0L;
    /**
     * Count shown next to the comment icon. It starts from the nugget or the CommentCounter cache
     * and grows by one per posted comment.
     */
    private long commentCount;

    /**
     * File name, source URL and folder used to record the video for offline use; mediaDirectory
     * stays empty unless createMediaDirectory sets it.
     */
    private String mediaFileName = "";
    private String mediaUrl = "";
    private String mediaDirectory = "";

    private OfflineDbHelper offlineDbHelper;

    private String courseType = "";

    private Bundle extras;

    private String videoUrl;
    /**
     * Created in preparePlayer, then released and set to null in onDestroy; callers check for null
     * before using it.
     */
    private SimpleExoPlayer player;

    /**
     * Read from the "autoplay_video" preference; when true, the first STATE_READY starts playback
     * and clears it.
     */
    private boolean autoPlay = false;

    // Stays true until the nugget's consumption has been recorded for this playback.
    private boolean autoAdvance = true;

    /**
     * Holds the activity in a WeakReference so a queued message does not keep a destroyed activity
     * alive. Each message, whatever its code, posts progressUpdater again.
     */
    private static final class ActivityHandler extends Handler {
        private WeakReference activityRef;

        public ActivityHandler(VideoNuggetActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            VideoNuggetActivity activity = (VideoNuggetActivity) this.activityRef.get();
            // Once the activity has been collected, the loop stops, because nothing posts the
            // runnable again.
            if (activity == null) {
                return;
            }
            // The handler is built without a looper argument while the activity is constructed, so
            // the updater runs on that thread's looper.
            post(activity.progressUpdater);
        }
    }

    // Polls the player every 100 ms to update position, seek bar and consumption state.
    private static final class ProgressUpdater implements Runnable {
        private WeakReference activityRef;

        public ProgressUpdater(VideoNuggetActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void run() {
            // Fetches the activity again on each tick; once it is gone, no further tick is
            // scheduled.
            VideoNuggetActivity activity = (VideoNuggetActivity) this.activityRef.get();
            if (activity != null) {
                try {
                    // Skips all work while playback is not requested, so position and consumption
                    // checks run only while playWhenReady is true; the finally block still
                    // schedules the next tick.
                    if (activity.player != null && activity.seekBar != null && activity.player.getPlayWhenReady()) {
                        // Whole seconds played; for example, 45,900 ms gives 45.
                        int currentPosition = (int) activity.player.getCurrentPosition() / 1000;
                        if (activity.autoAdvance) {
                            // First trigger: a video shorter than consumeTime counts as consumed
                            // within its last two seconds. For example, a duration of 20 s with
                            // consumeTime 30 is true from position 18 s on.
                            if (activity.player.getDuration() / 1000L < activity.consumeTime && currentPosition >= activity.player.getDuration() / 1000L - 2L) {
                                activity.completeNuggetNoPdf();
                                // Course items report completion only on a first consumption; the
                                // last argument is true when the nugget has no PDF attachment.
                                if (activity.isFromCourse) {
                                    if (activity.isFirstConsume) {
                                        activity.notifyCompletionEvent(activity.getApplicationContext(), activity.nugget, activity.playlistNugget.getKey(), activity.nugget.getPdfAttachment() == null || activity.nugget.getPdfAttachment().size() <= 0);
                                        activity.enableNextButton();
                                    }
                                } else if (activity.isFromPlaylist) {
                                    // In a playlist only the last item records consumption, and it
                                    // records it for the parent playlist nugget, not for the item.
                                    if (activity.playlistIndex == activity.playlistSize - 1 && activity.playlistNugget != null) {
                                        Helper.recordConsumptionEvent(activity.getApplicationContext(), activity.playlistNugget);
                                        activity.showConsumedToast(activity.playlistNugget);
                                        activity.enableNextButton();
                                    }
                                } else {
                                    // Outside courses and playlists, onVideoComplete handles
                                    // completion with the same no-PDF flag.
                                    activity.onVideoComplete(activity.nugget.getPdfAttachment() == null || activity.nugget.getPdfAttachment().size() <= 0);
                                }
                                // Clearing the flag makes this trigger and the two below fire only
                                // once per screen.
                                activity.autoAdvance = false;
                            }
                            long elapsed = currentPosition;
                            long consumeTime = activity.consumeTime;
                            // Second trigger: the position has reached consumeTime, for example 30
                            // s into a 3 minute video with consumeTime 30. It runs after the first
                            // trigger in the same tick, and the autoAdvance test keeps it from
                            // repeating that trigger's work.
                            if ((elapsed >= consumeTime || consumeTime > activity.player.getDuration() / 1000L && elapsed >= activity.consumeTime) && activity.autoAdvance) {
                                activity.completeNuggetNoPdf();
                                if (activity.isFromCourse) {
                                    if (activity.isFirstConsume) {
                                        activity.notifyCompletionEvent(activity.getApplicationContext(), activity.nugget, activity.playlistNugget.getKey(), activity.nugget.getPdfAttachment() == null || activity.nugget.getPdfAttachment().size() <= 0);
                                        activity.enableNextButton();
                                    }
                                } else if (activity.isFromPlaylist) {
                                    if (activity.playlistIndex == activity.playlistSize - 1 && activity.playlistNugget != null) {
                                        Helper.recordConsumptionEvent(activity.getApplicationContext(), activity.playlistNugget);
                                        activity.showConsumedToast(activity.playlistNugget);
                                        activity.enableNextButton();
                                    }
                                } else {
                                    activity.onVideoComplete(activity.nugget.getPdfAttachment() == null || activity.nugget.getPdfAttachment().size() <= 0);
                                }
                                activity.autoAdvance = false;
                            }
                        }
                        // The label shows minutes within the hour and seconds: 125,000 ms gives
                        // 125 s, minutes 2, seconds 5, shown as "02:05"; a seconds field of zero
                        // shows "00:00".
                        long minutes = activity.player.getCurrentPosition() / 1000L % 3600L / 60L;
                        long seconds = activity.player.getCurrentPosition() / 1000L % 60L;
                        if (seconds > 0L) {
                            activity.positionText.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                        } else {
                            activity.positionText.setText("00:00");
                        }
                        // Seek bar units are milliseconds, matching the maximum that playAndRecord
                        // sets to the duration. A progress set from code reports fromUser as
                        // false, so it does not seek the player.
                        activity.seekBar.setProgress((int) activity.player.getCurrentPosition());
                        activity.showPauseIcon();
                        // Third trigger: the end is reached when position and duration agree in
                        // tenths of a second. For example, a duration of 65,432 ms matches any
                        // position from 65,400 to 65,499 ms. Playback stops there and the play
                        // icon is shown.
                        if ((int) activity.player.getCurrentPosition() / 100 == activity.player.getDuration() / 100L) {
                            activity.showPlayIcon();
                            activity.player.setPlayWhenReady(false);
                            if (activity.autoAdvance) {
                                activity.completeNuggetNoPdf();
                                if (activity.isFromCourse) {
                                    if (activity.isFirstConsume) {
                                        activity.notifyCompletionEvent(activity.getApplicationContext(), activity.nugget, activity.playlistNugget.getKey(), activity.nugget.getPdfAttachment() == null || activity.nugget.getPdfAttachment().size() <= 0);
                                        activity.enableNextButton();
                                    }
                                } else if (activity.isFromPlaylist) {
                                    if (activity.playlistIndex == activity.playlistSize - 1 && activity.playlistNugget != null) {
                                        Helper.recordConsumptionEvent(activity.getApplicationContext(), activity.playlistNugget);
                                        activity.showConsumedToast(activity.playlistNugget);
                                    }
                                } else {
                                    activity.onVideoComplete(activity.nugget.getPdfAttachment() == null || activity.nugget.getPdfAttachment().size() <= 0);
                                }
                                activity.autoAdvance = false;
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    // Player calls can throw IllegalStateException; such a tick is logged and
                    // skipped rather than ending the loop.
                    e.printStackTrace();
                } finally {
                    // Runs whenever the activity exists, so the loop continues every 100 ms
                    // through the handler even after an error or while paused.
                    activity.uiHandler.sendEmptyMessageDelayed(1, 100L);
                }
            }
        }
    }

    /**
     * Vertical videos use the base class like handling. Otherwise the like is toggled locally and
     * the count label is adjusted from its current text instead of waiting for a server count.
     */
    @Override
    public void onLikeClicked() {
            if (isVerticalVideo) {
                super.onLikeClicked();
            return;
        }

            // Taps closer than 500 ms to the last accepted one are dropped, so a double tap cannot
            // like and unlike at once.
            if (SystemClock.elapsedRealtime() - lastLikeTime < 500) {
                return;
            }
            lastLikeTime = SystemClock.elapsedRealtime();

            if (isLiked) {
                isLiked = false;
                NuggetLikeTracker.requestUnlike(this, nugget);
                likeIcon.setImageResource(DrawableIds.ic_like);
                // parseInt needs the label to hold a plain integer, as onLikeCountChanged writes
                // it. Math.max keeps the result at zero or above; for example, "0" gives max(1, 0)
                // - 1 = 0.
                int currentLikes = Integer.parseInt(likeCountText.getText().toString());
                int updatedLikes = Math.max(1, currentLikes);
                likeCountText.setText(Integer.toString(updatedLikes - 1));
            } else {
                isLiked = true;
                NuggetLikeTracker.requestLike(this, nugget);
                likeIcon.setImageResource(DrawableIds.ic_like_filled);
                int currentLikes = Integer.parseInt(likeCountText.getText().toString());
                likeCountText.setText(Integer.toString(currentLikes + 1));
            }
    }

    /**
     * Course items hide bookmarking entirely. Otherwise the bookmark button stays disabled until
     * BookmarkManager answers whether the nugget is bookmarked, so a tap cannot act on the
     * starting isBookmarked value taken from the extras.
     */
    @Override
    public void setBookMark() {
        if (isFromCourse) {
            bookmarkLayout.setVisibility(View.GONE);
        } else {
            if (isVerticalVideo) {
                super.setBookMark();
                return;
            }

            bookmarkLayout.setEnabled(false);
            bookmarkLayout.setOnClickListener(this);
            BookmarkManager.isBookmarked(this, nugget).onSuccess(new Continuation() {
                @Override
                public Object then(Task task) {
                    bookmarkLayout.setEnabled(true);
                    // The task result is a Boolean; the icon and isBookmarked are set together so
                    // toggleBookmark adds or removes correctly.
                    if ((Boolean) task.getResult()) {
                        bookmarkIcon.setImageResource(DrawableIds.ic_bookmark_filled);
                        isBookmarked = true;
                    } else {
                        bookmarkIcon.setImageResource(DrawableIds.ic_bookmark);
                        isBookmarked = false;
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void addBookmark() {
        if (isVerticalVideo) {
            super.addBookmark();
            return;
        }
        if (nugget.getFeedAgreedAt() > 0L) {
            BookmarkManager.addBookmark(this, nugget, nugget.getFeedAgreedAt(), false);
        } else {
            if (bookmarkFromFeed) {
                BookmarkManager.addBookmark(this, nugget, 0L, bookmarkFromFeed);
            } else {
                BookmarkManager.addBookmark(this, nugget, 0L, false);
            }
        }
        bookmarkIcon.setImageResource(DrawableIds.ic_bookmark_filled);
        isBookmarked = true;
    }

    @Override
    public void removeBookmark() {
        if (isVerticalVideo) {
            super.removeBookmark();
            return;
        }
        BookmarkManager.removeBookmark(this, nugget);
        bookmarkIcon.setImageResource(DrawableIds.ic_bookmark);
        isBookmarked = false;
    }

    @Override
    public void onLikeCountChanged(Double count) {
        if (!isVerticalVideo) {
            if (count == 0) {
                likeIcon.setImageResource(DrawableIds.ic_like);
            } else {
                if (isLiked) {
                    likeIcon.setImageResource(DrawableIds.ic_like_filled);
                } else {
                    likeIcon.setImageResource(DrawableIds.ic_like);
                }
            }
            // Errors while formatting or setting the text are ignored, so a bad update does not
            // end the callback.
            try {
                String text = String.valueOf(Math.round(count));
                likeCountText.setText(text);
            } catch (Exception e) {
            }
            return;
        }
        super.onLikeCountChanged(count);
    }

    @Override
    public void onCommentCountChanged(Double count) {
        if (!isVerticalVideo) {
            if (count > 0) {
                commentIcon.setImageResource(DrawableIds.ic_comment_filled);
            } else {
                commentIcon.setImageResource(DrawableIds.ic_comment);
            }

            try {
                String text = String.valueOf(Math.round(count));
                commentCountText.setText(text);
            } catch (Exception e) {
            }
            return;
        }
        super.onCommentCountChanged(count);
    }

    @Override
    public void onCommentClicked() {
        showCommentsDialog();
    }

    @Override
    public void setTextNotes(TextView textView) {
            super.setTextNotes(textView);
    }

    @Override
    public void refreshLikes() {
        if (isVerticalVideo) {
            super.refreshLikes();
            setLikeUnLikeListenerNew();
            return;
        }
        likeLayout.setOnClickListener(this);
        loadLikeState();
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        if (!isLoading) {
            if (player.getPlayWhenReady()) {
                showPauseIcon();
            } else {
                showPlayIcon();
            }
            loadingProgress.setVisibility(View.GONE);
            return;
        }
        showLoading();
    }

    @Override
    public void onProgressComplete() {
        preparePlayer();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        LogHelper.logError("VideoNuggetActivity", error.getMessage());
        isPlayerReady = true;
        disablePlaybackControls();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        if (state == Player.STATE_READY) {
            isPlayerReady = true;
            loadingProgress.setVisibility(View.GONE);
            if (player != null && player.getVideoFormat() != null) {
                Format format = player.getVideoFormat();
                int width = format.width;
                int height = format.height;
                int rotation = format.rotationDegrees;
                // Rotated videos report swapped dimensions.
                if (rotation == 90 || rotation == 270) {
                    width = player.getVideoFormat().height;
                    height = player.getVideoFormat().width;
                }
                // Only vertical videos outside playlists lock the orientation. For example, a
                // 1920x1080 frame rotated 90 degrees becomes 1080 wide by 1920 high and locks
                // portrait.
                if (isVerticalVideo && !isFromPlaylist) {
                    if (width > height) {
                        lockLandscape();
                    } else {
                        lockPortrait();
                    }
                }
            }
            // Starting through playAndRecord also fills the duration label and the seek bar
            // maximum, which it reads from the player.
            if (autoPlay) {
                playAndRecord();
                autoPlay = false;
                return;
            }
            if (player.getPlayWhenReady()) {
                showPauseIcon();
                return;
            }
            showPlayIcon();
            return;
        }
        if (state == Player.STATE_BUFFERING) {
            showLoading();
        }
    }

    @Override
    public void onRepeatModeChanged(int value) {
    }

    private void onPlaceholderClick() {
    }

    private void setMediaSource(MediaSource mediaSource) {
        // Starts the progress loop and attaches the controls before preparing; a null source only
        // shows a load error toast.
        if (mediaSource != null) {
            setProgress();
            player.prepare(mediaSource);
            player.addListener(this);
            return;
        }
        showToast(ResourceIds3.media_load_error);
    }

    /**
     * Wires play and pause taps to onClick, schedules the first progress tick 100 ms out and
     * installs the seek bar listener; seeking stays possible only when canSeek is true.
     */
    public void setProgress() {
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        uiHandler.postDelayed(progressUpdater, 100L);
        if (!canSeek) {
            if (seekBar != null) {
                seekBar.setClickable(false);
                seekBar.setEnabled(false);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek the player; progress is already in milliseconds, so the
                // value goes straight to seekTo.
                if (player != null && fromUser) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Releasing the seek bar rechecks consumption, so a drag past consumeTime counts.
                // With consumeTime 30, a drag to 45 s completes the nugget at once instead of
                // waiting for the next tick.
                if (autoAdvance) {
                    if (player != null) {
                        long position = (int) player.getCurrentPosition() / 1000;
                        long requiredTime = consumeTime;
                        if (position >= requiredTime || requiredTime > player.getDuration() / 1000L && position == consumeTime) {
                            completeNuggetNoPdf();
                            // Course items clear autoAdvance before the first-consume check, so an
                            // already completed course item does not check again. In a playlist
                            // the flag is cleared only for the last item.
                            if (isFromCourse) {
                                autoAdvance = false;
                                if (isFirstConsume) {
                                    notifyCompletionEvent(getApplicationContext(), nugget, playlistNugget.getKey(), nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0);
                                    enableNextButton();
                                    return;
                                }
                            } else if (isFromPlaylist) {
                                if (playlistIndex == playlistSize - 1 && playlistNugget != null) {
                                    Helper.recordConsumptionEvent(getApplicationContext(), playlistNugget);
                                    showConsumedToast(playlistNugget);
                                    enableNextButton();
                                    autoAdvance = false;
                                    return;
                                }
                            } else {
                                onVideoComplete(nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0);
                                autoAdvance = false;
                            }
                        }
                    }
                }
            }
        });
    }

    public void initTimeLabels() {
        // Shows the duration stored with the first video entry before the player knows it; a
        // missing payload or video list is caught and leaves the labels unchanged.
        try {
            durationText.setTypeface(TypefaceProvider.getInstance().getRegular(this));
            positionText.setTypeface(TypefaceProvider.getInstance().getRegular(this));
            durationText.setText(TimeAgo.getDuration(nugget.getPayload().getVideo().get(0).getLength()));
        } catch (Exception e) {
        }
    }

    private void playNext() {
        // Both buttons are disabled and next is dimmed so a second tap cannot navigate twice;
        // PlaylistActivity.instance then moves to index + 1 and this screen finishes.
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        nextButton.setAlpha(0.4F);
        int currentIndex = playlistIndex;
        if (currentIndex <= playlistSize) {
            // Relies on PlaylistActivity.instance being set while a playlist item is shown.
            PlaylistActivity.instance.navigateTo(currentIndex + 1, true, false);
            finish();
        }
    }

    private void enableNextButton() {
    }

    private void playPrevious() {
        // At index 0 there is no previous item, so the screen returns RESULT_OK and closes.
        // Otherwise it moves to index - 1, with the two flags swapped compared with playNext.
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        nextButton.setAlpha(0.4F);
        int currentIndex = playlistIndex;
        if (currentIndex == 0) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        if (currentIndex <= playlistSize) {
            PlaylistActivity.instance.navigateTo(currentIndex - 1, false, true);
            finish();
        }
    }

    private void notifyCompletionEvent(Context context, Nugget completedNugget, String courseKey, boolean withoutPdf) {
    }

    private void onVideoComplete(boolean withoutPdf) {
    }

    private void showConsumedToast(Nugget consumedNugget) {
        // Shows the "consumed" notification only when micro notifications are requested, or for
        // playlists when notifyPlaylistConsumed is set, and only when the nugget was not already
        // consumed and the screen is not finishing. Only the "general" and "training"
        // classification types, in any letter case, show it; other types show nothing.
        if ((showMicroNotification || isFromPlaylist && notifyPlaylistConsumed) && !isConsumed) {
            try {
                if (!isFinishing()) {
                    String type = classificationType;
                    if (type != null && !type.isEmpty()) {
                        if (classificationType.equalsIgnoreCase("general")) {
                            GamificationNotifier.showNotification(this, consumedNugget, "toast", getString(ResourceIds3.nugget_consumed), "consumed",
                                    new GamificationNotifier.OnOkListener() {
                                @Override
                                public void onOkClicked() {
                                }
                            });
                            return;
                        }
                        if (classificationType.equalsIgnoreCase("training")) {
                            GamificationNotifier.showNotification(this, consumedNugget, "toast", getString(ResourceIds3.nugget_consumed), "consumed",
                                    new GamificationNotifier.OnOkListener() {
                                @Override
                                public void onOkClicked() {
                                }
                            });
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Errors while showing the notification are logged and dropped.
                e.printStackTrace();
            }
        }
    }

    private void showConfirmDialog() {
        // preparePlayer shows this when there is no network and the content is not SCORM. It
        // cannot be dismissed without the button. Confirming marks the player ready, greys out the
        // controls, pauses, and closes the screen unless it is a playlist item.
        try {
            if (!isFinishing()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(ResourceIds3.offline_title);
                alertDialog.setMessage(ResourceIds3.offline_message);
                alertDialog.setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        isPlayerReady = true;
                        disablePlaybackControls();
                        pausePlayer();

                        if (!isFromPlaylist) {
                            finish();
                        }

                    }
                });

                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pausePlayer() {
        // Pauses without recording an event or changing icons; the progress loop keeps running but
        // skips its work while paused.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void playAndRecord() {
        // Formats the duration as mm:ss, sets the seek bar range to the duration in milliseconds
        // and starts playback. For example, a 125,000 ms video shows "02:05" with a seek bar
        // maximum of 125000.
        if (player == null) {
            return;
        }
        long minutes = player.getDuration() / 1000L % 3600L / 60L;
        long seconds = player.getDuration() / 1000L % 60L;
        showLoading();
        Helper.recordMediaPlayEvent(getApplicationContext(), nugget.getKey(), (int) seconds * 60);
        String duration = String.format("%02d:%02d", minutes, seconds);
        seekBar.setMax((int) player.getDuration());
        durationText.setText(duration);
        showPauseIcon();
        // Restart from the beginning when playback already reached the end.
        if ((int) player.getCurrentPosition() / 100 == player.getDuration() / 100L) {
            player.seekTo(0L);
        }
        player.setPlayWhenReady(true);
    }

    private void pauseAndRecord() {
        // Unlike pausePlayer, this records a pause event, passing the total duration in whole
        // seconds, for example 125 for 125,000 ms.
        showPlayIcon();
        if (player != null) {
            player.setPlayWhenReady(false);
            Helper.recordMediaPauseEvent(getApplicationContext(), nugget.getKey(), (int) (player.getDuration() / 1000L));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation is handled in place. Portrait restores the playlist bar, resizes the container
        // to 16:10, reapplies the vertical layout and shows the footer; landscape hides the
        // footer. Other orientation values change only the base state.
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

            isPortrait = true;

            if (isFromPlaylist) {
                playlistLayout.setVisibility(View.VISIBLE);
            }

            videoContainer.requestFocus();

            resizeVideoContainer();

            applyVerticalLayout();
            footerLayout.setVisibility(View.VISIBLE);

        }else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

            isPortrait = false;
            applyLandscapeLayout();

        }
    }

    private void disablePlaybackControls() {
        // Shows the play icon at 40% opacity and disables the seek bar; the play button keeps its
        // click listener.
        showPlayIcon();
        if (playButton != null) {
            playButton.setAlpha(0.4F);
        }
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }
    }

    private void createMediaDirectory() {
        // Builds the app's folder under external storage only for a "VID" type extra while storage
        // is mounted; otherwise mediaDirectory stays empty and offline paths become just a
        // separator plus the file name.
        if (isExternalStorageMounted()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            String type = extras.getString("type");
            if (type != null && !type.isEmpty()) {
                if (type.equalsIgnoreCase("VID")) {
                    mediaDirectory = externalStorageDirectory.getAbsolutePath() + "/Android/data/" + getPackageName() + "/Know/Video";
                    new File(mediaDirectory).mkdirs();
                }
            }
        }
    }

    private void updateBookmarkIcon() {
        // Sets the offline icon from whether an image row exists for the nugget key, and only
        // while connected; when offline, the icon keeps its layout default.
        if (NetworkUtils.isNetworkConnected(this)) {
            if (offlineDbHelper.hasImage(nugget.getKey()))
                offlineIcon.setImageResource(DrawableIds.ic_offline_saved);
            else {
                offlineIcon.setImageResource(DrawableIds.ic_offline);
            }
        }
    }

    private void preparePlayer() {

        // Needs videoUrl from loadMediaInfo. Each call builds a new SimpleExoPlayer, binds it to
        // the view, shows the spinner and hides play until the state callbacks swap the icons.
        initTimeLabels();

        player = new SimpleExoPlayer.Builder(this).build();

        playerView.setPlayer(player);

        loadingProgress.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "KnowNuggetsSDK"));

        // SCORM content loads even without a network; otherwise a missing connection leads to the
        // confirm dialog and no media source.
        if (NetworkUtils.isNetworkConnected(this) || isScorm) {

            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));

            // Reads go through a SimpleCache from VideoCacheManager, backed by the default network
            // source; FLAG_IGNORE_CACHE_ON_ERROR makes reads bypass the cache after a cache error.
            CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory().setCache(VideoCacheManager.getSimpleCache(this, "bannerAudio")).setUpstreamDataSourceFactory(dataSourceFactory).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory).createMediaSource(mediaItem);
            setMediaSource(mediaSource);
        } else {
            showConfirmDialog();
        }

    }

    private void loadMediaInfo() {

        // Reads the first video entry. An empty file name is replaced by the key plus an extension
        // from the content type, so "video/webm" gives the key followed by ".webm", and an empty
        // content type gives "mp4". A null file name is kept as null.
        mediaFileName = nugget.getPayload().getVideo().get(0).getFilename();

        if (mediaFileName != null && mediaFileName.equals("")) {
            String contentType = nugget.getPayload().getVideo().get(0).getContentType();
            String extension = "mp4";

            if (!contentType.equals("")) {
                // Takes the part after the first slash, so a content type without a slash throws
                // an index exception.
                extension = contentType.split("/")[1];
            }
            mediaFileName = nugget.getKey() + "." + extension;
        }

        mediaUrl = nugget.getPayload().getVideo().get(0).getUrl();

        // mediaUrl keys the offline database rows and videoUrl feeds the player; both hold the
        // same URL.
        videoUrl = nugget.getPayload().getVideo().get(0).getUrl();

    }

    private void hideOfflineDownload() {
        // The download button disappears when the SDK disallows offline saving; otherwise its
        // visibility stays as laid out.
        if (!KnowNuggetsSDK.getInstance().isSavingOfflineAllowed()) {
            downloadLayout.setVisibility(View.GONE);
        }
    }

    private void removeHandlerCallbacks() {
        // Passing null removes every pending message and runnable, which stops the progress loop.
        if (this.uiHandler != null) {
            this.uiHandler.removeCallbacksAndMessages(null);
        }
    }

    private void releaseClassificationManager() {
        // Detaches the tracker's listeners and drops it, so no count callbacks reach a destroyed
        // screen.
        if (classificationManager != null) {
            classificationManager.removeListeners();
            classificationManager = null;
        }
    }

    private void removeCommentsListener() {
        // Both must be set; before the first comments load there is nothing to remove.
        if (commentsRef != null && commentsListener != null) {
            commentsRef.removeEventListener(commentsListener);
        }
    }

    private void releasePlayer() {

        // Sets the field to null after release, so the progress updater and other callers see no
        // player.
        if (player != null) {
            player.release();
            player = null;
        }

    }

    private void initClassification() {
        // Skips the tracker when the "classificationType" extra is empty or the nugget has no key.
        // Otherwise this activity becomes its listener and listening starts for that type and key.
        // The same type later selects the notification in showConsumedToast.
        classificationType = extras.getString("classificationType", "");
        if (classificationType.isEmpty() || nugget.getKey() == null || nugget.getKey().isEmpty()) {
            return;
        }
        classificationManager = new NuggetLikeTracker();
        classificationManager.setListener(this);
        classificationManager.startListening(this, classificationType, nugget.getKey());
    }

    /** Playback runs through this screen's own controls (play, pause, seek bar), not the view's controller. */
    private void initPlayerView() {
        playerView.setUseController(false);
    }

    /**
     * The playlist position ("Pos" of "Count", as PlaylistActivity passes them) that the previous
     * and next buttons step through, and the click listeners of the views onClick handles.
     */
    private void initNuggetActions() {
        isPlaylistItem = isFromPlaylist;
        // Count has no default, so a missing extra gives 0.
        playlistSize = extras.getInt("Count");
        playlistIndex = extras.getInt("Pos", 0);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The click area is optional in the layout; when the view is missing, it gets no listener.
        View clickArea = findViewById(ResourceIds.video_click_area);
        if (clickArea != null) {
            clickArea.setOnClickListener(this);
        }
    }

    private void initDbHelper() {
        offlineDbHelper = new OfflineDbHelper(this);
    }

    private void loadLikeState() {
        // Asks NuggetLikeTracker whether the nugget is liked and sets isLiked and the icon
        // together, so onLikeClicked toggles from the fetched state.
        NuggetLikeTracker.checkIfLiked(this, nugget).onSuccess(
                new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if ((Boolean) task.getResult()) {
                            isLiked = true;
                            likeIcon.setImageResource(DrawableIds.ic_like_filled);
                        } else {
                            isLiked = false;
                            likeIcon.setImageResource(DrawableIds.ic_like);
                        }
                        return null;
                    }
                }
        );
    }

    private void updateTimeAgo() {
        // Prefers the feed creation time when it is positive, taken from the parent for playlist
        // items and from the nugget otherwise; it falls back to the nugget's own createdAt.
        if (isPlaylistItem) {
            if (playlistNugget != null && playlistNugget.getFeedCreatedAt() > 0) {
                timeAgoText.setText(TimeAgo.getTimeAgo(this, playlistNugget.getFeedCreatedAt()));
            } else {
                timeAgoText.setText(TimeAgo.getTimeAgo(this, nugget.getCreatedAt()));
            }
        } else {
            if (nugget.getFeedCreatedAt() > 0) {
                timeAgoText.setText(TimeAgo.getTimeAgo(this, nugget.getFeedCreatedAt()));
            } else {
                timeAgoText.setText(TimeAgo.getTimeAgo(this, nugget.getCreatedAt()));
            }
        }
    }

    private void loadFavouriteAndLikeState() {
        // Maps the optional "isFav" and "isLiked" extras to 1 or 0, with missing keys giving 0;
        // setBookMark's lookup later replaces isBookmarked.
        if (extras.containsKey("isFav")) {
            boolean isBookmarkedX = extras.getBoolean("isFav");
            if (isBookmarkedX) {
                isBookmarked = true;
                favouriteState = 1;
            } else {
                isBookmarked = false;
                favouriteState = 0;
            }
        } else {
            isBookmarked = false;
            favouriteState = 0;
        }

        if (extras.containsKey("isLiked")) {
            boolean isLikedX = extras.getBoolean("isLiked");
            if (isLikedX) {
                likeState = 1;
            } else {
                likeState = 0;
            }
        } else {
            likeState = 0;
        }
    }

    private void updateTags() {

        // Shows the tag group only for a non-empty tag list; a null or empty list hides the whole
        // tags row.
        if (nugget.getTags() != null && nugget.getTags().size() > 0) {
            tagsLayout.setVisibility(View.VISIBLE);
            tagGroup.setVisibility(View.VISIBLE);
            tagGroup.setTags(nugget.getTags());
        } else {
            tagsLayout.setVisibility(View.GONE);
        }

    }

    private void resizeVideoContainer() {
        // Resources.getSystem gives the whole display's metrics, and the height is 0.625 of its
        // width, a 16:10 box; a 1080 px wide screen gives 675 px.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        double height = 0.625 * width;

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, (int) height);
        videoContainer.setLayoutParams(lp);
    }

    private void showPlayIcon() {
        // Exactly one of play and pause is visible at a time, and each icon switch also hides the
        // spinner.
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);
    }

    private void showPauseIcon() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        // Leaves the icons alone, so the spinner shows over whichever icon is visible.
        loadingProgress.setVisibility(View.VISIBLE);
    }

    private void showNotes(TextView view) {
        notesText.setVisibility(View.VISIBLE);
        setTextNotes(view);
    }

    public void bindNuggetDetails() {
        // Titles collapse after three lines with show more and show less toggles; the author name
        // is set only when present, and the image is always the placeholder.
        authorImage.setImageResource(DrawableIds.ic_author_placeholder);
        titleText.setShowingLine(3);
        titleText.setShowMoreText("Show More");
        titleText.setShowLessText("Show Less");
        titleText.setText(nugget.getName());
        if (nugget.getAuthorName() != null && !nugget.getAuthorName().isEmpty()) {
            authorNameText.setText(nugget.getAuthorName());
        }
        updateTimeAgo();
    }

    public void setupStatusBarNow() {
        // Comments show only when both the SDK and the nugget allow them; otherwise the comment
        // layout is hidden. For example, a stored 4 with a cached 6 shows 6, while a cached 0
        // keeps 4.
        if (KnowNuggetsSDK.getInstance().isCommentingAllowed() && nugget.getPreferences().isAllowComments()) {
            commentCount = Math.round(nugget.getComments());
            CommentCounter countCache = CommentCounter.INSTANCE;
            // A locally cached count takes precedence over the nugget's stored count.
            if (countCache.getCommentCount(nugget) != 0.0) {
                commentCount = Math.round(countCache.getCommentCount(nugget));
            }
            commentCountText.setText(Long.toString(commentCount));
            // The filled icon depends only on the nugget's stored count, not on the cached one.
            if (Math.round(nugget.getComments()) > 0L) {
                commentIcon.setImageResource(DrawableIds.ic_comment_filled);
            }
            return;
        }
        commentLayout.setVisibility(View.GONE);
    }

    private void lockPortrait() {
        // getHostContext returns this activity, so the cast holds here.
        Activity activity = (Activity) getHostContext();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void updatePlaylistName() {
        // For playlists the bar is shown and the name is set, but the name view itself stays
        // hidden.
        if (isFromPlaylist) {
            playlistLayout.setVisibility(View.VISIBLE);
            String name = "";
            name = extras.getString("playlist_name");

            playlistNameText.setText(name);

            playlistNameText.setVisibility(View.GONE);
        } else {
            playlistLayout.setVisibility(View.GONE);
        }

    }

    private void lockLandscape() {
        Activity activity = (Activity) getHostContext();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void applyLandscapeLayout() {
        // The net effect is that the playlist bar is visible only for playlist items, and the
        // footer is hidden.
        playlistLayout.setVisibility(View.GONE);
        if (isFromPlaylist) {
            playlistLayout.setVisibility(View.VISIBLE);
        }

        footerLayout.setVisibility(View.GONE);
    }

    private void applyVerticalLayout() {
        // Only for vertical videos: hides the fullscreen button and the vertical layout, shows the
        // divider, and gives the video frame a full-width, wrap-content size.
        if (!isVerticalVideo) {
            return;
        }

        if (fullscreenButton != null) {
            fullscreenButton.setVisibility(View.GONE);
        }

        if (verticalLayout != null) {
            verticalLayout.setVisibility(View.GONE);
        }

        if (verticalDivider != null) {
            verticalDivider.setVisibility(View.VISIBLE);
        }

        if (videoFrame != null) {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
            );
            // Anchors the frame below the playlist layout (topToBottom).
            params.topToBottom = ResourceIds.playlist_layout;
            // videoFrame is the same view as videoContainer, so these params replace the fixed
            // height set by resizeVideoContainer.
            videoFrame.setLayoutParams(params);
        }
    }

    private void toggleOrientation() {
        // Requests the other orientation based on the isPortrait flag; onConfigurationChanged then
        // applies the layout for it.
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isPortrait = false;
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isPortrait = true;
    }

    private void initCommentsListener() {
        // Called after the first page loads. It replaces any earlier listener and then listens on
        // this organization's comments for the nugget, starting after the newest loaded key so
        // existing comments are not added again.
        removeCommentsListener();

        commentsListener = new ChildEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // Each new child is one comment; its author is looked up before it becomes a list
                // item.
                final Comment comment = dataSnapshot.getValue(Comment.class);

                final ArrayList addedComments = new ArrayList();

                addedComments.add(comment);

                Helper.getCommentedUsers(getApplicationContext(), addedComments).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        ArrayList commentedUsers = (ArrayList) task.getResult();

                        for (Object entry : Helper.getCommentListItems(addedComments, commentedUsers)) {
                            CommentListItem commentListItem = (CommentListItem) entry;

                            // contains relies on CommentListItem equality, so an item already in
                            // the list is skipped.
                            if (!comments.contains(commentListItem)) {
                                comments.add(commentListItem);
                            }

                        }
                        // Each added comment builds and sets a new adapter, and the list is sorted
                        // newest first.
                        commentAdapter = new CommentListAdapter(VideoNuggetActivity.this, 0, comments);
                        sortComments();
                        commentListView.setAdapter(commentAdapter);

                        return null;
                    }
                });

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
        };

        String clientId = DataUtils.getOrganization(this);

        commentsRef = Helper.clientOrgRef(this)
                .child(clientId)
                .child("comments")
                .child(nugget.getKey());

        // comments is sorted newest first, so index 0 holds the newest key; an empty list gives an
        // empty key, and the listener then covers every comment.
        String lastKey = comments.size() > 0 ? comments.get(0).getComment().getKey() : "";

        // Only listen for comments newer than the newest one already loaded.
        Query limitQuery = lastKey != null && lastKey.isEmpty()
                ? commentsRef
                : commentsRef.orderByKey().startAt(comments.get(0).getComment().getKey() + "1");

        // keepSynced keeps this query's data cached locally and in sync.
        limitQuery.keepSynced(true);
        limitQuery.addChildEventListener(commentsListener);
    }

    private void toggleDetailsPanel() {
        // detailsPanel is the controls layout, so hiding it also hides play, pause and the seek
        // bar until the next tap on the video.
        if (!detailsHidden) {
            detailsHidden = true;
            detailsPanel.setVisibility(View.GONE);
        } else {
            detailsHidden = false;
            detailsPanel.setVisibility(View.VISIBLE);
        }

    }

    private void toggleBookmark() {
        // Adds or removes based on isBookmarked, which setBookMark's lookup and both bookmark
        // methods keep current.
        if (!isBookmarked) {
            addBookmark();
            return;
        }
        removeBookmark();
    }

    private void checkStorageAndDownload() {
        // When the permission is not granted, the offline toggle still runs after the user taps OK.
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(ResourceIds3.storage_permission_message);
            builder.setPositiveButton(ResourceIds3.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The dialog was stored in this field before being shown, so the handler can
                    // cancel it.
                    dialog.cancel();
                    toggleOfflineSave();
                }
            });
            (dialog = builder.create()).show();
            return;
        }
        toggleOfflineSave();
    }

    public void toggleOfflineSave() {
        // Adjusts the saved-offline count before flipping the state: when neither a media row nor
        // an image row is recorded it counts up, otherwise it counts down. updateOfflineFiles then
        // adds or removes the rows.
        if (offlineDbHelper != null) {
            if (!offlineDbHelper.hasMedia(mediaUrl) && !offlineDbHelper.hasImage(nugget.getKey())) {
                Helper.incrementSavedOfflineCount(getApplicationContext(), nugget.getKey());
            } else {
                Helper.decrementSavedOfflineCount(getApplicationContext(), nugget.getKey());
            }
        }
        updateOfflineFiles();
    }

    public void updateOfflineFiles() {
        // Toggles based on the media row alone. An existing row removes both the image and media
        // rows and shows the unsaved icon; otherwise both rows point at mediaDirectory plus the
        // file name and the saved icon shows. Nothing is downloaded here.
        if (offlineDbHelper != null) {
            if (mediaUrl != null) {
                if (offlineDbHelper.hasMedia(mediaUrl)) {
                    offlineIcon.setImageResource(DrawableIds.ic_offline);
                    offlineDbHelper.removeImage(nugget.getKey());
                    offlineDbHelper.deleteMedia(mediaUrl);
                    return;
                }
                offlineIcon.setImageResource(DrawableIds.ic_offline_saved);
                String separator = File.separator;
                offlineDbHelper.insertImage(nugget.getKey(), mediaDirectory + separator + mediaFileName);
                offlineDbHelper.insertMedia(mediaUrl, nugget.getKey(), mediaDirectory + separator + mediaFileName);
                return;
            }
            LogHelper.logError("VideoNuggetActivity", "mediaURL is null");
            return;
        }
        LogHelper.logError("VideoNuggetActivity", "dbHelper is null");
    }

    public boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    void showCommentsDialog() {
        // Opens only once isPlayerReady is set, pausing playback first. The dialog is full screen,
        // reloads the first page of comments each time and resets the paging flags.
        if (isPlayerReady) {
            pausePlayer();
            Dialog commentsDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
            commentsDialog.setContentView(BrIds.comments_dialog);
            setupCommentsHeader(commentsDialog.findViewById(ResourceIds.comments_header));
            final EditText commentInput = (EditText) commentsDialog.findViewById(ResourceIds.comment_input);
            ImageView sendButton = (ImageView) commentsDialog.findViewById(ResourceIds.send_comment_button);
            // commentListView is reassigned to the new dialog's list, which the later loading
            // callbacks fill.
            commentListView = (ListView) commentsDialog.findViewById(ResourceIds.comments_list_view);
            commentInput.setTypeface(Typefaces.get(this, Integer.valueOf(Config.FONT_LIGHT)));
            loadComments();
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = commentInput.getText().toString();
                    long now = SystemClock.elapsedRealtime();
                    // Sends closer than 2 s apart are dropped, even when the first one was empty.
                    if (now - lastCommentTime < 2000L) {
                        return;
                    }
                    lastCommentTime = SystemClock.elapsedRealtime();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                    }
                    if (!text.trim().equals("")) {
                        commentInput.setText("");
                        // The count rises before posting and is stored on the nugget and in
                        // CommentCounter, so setupStatusBarNow shows it next time.
                        long updatedCount = commentCount += 1L;
                        if (commentCountText != null) {
                            commentCountText.setText(Long.toString(updatedCount));
                        }
                        nugget.setComments(commentCount);
                        CommentCounter.INSTANCE.saveCommentCount(nugget);
                        // The text is trimmed before posting; text made only of whitespace shows
                        // the empty comment toast instead.
                        Helper.postComment(getApplicationContext(), nugget, text.trim());
                        return;
                    }
                    showToast(ResourceIds3.empty_comment);
                }
            });
            commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The count is captured when the scroll state changes and compared 500 ms
                    // later, after the list has settled.
                    final int count = commentListView.getCount();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Load the next page once the end of the list is visible and a
                            // comment is loaded.
                            if (commentListView.getLastVisiblePosition() >= count - 1) {
                                if (!allCommentsLoaded && !comments.isEmpty()) {
                                    loadMoreComments();
                                }
                            }
                        }
                    }, 500L);
                }
            });
            // Reset before showing, so paging starts fresh with the reloaded first page.
            allCommentsLoaded = false;
            isLoadingComments = false;
            commentsDialog.show();
        }
    }

    public void sortComments() {
        // Sorts newest first by createdAt. Equal times compare as 0, and Collections.sort is
        // stable, so such items keep their order.
        Collections.sort(comments, new Comparator<CommentListItem>() {
            @Override
            public int compare(CommentListItem first, CommentListItem second) {
                if (first.getComment().getCreatedAt() == second.getComment().getCreatedAt()) {
                    return 0;
                }
                if (first.getComment().getCreatedAt() < second.getComment().getCreatedAt()) {
                    return 1;
                }
                return -1;
            }
        });
    }

    public void loadComments() {
        // Clears the list, fetches the 10 newest comments with cursor 0, then their authors. Only
        // after that does initCommentsListener attach, so its start key is the newest loaded one.
        comments.clear();
        Helper.getComments(this, nugget.getKey(), 10, 0L).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                final ArrayList fetchedComments = (ArrayList) task.getResult();
                Helper.getCommentedUsers(getApplicationContext(), fetchedComments).continueWith(new Continuation() {
                    @Override
                    public Object then(Task usersTask) {
                        // An empty author list leaves the list empty; the listener is still
                        // attached and then covers every comment.
                        if (((List) usersTask.getResult()).size() != 0) {
                            ArrayList commentedUsers = (ArrayList) usersTask.getResult();
                            // A short page, for example 7 of 10, means no older comments remain,
                            // so scrolling will not load more.
                            if (Helper.getCommentListItems(fetchedComments, commentedUsers).size() < 10) {
                                allCommentsLoaded = true;
                            }
                            for (Object entry : Helper.getCommentListItems(fetchedComments, commentedUsers)) {
                                comments.add((CommentListItem) entry);
                            }
                            commentAdapter = new CommentListAdapter(VideoNuggetActivity.this, 0, comments);
                            sortComments();
                            commentListView.setAdapter(commentAdapter);
                        }
                        initCommentsListener();
                        return null;
                    }
                });
                return null;
            }
        });
    }

    public void loadMoreComments() {
        // Loads one page at a time. The cursor is the createdAt of the last, oldest item, so the
        // list must not be empty, as the scroll check ensures.
        if (isLoadingComments) {
            return;
        }
        isLoadingComments = true;
        String key = nugget.getKey();
        ArrayList<CommentListItem> loaded = comments;
        Helper.getComments(this, key, 10, loaded.get(loaded.size() - 1).getComment().getCreatedAt())
                .continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                final ArrayList fetchedComments = (ArrayList) task.getResult();
                // Drop the comment that is already the oldest one in the list.
                for (int i = 0; i < fetchedComments.size(); i++) {
                    long createdAt = ((Comment) fetchedComments.get(i)).getCreatedAt();
                    if (createdAt == comments.get(comments.size() - 1).getComment().getCreatedAt()) {
                        fetchedComments.remove(i);
                    }
                }
                Helper.getCommentedUsers(getApplicationContext(), fetchedComments).continueWith(new Continuation() {
                    @Override
                    public Object then(Task usersTask) {
                        ArrayList commentedUsers = (ArrayList) usersTask.getResult();
                        if (Helper.getCommentListItems(fetchedComments, commentedUsers).size() < 10) {
                            allCommentsLoaded = true;
                        }
                        for (Object entry : Helper.getCommentListItems(fetchedComments, commentedUsers)) {
                            comments.add((CommentListItem) entry);
                        }
                        sortComments();
                        // The same list is changed, so notifying the existing adapter is enough
                        // instead of building a new one.
                        commentAdapter.notifyDataSetChanged();
                        isLoadingComments = false;
                        return null;
                    }
                });
                return null;
            }
        });
    }

    private void overridePlaylistTransition() {
        // Picks forward or backward slide animations from PlaylistActivity's direction; without a
        // playlist instance the default transition stays, and errors are ignored.
        try {
            PlaylistActivity playlistInstance = PlaylistActivity.instance;
            if (playlistInstance != null) {
                if (playlistInstance.isMovingForward()) {
                    overridePendingTransition(AttrIds.forward_enter, AttrIds.forward_exit);
                } else if (PlaylistActivity.instance.isMovingBackward()) {
                    overridePendingTransition(AttrIds.backward_enter, AttrIds.backward_exit);
                }
            }
        } catch (Exception e) {
        }
    }

    private void bindViews() {
        // videoContainer, videoFrame and expandLayout are the same view, and detailsPanel is the
        // controls layout. Other click listeners are set later: like in refreshLikes, bookmark in
        // setBookMark, play and pause in setProgress, previous and next in initNuggetActions.
        verticalDivider = findViewById(ResourceIds.vertical_divider);
        tagsLayout = (LinearLayout) findViewById(ResourceIds.tags_layout);
        tagGroup = (TagGroup) findViewById(ResourceIds.tag_group);
        offlineIcon = (ImageView) findViewById(ResourceIds.offline_icon);
        downloadLayout = (RelativeLayout) findViewById(ResourceIds.download_layout);
        loadingProgress = (ProgressBar) findViewById(ResourceIds.loading_progress);
        playButton = (ImageView) findViewById(ResourceIds.play_button);
        pauseButton = (ImageView) findViewById(ResourceIds.pause_button);
        controlsLayout = (LinearLayout) findViewById(ResourceIds.controls_layout);
        playerView = (PlayerView) findViewById(ResourceIds.player_view);
        descriptionText = (TextView) findViewById(ResourceIds.description_text);
        seekBar = (SeekBar) findViewById(ResourceIds.seek_bar);
        durationText = (TextView) findViewById(ResourceIds.duration_text);
        positionText = (TextView) findViewById(ResourceIds.position_text);
        (actionsLayout = (RelativeLayout) findViewById(ResourceIds.actions_layout)).setVisibility(View.GONE);
        bookmarkLayout = (RelativeLayout) findViewById(ResourceIds.bookmark_layout);
        bookmarkIcon = (ImageView) findViewById(ResourceIds.bookmark_icon);
        commentIcon = (ImageView) findViewById(ResourceIds.comment_icon);
        commentLayout = (RelativeLayout) findViewById(ResourceIds.comment_layout);
        notesText = (TextView) findViewById(ResourceIds.notes_text);
        titleText = (ReadMoreTextView) findViewById(ResourceIds.title_text);
        authorNameText = (TextView) findViewById(ResourceIds.author_name_text);
        timeAgoText = (TextView) findViewById(ResourceIds.time_ago_text);
        likeLayout = (RelativeLayout) findViewById(ResourceIds.like_layout);
        likeIcon = (ImageView) findViewById(ResourceIds.like_icon);
        likeCountText = (TextView) findViewById(ResourceIds.like_count_text);
        commentCountText = (TextView) findViewById(ResourceIds.comment_count_text);
        viewCountText = (TextView) findViewById(ResourceIds.view_count_text);
        authorImage = (ImageView) findViewById(ResourceIds.author_image);
        optionsIcon = (ImageView) findViewById(ResourceIds.options_icon);
        headerLayout = (RelativeLayout) findViewById(ResourceIds.header_layout);
        playlistLayout = (LinearLayout) findViewById(ResourceIds.playlist_layout);
        videoContainer = (RelativeLayout) findViewById(ResourceIds.video_container);
        footerLayout = (LinearLayout) findViewById(ResourceIds.footer_layout);
        actionButton = (Button) findViewById(ResourceIds.action_button);
        previousButton = (TextView) findViewById(ResourceIds.previous_button);
        nextButton = (TextView) findViewById(ResourceIds.next_button);
        playlistNameText = (TextView) findViewById(ResourceIds.playlist_name_text);
        fullscreenButton = (ImageView) findViewById(ResourceIds.fullscreen_button);
        verticalLayout = (ConstraintLayout) findViewById(ResourceIds.vertical_layout);
        videoFrame = (RelativeLayout) findViewById(ResourceIds.video_container);
        expandLayout = (RelativeLayout) findViewById(ResourceIds.video_container);
        detailsPanel = (LinearLayout) findViewById(ResourceIds.controls_layout);
        downloadLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        expandLayout.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters here: views are bound before any extras are read, loadMediaInfo sets
        // videoUrl before preparePlayer, and the flags parsed first steer every later step.
        // Without extras the screen keeps its layout but has no nugget or player.
        super.onCreate(savedInstanceState);

        overridePlaylistTransition();
        applyTheme();
        setupWindow(getWindow());
        setContentView(BrIds.activity_video_nugget);
        bindViews();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // isFromPlaylist is still false at this point, so a landscape start hides the playlist bar
        // until onConfigurationChanged runs.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout();
        }

        Intent intent = getIntent();

        extras = intent.getExtras();

        if (extras == null) return;

        autoPlay = PrefsStore.getBooleanPref(this, "Knownuggets", "autoplay_video", false);

        nugget = (Nugget) extras.getSerializable("nugget");

        author = (User) extras.getSerializable("author");

        playlistNugget = (Nugget) extras.getSerializable("pl_nugget");

        isFromFeed = extras.getBoolean("isFromFeed", false);

        isFromPlaylist = extras.getBoolean("is_from_playlist", false);

        isFromCourse = extras.getBoolean("is_from_course", false);

        courseType = extras.getString("courseType", "");

        isSequenced = extras.getBoolean("sequence", false);

        showMicroNotification = extras.getBoolean("shouldShowMicroNot", false);

        isConsumed = extras.getBoolean("isConsumed", false);

        // Counts as SCORM when either the nugget or its parent is SCORM; this lets preparePlayer
        // load without a network.
        isScorm = nugget.isIsScorm()
                || (playlistNugget != null && playlistNugget.isIsScorm());

        consumeTime = nugget.getConsumeTime();

        canSeek = nugget.isCanSeek();

        // A "training" classification disables seeking, whatever the nugget allows.
        if (nugget != null && nugget.getClassificationType() != null) {
            if (nugget.getClassificationType().equalsIgnoreCase("training")) {
                canSeek = false;
            }
        }

        isVerticalVideo = nugget.isIsVerticalVideo();

        // Course items need the parent nugget, whose key becomes the nugget's course id.
        if (isFromCourse) {
            nugget.setCourseId(playlistNugget.getKey());
        }

        if (courseType.equalsIgnoreCase("completed")) {
            isFirstConsume = false;
        }

        if (isFromCourse) {

            // Course items keep the comment button visible but disabled and faded to half opacity.
            if (commentLayout != null) {
                commentLayout.setEnabled(false);
            }
            if (commentIcon != null) {
                commentIcon.setAlpha(0.5f);
            }
            if (commentCountText != null) {
                commentCountText.setAlpha(0.5f);
            }
        }

        if (isScorm) {
            // SCORM content hides every action button and the SCORM view, leaving only the video
            // area and details.
            actionsLayout.setVisibility(View.GONE);

            commentLayout.setVisibility(View.GONE);
            likeLayout.setVisibility(View.GONE);
            bookmarkLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.GONE);

            View scormWv = findViewById(ResourceIds.nug_scorm_view);
            if (scormWv != null) {
                scormWv.setVisibility(View.GONE);
            }
        }

        bindViewsFromActivity();

        initPlayerView();

        refreshLikes();

        initClassification();

        loadLikeState();

        updatePlaylistName();

        loadFavouriteAndLikeState();

        initNuggetActions();

        initDbHelper();

        resizeVideoContainer();

        updateTags();

        showNotes(notesText);

        loadMediaInfo();

        hideOfflineDownload();

        createMediaDirectory();

        updateBookmarkIcon();

        bindNuggetDetails();

        setupStatusBarNow();

        setBookMark();

        setPdfAttachment();

        courseRedirect();

        // Only the nugget's own SCORM flag skips the player; a non-SCORM item under a SCORM parent
        // still plays.
        if (nugget != null) {
            if (!nugget.isIsScorm()) {
                preparePlayer();
            }
        }

        if (isVerticalVideo) {

            // Runs after resizeVideoContainer, so the wrap-content frame replaces the fixed 16:10
            // height.
            applyVerticalLayout();

        }

    }

    @Override
    protected void onPause() {
        // Pauses without recording a pause event; onResume does not restart playback.
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the player, ends the progress loop, and drops the tracker and comments listener
        // so no callback reaches this finished screen.
        super.onDestroy();
        releasePlayer();
        removeHandlerCallbacks();
        releaseClassificationManager();

        removeCommentsListener();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Playlist items also close PlaylistActivity.instance when going back.
        if (isPlaylistItem) {
            PlaylistActivity.instance.finish();
        }
    }

    @Override
    public void onClick(View view) {

        // Routes every click registered on this activity by view id; a tap on the video container
        // toggles the details panel only for vertical videos.
        if (view.getId() == ResourceIds.video_click_area) {
            onPlaceholderClick();
        } else if (view.getId() == ResourceIds.previous_button) {
            playPrevious();
        } else if (view.getId() == ResourceIds.next_button) {
            playNext();
        } else if (view.getId() == ResourceIds.play_button) {
            playAndRecord();
        } else if (view.getId() == ResourceIds.pause_button) {
            pauseAndRecord();
        } else if (view.getId() == ResourceIds.download_layout) {
            checkStorageAndDownload();
        } else if (view.getId() == ResourceIds.comment_layout) {
            showCommentsDialog();
        } else if (view.getId() == ResourceIds.like_layout) {
            onLikeClicked();
        } else if (view.getId() == ResourceIds.bookmark_layout) {
            toggleBookmark();
        } else if (view.getId() == ResourceIds.fullscreen_button) {
            toggleOrientation();
        } else if (view.getId() == ResourceIds.video_container && isVerticalVideo) {
            toggleDetailsPanel();
        }
    }

    @Override
    protected Context getHostContext() {
        return this;
    }

    @Override
    protected NuggetDetailBase.ProgressListener getProgressListener() {
        return this;
    }

    @Override
    protected Nugget getNugget() {
        return nugget;
    }

    @Override
    protected Nugget getParentNugget() {
        return playlistNugget;
    }
}
