/*
 * Draws its own controls layer on top of a YouTubePlayerView and shows the nugget's name, author,
 * age, notes, like, comment, bookmark and acknowledge controls. The one object acts as player
 * listener, seek-bar listener and click listener. Player callbacks keep the seek bar, time labels
 * and play/pause icon in step with playback. The shared consumptionPending flag makes the
 * "consumed" handling run at most once per instance, whether it is reached by playback time or by
 * a seek. Host code must call a setNuggetDetails overload before playback, because most paths read
 * the nugget, the parent nugget and the course flags stored there. Events go back to the host
 * through the NuggetActionListener set with setNuggetActionListener.
 */
package com.renrirel.knownuggetssdk.youtubePlayer.ui;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.ViewIds;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.NuggetDetailBase;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.YoutubePlayerActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.YoutubePlayerV2Activity;
import com.renrirel.knownuggetssdk.modelClasses.HotwordCollection;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayer;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayerFullScreenListener;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayerListener;
import com.renrirel.knownuggetssdk.youtubePlayer.player.YouTubePlayerView;
import com.renrirel.knownuggetssdk.youtubePlayer.ui.menu.YouTubePlayerMenu;
import com.renrirel.knownuggetssdk.youtubePlayer.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives the base class its host context, nugget and parent nugget through the overridden getters
 * at the end of the class. Its goNext and goPrevious overrides tell the host listener before
 * delegating to the base navigation.
 */
public class KnowDefaultPlayerUIController extends NuggetDetailBase implements PlayerUIController, YouTubePlayerListener, YouTubePlayerFullScreenListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private final YouTubePlayerView playerView;
    private final YouTubePlayer player;
    private RelativeLayout controlsLayout;
    /**
     * Set only in updatePlayerState from the player's reported state. onClick uses it to choose
     * between pause and play, so it tracks the player rather than the last button press.
     */
    private boolean isPlaying = false;
    /**
     * Remembered so that onStateChange does not show the play/pause button again after the host
     * hid it with showPlayPauseButton(false).
     */
    private boolean playPauseVisible = true;
    private SeekBar seekBar;
    private TextView durationText;
    private TextView currentTimeText;
    private ImageView playPauseButton;
    private ProgressBar loadingIndicator;
    private boolean isBuffering = true;
    private TextView nuggetNameText;
    private TextView userNameText;
    private TextView timeAgoText;
    private ScrollView scrollView;
    private TextView commentCountText;
    private TextView likeCountText;
    private RelativeLayout notesLayout;
    private TextView notesTitleText;
    private TextView notesText;
    private ImageView likeIcon5;
    private ImageView commentIcon5;
    private ImageView bookmarkIcon5;
    private RelativeLayout likeLayout5;
    private RelativeLayout commentLayout5;
    private RelativeLayout bookmarkLayout5;
    private RelativeLayout hiddenLayout;
    private Button agreeButton;
    private RelativeLayout pdfLayout2;
    private ImageView pdfIcon2;
    /**
     * Last position reported by onCurrentSecond, in fractional seconds. Click analytics and
     * getCurSecond truncate it to whole seconds.
     */
    private float currentSecond;
    /**
     * Set by onVideoDuration. It picks the short-video consumption rule in onCurrentSecond: under
     * 30 whole seconds, consumption fires two seconds before the end.
     */
    private float videoDuration;
    private NuggetActionListener actionListener;
    private Nugget nugget;
    private Nugget parentNugget;
    /**
     * nuggetIndex and nuggetCount place this nugget within a course. The last nugget is the one
     * where index == count - 1; for example index 3 of count 4.
     */
    private int nuggetIndex;
    private int nuggetCount;
    private boolean isLiked;
    private boolean isCourseNugget;
    private YoutubePlayerV2Activity detailActivity;

    /**
     * Callbacks into the host screen. The like callback is not called from this class, because
     * toggleLike handles likes here. The bookmark, notes, comment, agree, consumed and finish
     * callbacks are each guarded by a null check, so the listener is optional.
     */
    public interface NuggetActionListener {
        void onLikeClicked(ImageView likeIcon, TextView likeCount);

        void onBookmarkClicked(ImageView bookmarkIcon);

        void onAgreeClicked();

        void onNuggetConsumed();

        void onFinish();

        void onNotesClicked();

        void onCommentClicked();
    }

    /**
     * One-shot guard for consumption. It starts true, every consumption path sets it false, and
     * nothing sets it true again. This keeps onCurrentSecond and onStopTrackingTouch from both
     * recording the same nugget.
     */
    private boolean consumptionPending = true;

    /**
     * When true, consumption goes through recordVideoConsumed with the parent's key, and
     * commenting is disabled in setNuggetDetails.
     */
    private boolean hasParentNugget;
    /**
     * True from a comment click until setCommentDialogDismissed. While it is set, onStateChange
     * pauses the player on state -1, so playback does not restart behind the comment UI.
     */
    private boolean commentDialogOpen = false;
    /**
     * Timestamps from SystemClock.elapsedRealtime used to ignore repeated taps. Likes within 500
     * ms and acknowledgements within 1000 ms of the previous accepted tap are dropped.
     */
    private long lastLikeClickTime = 0L;
    private long lastAckClickTime = 0;
    private String nuggetType = "";
    /**
     * Makes recordStart send its start analytics once, even though both setNuggetDetails overloads
     * call it.
     */
    private boolean isStartRecordPending = true;
    /**
     * Taken from the nugget and forced false for classification type "training". When false the
     * seek bar is disabled.
     */
    private boolean canSeek = true;
    private boolean isCourseCompleted = false;
    private boolean showConsumedPrompt;
    private boolean isConsumedToastEnabled;
    /**
     * True while the user's finger is on the seek bar, so onCurrentSecond does not move the thumb
     * under the drag.
     */
    private boolean isSeeking = false;
    private boolean isToastSuppressed;

    /**
     * When false, nuggets with a parent never record consumption, but consumptionPending is still
     * cleared.
     */
    private boolean consumeEnabled = true;
    /**
     * Seek target in seconds, or -1 when none is pending. While it is positive, onCurrentSecond
     * holds the seek bar still until the player reports the same formatted time. Any state change
     * clears it.
     */
    private int pendingSeekSecond = -1;

    /**
     * Inflates the controls layout with the player view as parent, so the controls sit inside that
     * view, then binds all child views before any player callback can touch them.
     */
    public KnowDefaultPlayerUIController(YouTubePlayerView youTubePlayerView,
                                         YouTubePlayer youTubePlayer,
                                         Bundle bundle) {
        playerView = youTubePlayerView;
        player = youTubePlayer;
        bindPlayerViews(View.inflate(youTubePlayerView.getContext(), LayoutIds.player_default_ui, youTubePlayerView), bundle);
    }

    /**
     * Looks up every child view and registers this object as click and seek listener. It only
     * reaches the base class's bindViews when a Wi-Fi or mobile connection exists.
     */
    private void bindPlayerViews(View root, Bundle bundle) {
        controlsLayout = root.findViewById(ViewIds.controls);
        userNameText = root.findViewById(ViewIds.txt_user_name);
        timeAgoText = root.findViewById(ViewIds.txt_time_ago);
        nuggetNameText = root.findViewById(ViewIds.txt_nugget_name);
        notesLayout = root.findViewById(ViewIds.notes_layout);
        // Notes and the hidden layout start gone. setNotes keeps the notes layout gone and only
        // toggles the notes text.
        notesLayout.setVisibility(View.GONE);
        commentLayout5 = root.findViewById(ViewIds.comment_layout5);
        likeLayout5 = root.findViewById(ViewIds.like_layout5);
        bookmarkLayout5 = root.findViewById(ViewIds.bookmark_layout5);
        hiddenLayout = root.findViewById(ViewIds.hidden_layout);
        hiddenLayout.setVisibility(View.GONE);
        likeIcon5 = root.findViewById(ViewIds.like_icon5);
        commentIcon5 = root.findViewById(ViewIds.comment_icon5);
        bookmarkIcon5 = root.findViewById(ViewIds.bookmark_icon5);
        notesTitleText = root.findViewById(ViewIds.notes_title);
        notesText = root.findViewById(ViewIds.notes_text);
        commentCountText = root.findViewById(ViewIds.comment_count);
        likeCountText = root.findViewById(ViewIds.like_count);
        loadingIndicator = root.findViewById(ViewIds.progress_bar);
        playPauseButton = root.findViewById(ViewIds.play_pause_button);
        currentTimeText = root.findViewById(ViewIds.current_time);
        seekBar = root.findViewById(ViewIds.seekBar);
        durationText = root.findViewById(ViewIds.duration_text);
        scrollView = root.findViewById(ViewIds.scroll_view);
        pdfIcon2 = root.findViewById(ViewIds.pdf_icon2);
        pdfLayout2 = root.findViewById(ViewIds.pdf_layout2);
        agreeButton = root.findViewById(ViewIds.agree_button);

        // Registration must happen before playback, because onClick and the seek callbacks are the
        // only way the UI reaches the player.
        notesLayout.setOnClickListener(this);
        commentLayout5.setOnClickListener(this);
        likeLayout5.setOnClickListener(this);
        bookmarkLayout5.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        playPauseButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        // With no Wi-Fi or mobile connection the screen is locked to portrait and the loader is
        // hidden. A dialog is shown whose OK button leaves the screen, and bindViews is skipped.
        if (!NetworkUtils.isOnWifiOrMobile(playerView.getContext())) {
            showOrientationDialog();
            ((Activity) playerView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            loadingIndicator.setVisibility(View.GONE);
        } else {
            bindViews(root, bundle);
        }

    }

    // ================= PLAYER =================

    @Override
    public void setVideoTitle(String title) {
    }

    /**
     * Requires nugget to be set. Exactly one attachment and more than one both give the PDF icon.
     * A null or empty list gives the no-PDF icon and also hides the PDF row.
     */
    @Override
    public void setPdfAttachment() {
        if (nugget.getPdfAttachment() != null && nugget.getPdfAttachment().size() == 1) {
            pdfIcon2.setImageResource(DrawableIds.drawablePdf);
            return;
        }

        if (nugget.getPdfAttachment() != null && nugget.getPdfAttachment().size() > 0) {
            pdfIcon2.setImageResource(DrawableIds.drawablePdf);
        } else {
            pdfIcon2.setImageResource(DrawableIds.drawableNopdfx);
            pdfLayout2.setVisibility(View.GONE);
        }
    }

    @Override
    public void showYouTubeButton(boolean show) {

    }

    @Override
    public void showMenuButton(boolean show) {

    }

    @Override
    public void showUI(boolean show) {

    }

    @Override
    public void showVideoTitle(boolean show) {

    }

    @Override
    public void showSeekBar(boolean show) {

    }

    @Override
    public void showBufferingProgress(boolean show) {
        isBuffering = show;
    }

    /**
     * Stores the choice so later state changes respect it; GONE removes the button from layout
     * rather than just hiding it.
     */
    @Override
    public void showPlayPauseButton(boolean show) {
        playPauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        playPauseVisible = show;
    }

    @Override
    public void showCurrentTime(boolean show) {

    }

    @Override
    public void showDuration(boolean show) {

    }

    @Override
    public void showFullscreenButton(boolean show) {

    }

    @Override
    public void enableLiveVideoUI(boolean show) {

    }

    @Override
    public void setCustomFullScreenButtonClickListener(View.OnClickListener listener) {

    }

    @Override
    public void setCustomMenuButtonClickListener(View.OnClickListener listener) {

    }

    @Override
    public void setMenu(YouTubePlayerMenu menu) {

    }

    /**
     * Runs for user drags and for programmatic setProgress calls from onCurrentSecond and
     * resetSeekBar. The current-time label follows both; for example, progress 75 is passed to
     * Utils.formatTime.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentTimeText.setText(Utils.formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
    }

    /**
     * Runs consumption first, then seeks. The 30-second test uses the player's last reported
     * position, not the seek target. Dragging from second 40 to second 5 still counts, while
     * dragging from 10 to 60 does not until playback reports 30 or more.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (consumptionPending && getCurSecond() >= 30) {
            completeNuggetNoPdf();
            if (hasParentNugget) {
                if (consumeEnabled) {
                    recordVideoConsumed(playerView.getContext(), nugget, parentNugget.getKey(), nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0);
                    if (actionListener != null) {
                        actionListener.onNuggetConsumed();
                    }
                }
            } else if (isCourseNugget) {
                // In a course without a parent, only the last nugget records consumption, and it
                // does so against the parent nugget. Earlier nuggets in the course only clear
                // consumptionPending.
                if (nuggetIndex == nuggetCount - 1) {
                    if (parentNugget != null) {
                        Helper.recordConsumptionEvent(playerView.getContext(), parentNugget);
                        // When the nugget has PDF attachments, the completed prompt is not shown
                        // here, but the consumption event and the listener callback still happen.
                        if (nugget != null && nugget.getPdfAttachment() != null
                                && nugget.getPdfAttachment().size() > 0) {
                            // PDF exists → do NOT show dialog here
                        } else {
                            showConsumedDialog(detailActivity, parentNugget);
                        }
                        if (actionListener != null) {
                            actionListener.onNuggetConsumed();
                        }
                    }
                }
            }
            else {
                // Stand-alone nuggets get a local consumed timestamp in milliseconds before the
                // feed is marked. The PDF check decides whether consumption is final and whether
                // the prompt shows.
                if (nugget != null) {
                    nugget.setFeedConsumedAt(new Date().getTime());
                }
                markFeedConsumed(nugget, nugget != null && (nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0));
                if (nugget == null || nugget.getPdfAttachment() == null
                || nugget.getPdfAttachment().size() <= 0) {
                    showConsumedDialog(detailActivity, nugget);
                }
                if (actionListener != null) {
                    actionListener.onNuggetConsumed();
                }
            }
            // Cleared no matter which branch ran, including a course nugget that is not last, so a
            // later seek or tick cannot repeat the work.
            consumptionPending = false;
        }

        // The pending target is kept only while playing. A paused player reports no new seconds,
        // so waiting for it would freeze the seek bar.
        if (isPlaying) {
            pendingSeekSecond = seekBar.getProgress();
        }
        // The seek always happens, even when the consumption block above ran. The seek-bar
        // progress is in whole seconds because onVideoDuration set the maximum that way.
        player.seekTo(seekBar.getProgress());
        isSeeking = false;
    }

    @Override
    public void onClick(View view) {
        // Play and pause also log media events with the whole-second position. Play is logged only
        // when the position is above 0, so the very first start is not logged as a resume.
        if (view.getId() == ViewIds.play_pause_button) {
            if (isPlaying) {
                pause();
                Helper.recordMediaPauseEvent(playerView.getContext(), nugget.getKey(), (int) currentSecond);
            } else {
                play();
                if ((int) currentSecond > 0) {
                    Helper.recordMediaPlayEvent(playerView.getContext(), nugget.getKey(), (int) currentSecond);
                }
            }
        } else if (view.getId() == ViewIds.notes_button) {
            if (actionListener != null) {
                actionListener.onNotesClicked();
            }
        } else if (view.getId() == ViewIds.comment_layout5) {
            // Setting the flag before pausing matters: onStateChange checks it for the state
            // change the pause triggers.
            commentDialogOpen = true;
            playerView.pause();
            if (actionListener != null) {
                actionListener.onCommentClicked();
            }
        } else if (view.getId() == ViewIds.like_layout5) {
            toggleLike();
        } else if (view.getId() == ViewIds.bookmark_layout5) {
            if (actionListener != null) {
                actionListener.onBookmarkClicked(bookmarkIcon5);
            }
        } else if (view.getId() == ViewIds.agree_button) {
            // Taps within one second of the last accepted one are ignored before any
            // acknowledgement is recorded.
            if (SystemClock.elapsedRealtime() - lastAckClickTime < 1000) return;
            lastAckClickTime = SystemClock.elapsedRealtime();
            // The button is greyed and disabled at once, so a second tap cannot arrive before the
            // records below finish.
            disableAck();
            // A course nugget acknowledges with the parent's key when it has a parent, otherwise
            // it acknowledges the parent nugget itself. A missing parent nugget skips the whole
            // branch.
            if (isCourseNugget) {
                if (parentNugget != null) {
                    if (hasParentNugget) {
                        Helper.recordAcknowledge(playerView.getContext(), nugget, parentNugget.getKey());
                    } else {
                        Helper.recordAcknowledge(playerView.getContext(), parentNugget);
                    }

                    // A course nugget that requires agreement also records consumption against the
                    // parent key and tells the host. This only happens when a listener is set.
                    if (nugget.isShouldAgree() && actionListener != null) {
                        Helper.recordConsumptionEvent(playerView.getContext(), nugget, parentNugget.getKey());
                        actionListener.onAgreeClicked();
                    }

                    disableAck();

                    // The dialog is shown only if the hosting activity is not finishing. Any
                    // exception from the cast or the dialog is swallowed, so the acknowledgement
                    // already recorded stands.
                    try {
                        Activity activity = (Activity) playerView.getContext();
                        if (!activity.isFinishing()) {
                            AlertDialogHelper.showTitleMessageDialog(activity, StringIds.str_acknowledgement, StringIds.ack_recorded, false, false,
                                    new AlertDialogHelper.OkCancelListener() {
                                        @Override
                                        public void onOkClicked() {
                                        }

                                        @Override
                                        public void onCancelClicked() {
                                        }
                                    });
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // For a nugget outside a course, only the nugget itself is acknowledged; no
                // consumption is recorded and the host is not notified.
                if (nugget != null) {
                    Helper.recordAcknowledge(playerView.getContext(), nugget);
                    try {
                        Activity activity = (Activity) playerView.getContext();
                        if (!activity.isFinishing()) {
                            AlertDialogHelper.showTitleMessageDialog(activity, StringIds.str_acknowledgement, StringIds.ack_recorded, false, false,
                                    new AlertDialogHelper.OkCancelListener() {
                                        @Override
                                        public void onOkClicked() {
                                        }

                                        @Override
                                        public void onCancelClicked() {
                                        }
                                    });
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public void onApiChange() {
    }

    /**
     * Called on each position update. While consumptionPending is set, it tries three triggers in
     * order, then updates currentSecond and the seek bar. Each trigger repeats the same branch on
     * parent, course and stand-alone nugget.
     */
    @Override
    public void onCurrentSecond(float second) {
        int sec = (int) second;
        if (consumptionPending) {
            // Exact hit on second 30; 30.4 truncates to 30 and fires here.
            if (sec == 30) {
                completeNuggetNoPdf();
                if (hasParentNugget) {
                    if (consumeEnabled) {
                        recordVideoConsumed(playerView.getContext(), nugget, parentNugget.getKey(), nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0);
                        if (actionListener != null) {
                            actionListener.onNuggetConsumed();
                        }
                    }
                } else if (isCourseNugget) {
                    if (nuggetIndex == nuggetCount - 1) {
                        if (parentNugget != null) {
                            Helper.recordConsumptionEvent(playerView.getContext(), parentNugget);
                            if (nugget != null && nugget.getPdfAttachment() != null
                                    && nugget.getPdfAttachment().size() > 0) {
                                // PDF exists → do NOT show dialog here
                            } else {
                                showConsumedDialog(detailActivity, parentNugget);
                            }
                            if (actionListener != null) {
                                actionListener.onNuggetConsumed();
                            }
                        }
                    }
                }
                else {
                    if (nugget != null) {
                        nugget.setFeedConsumedAt(new Date().getTime());
                    }
                    markFeedConsumed(nugget, nugget != null && (nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0));
                    if (nugget == null || nugget.getPdfAttachment() == null
                    || nugget.getPdfAttachment().size() <= 0) {
                        showConsumedDialog(detailActivity, nugget);
                    }
                    if (actionListener != null) {
                        actionListener.onNuggetConsumed();
                    }
                }
                consumptionPending = false;
            }

            // Catches the case where second 30 was never reported, for example a jump from 29 to
            // 31 or a resume past 30. It rechecks consumptionPending, so it adds nothing after the
            // exact-hit block above.
            if (sec >= 30) {
                if (consumptionPending) {
                    completeNuggetNoPdf();
                    if (hasParentNugget) {
                        if (consumeEnabled) {
                            recordVideoConsumed(playerView.getContext(), nugget, parentNugget.getKey(), nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0);
                            if (actionListener != null) {
                                actionListener.onNuggetConsumed();
                            }
                        }
                    } else if (isCourseNugget) {
                        if (nuggetIndex == nuggetCount - 1) {
                            if (parentNugget != null) {
                                Helper.recordConsumptionEvent(playerView.getContext(), parentNugget);
                                if (nugget != null && nugget.getPdfAttachment() != null
                                        && nugget.getPdfAttachment().size() > 0) {
                                    // PDF exists → do NOT show dialog here
                                } else {
                                    showConsumedDialog(detailActivity, parentNugget);
                                }
                                if (actionListener != null) {
                                    actionListener.onNuggetConsumed();
                                }
                            }
                        }
                    }
                    else {
                        if (nugget != null) {
                            nugget.setFeedConsumedAt(new Date().getTime());
                        }
                        markFeedConsumed(nugget, nugget != null && (nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0));
                        if (nugget == null || nugget.getPdfAttachment() == null
                        || nugget.getPdfAttachment().size() <= 0) {
                            showConsumedDialog(detailActivity, nugget);
                        }
                        if (actionListener != null) {
                            actionListener.onNuggetConsumed();
                        }
                    }
                    consumptionPending = false;
                }
            }

            // Videos under 30 whole seconds can never reach the 30-second triggers, so they count
            // two seconds before the end. A 20.9-second video truncates to 20 and fires at second
            // 18.
            if ((int) videoDuration < 30) {
                if (sec == (int) videoDuration - 2) {
                    completeNuggetNoPdf();
                    if (hasParentNugget) {
                        if (consumeEnabled) {
                            recordVideoConsumed(playerView.getContext(), nugget, parentNugget.getKey(), nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0);
                            if (actionListener != null) {
                                actionListener.onNuggetConsumed();
                            }
                        }
                    } else if (isCourseNugget) {
                        if (nuggetIndex == nuggetCount - 1) {
                            if (parentNugget != null) {
                                Helper.recordConsumptionEvent(playerView.getContext(), parentNugget);
                                if (nugget != null && nugget.getPdfAttachment() != null
                                        && nugget.getPdfAttachment().size() > 0) {
                                    // PDF exists → do NOT show dialog here
                                } else {
                                    showConsumedDialog(detailActivity, parentNugget);
                                }
                                if (actionListener != null) {
                                    actionListener.onNuggetConsumed();
                                }
                            }
                        }
                    }
                    else {
                        if (nugget != null) {
                            nugget.setFeedConsumedAt(new Date().getTime());
                        }
                        markFeedConsumed(nugget, nugget != null && (nugget.getPdfAttachment() == null || nugget.getPdfAttachment().size() <= 0));
                        if (nugget == null || nugget.getPdfAttachment() == null
                                || nugget.getPdfAttachment().size() <= 0) {
                            showConsumedDialog(detailActivity, nugget);
                        }
                        if (actionListener != null) {
                            actionListener.onNuggetConsumed();
                        }
                    }
                    consumptionPending = false;
                }
            }
        }
        // Stored before the seek-bar check, so getCurSecond and click analytics see the true
        // position even while the bar is held after a seek.
        currentSecond = second;
        // During a drag the thumb stays under the finger, and the label keeps following the drag
        // through onProgressChanged.
        if (!isSeeking) {
            // after a seek, wait until the player reports the target position
            if (pendingSeekSecond > 0 && !Utils.formatTime(second).equals(Utils.formatTime(pendingSeekSecond))) {
                return;
            }
            // Once the reported time matches the target, or no seek is pending, the wait ends and
            // the bar follows playback again.
            pendingSeekSecond = -1;
            seekBar.setProgress(sec);
        }
    }

    @Override
    public void onError(int i) {

    }

    @Override
    public void onPlaybackQualityChange(String s) {

    }

    @Override
    public void onPlaybackRateChange(String s) {

    }

    @Override
    public void onReady() {

    }

    /**
     * Both branches apply the same state handling. The only difference is that the comment-open
     * branch also pauses the player on state -1. Because setPlayPauseIcon hides the loader, the
     * state-3 loader display has to come after the icon call.
     */
    @Override
    public void onStateChange(int state) {

        // pendingSeekSecond is dropped on every state change, so a seek that the player never
        // confirms cannot freeze the seek bar for good.
        if (commentDialogOpen) {
            pendingSeekSecond = -1;


            // Updates isPlaying and the icon first; state -1 also empties the seek bar and the
            // time label.
            updatePlayerState(state);

            // For states 1, 2 and 5 the loader is hidden and the button shown if allowed. Only
            // state 1 shows the pause icon, the others show play. The method then returns early.
            if (state == 1 ||
                    state == 2 ||
                    state == 5) {

                loadingIndicator.setVisibility(View.GONE);

                if (playPauseVisible) {
                    playPauseButton.setVisibility(View.VISIBLE);
                }

                setPlayPauseIcon(state != 1);

                return;
            } else {
                // Any other state shows the pause icon at this point; the branches below may then
                // change the loader and button for states 3 and -1.
                setPlayPauseIcon(false);
            }

            // State 3 swaps the button for the loader. INVISIBLE keeps the button's space in the
            // layout, so the controls do not shift.
            if (state == 3 && playPauseVisible) {
                loadingIndicator.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.INVISIBLE);
            }

            // State -1 restores the button, and here pauses the player so playback does not begin
            // while comments are open.
            if (state == -1) {
                loadingIndicator.setVisibility(View.GONE);

                if (playPauseVisible) {
                    playPauseButton.setVisibility(View.VISIBLE);
                }
                playerView.pause();
            }
        }
        else {
            pendingSeekSecond = -1;


            updatePlayerState(state);

            if (state == 1 ||
                    state == 2 ||
                    state == 5) {

                loadingIndicator.setVisibility(View.GONE);

                if (playPauseVisible) {
                    playPauseButton.setVisibility(View.VISIBLE);
                }

                setPlayPauseIcon(state != 1);

                return;
            } else {
                setPlayPauseIcon(false);
            }

            if (state == 3 && playPauseVisible) {
                loadingIndicator.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.INVISIBLE);
            }

            if (state == -1) {
                loadingIndicator.setVisibility(View.GONE);

                if (playPauseVisible) {
                    playPauseButton.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * The seek bar works in whole seconds: 95.7 gives a maximum of 95, while the label is built
     * from the full float value.
     */
    @Override
    public void onVideoDuration(float duration) {
        videoDuration = duration;
        durationText.setText(Utils.formatTime(duration));
        seekBar.setMax((int) duration);
    }

    @Override
    public void onVideoId(String s) {

    }

    @Override
    public void onVideoLoadedFraction(float fraction) {

    }

    @Override
    public void onYouTubePlayerEnterFullScreen() {

    }

    @Override
    public void onYouTubePlayerExitFullScreen() {

    }

    @Override
    public void addView(View view) {

    }

    @Override
    public void removeView(View view) {

    }

    @Override
    public void setCustomAction1(Drawable icon, View.OnClickListener listener) {

    }

    @Override
    public void showCustomAction1(boolean show) {

    }

    @Override
    public void setCustomAction2(Drawable icon, View.OnClickListener listener) {

    }

    @Override
    public void showCustomAction2(boolean show) {

    }

    /**
     * Shows the text only when the activity is not finishing and the text is non-empty. Failures
     * are swallowed, so a tap on the title cannot crash playback.
     */
    private void showMessageDialog(String message) {
        try {
            Activity activity = (Activity) playerView.getContext();
            if (!activity.isFinishing() && message != null && !message.isEmpty()) {
                AlertDialogHelper.showMessageDialog(playerView.getContext(),
                        message);
            }
        } catch (Exception e) {
        }
    }

    // ================= DEFAULT CONTROLLER =================

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * GONE removes the whole controls row from layout, not just from sight.
     */
    public void showControls(boolean show) {
        if (show) {
            controlsLayout.setVisibility(View.VISIBLE);
            return;
        }
        controlsLayout.setVisibility(View.GONE);
    }

    @Override
    public YouTubePlayerMenu getMenu() {
        return null;
    }

    /**
     * Comments are hidden if either the SDK-wide setting or the nugget's own preference disallows
     * them. The count is rounded from a double, so 2.6 shows as 3. Only a rounded count above 0
     * switches to the active icon.
     */
    public void setComments(Nugget nugget) {


        if (!KnowNuggetsSDK.getInstance().isCommentingAllowed()
                || !nugget.getPreferences().isAllowComments()) {
            commentLayout5.setVisibility(View.GONE);
        }

        commentCountText.setText(Long.toString(Math.round(nugget.getComments())));

        if (Math.round(nugget.getComments()) > 0) {
            commentIcon5.setImageResource(DrawableIds.drawableCommentActive);
        }

    }

    /**
     * The icon is always set inactive. The count is still written, and a failure in formatting it
     * leaves the old text.
     */
    public void setCommentInActive(Double l) {
        commentIcon5.setImageResource(DrawableIds.drawableCommentInactive);
        try {
            String lc = String.valueOf(Math.round(l));
            commentCountText.setText(lc);
        } catch (Exception e) {

        }
    }

    public void setLikeInActive() {
        likeIcon5.setImageResource(DrawableIds.drawableLikeInactive);
    }

    public void hideBookMark() {
        if (bookmarkIcon5 != null)
            bookmarkIcon5.setVisibility(View.GONE);
    }

    /**
     * Requires the bookmark icon to exist; unlike hideBookMark it has no null check.
     */
    public void setBookMark(boolean bookMark) {
        if (bookMark)
            bookmarkIcon5.setImageResource(DrawableIds.drawableBookmarkActive);
        else
            bookmarkIcon5.setImageResource(DrawableIds.drawableBookmarkInactive);
    }

    /**
     * The older-activity variant only keeps notes hidden and shows no text.
     */
    public void setNotes(Nugget nugget, YoutubePlayerActivity activity) {
        notesLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the notes text from the nugget's HTML notes, with <del> tags turned into <strike>
     * before Html.fromHtml. Notes with hotwords are rendered once straight away, then rendered
     * again after the hotword values arrive.
     */
    public void setNotes(Nugget nugget, YoutubePlayerV2Activity activity) {
        notesLayout.setVisibility(View.GONE);
        String notes = nugget.getNotes();

        // Empty notes hide the text and return early, so no link handling is attached.
        if (notes.equals("")) {
            notesText.setVisibility(View.GONE);
            return;
        } else {
            notesText.setVisibility(View.VISIBLE);

            String processedNotes = "";

            try {
                processedNotes = nugget.getNotes();
                processedNotes = processedNotes.replace("<del>", "<strike>");
                processedNotes = processedNotes.replace("</del>", "</strike>");

            } catch (Exception e) {
                e.printStackTrace();
            }

            notesText.setText(Html.fromHtml(processedNotes, Html.FROM_HTML_MODE_LEGACY));

            // A blocking progress dialog covers the fetch. Every path through the continuation,
            // including a null collection, dismisses it.
            if (nugget.getHotwords().size() > 0) {

                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(StringIds.msg_loading));
                dialog.show();

                Helper.getHotWords(activity, nugget.getKey()).continueWith(new Continuation() {

                    @Override
                    public Object then(Task task) {

                        // A null result means no substitution; the first rendering stays on
                        // screen.
                        HotwordCollection hC = (HotwordCollection) task.getResult();
                        if (hC == null) {
                            dialog.dismiss();
                            return null;
                        }

                        Map<String, String> map = new HashMap<>();

                        // Maps each hotword key the nugget lists to its value from the fetched
                        // collection. Keys the collection lacks map to null and are skipped below.
                        for (String key : nugget.getHotwords()) {
                            map.put(key, hC.getValueByKey(key));
                        }


                        // replace every {hotword} placeholder with its value
                        Pattern pattern = Pattern.compile("\\{([^\\}]+)\\}");
                        Matcher m = pattern.matcher(nugget.getNotes());

                        String notesMsg = nugget.getNotes();

                        while (m.find()) {

                            // Strips the braces to get the key, so a match of {team} looks up
                            // "team". If that maps to "Sales", every "{team}" in the text becomes
                            // "Sales"; unknown placeholders stay as written.
                            String value = map.get(m.group().replace("{", "")
                                    .replace("}", ""));

                            if (value != null) {
                                notesMsg = notesMsg.replace(m.group(), value);
                            }

                        }

                        notesText.setText(Html.fromHtml(notesMsg, Html.FROM_HTML_MODE_LEGACY));

                        dialog.dismiss();

                        return null;
                    }

                });


            }
        }

        // LinkMovementMethod makes links in the rendered HTML respond to taps.
        if (notesText != null) {
            notesText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Older-activity variant: stores the nugget and course position, sets up the agree button,
     * seeking, title, author and age, then records start analytics once.
     */
    public void setNuggetDetails(YoutubePlayerActivity activity, Nugget nugget, Nugget parentNugget, User user, int nuggetCount, int nuggetIndex, boolean isCourseNugget) {
        this.nugget = nugget;
        this.parentNugget = parentNugget;
        this.nuggetIndex = nuggetIndex;
        this.nuggetCount = nuggetCount;
        this.isCourseNugget = isCourseNugget;

        // Nuggets that need agreement always show the button. It is greyed and disabled when
        // agreement already has a timestamp above 0, or when the nugget's course is completed.
        if (nugget.isShouldAgree()) {
            if (nugget.getFeedAgreedAt() > 0) {
                agreeButton.setVisibility(View.VISIBLE);
                agreeButton.setAlpha(0.3F);
                agreeButton.setEnabled(false);
                agreeButton.setClickable(false);
            } else {
                agreeButton.setVisibility(View.VISIBLE);
            }

            if (nugget.isNuggetInCourseCompleted()) {
                disableAck();
            }
        } else {
            agreeButton.setVisibility(View.GONE);
        }

        // Seeking follows the nugget's flag, except that classification "training" (any case)
        // always disables it.
        canSeek = nugget.isCanSeek();

        if (nugget.getClassificationType() != null)
            if (nugget.getClassificationType().equalsIgnoreCase("training"))
                canSeek = false;

        if (!canSeek) {
            if (seekBar != null) {
                seekBar.setClickable(false);
                seekBar.setEnabled(false);
            }
        }

        nuggetNameText.setText(nugget.getName());
        nuggetNameText.setEllipsize(TextUtils.TruncateAt.END);
        // The author name is first and last name joined by one space.
        userNameText.setText(user.getFirstName() + " " + user.getLastName());

        // The feed creation time is used when above 0, otherwise the nugget's own creation time.
        timeAgoText.setText(TimeAgo.getTimeAgo(activity, nugget.getFeedCreatedAt()));
        if (nugget.getFeedCreatedAt() > 0) {
            timeAgoText.setText(TimeAgo.getTimeAgo(activity, nugget.getFeedCreatedAt()));
        } else {
            timeAgoText.setText(TimeAgo.getTimeAgo(activity, nugget.getCreatedAt()));
        }

        recordStart();
    }

    /**
     * Newer-activity variant: stores every flag that the consumption and prompt logic reads, then
     * sets up the UI. The stored flags must be in place before playback reaches any consumption
     * trigger.
     */
    public void setNuggetDetails(YoutubePlayerV2Activity activity, Nugget nugget, Nugget parentNugget, User user, int nuggetCount, int nuggetIndex, boolean isCourseNugget, boolean hasParentNugget
            , boolean consumeNugget, boolean isCourseCompleted, String type, boolean isConsumedToastEnabled, boolean isToastSuppressed, boolean showConsumedPrompt) {
        detailActivity = activity;
        this.nugget = nugget;
        this.parentNugget = parentNugget;
        this.nuggetIndex = nuggetIndex;
        this.nuggetCount = nuggetCount;
        this.isCourseNugget = isCourseNugget;
        this.hasParentNugget = hasParentNugget;
        this.consumeEnabled = consumeNugget;
        this.isCourseCompleted = isCourseCompleted;
        this.nuggetType = type;
        this.isConsumedToastEnabled = isConsumedToastEnabled;
        this.isToastSuppressed = isToastSuppressed;
        this.showConsumedPrompt = showConsumedPrompt;

        // Acknowledgement is disabled only when both the course and this nugget within it are
        // completed.
        if (isCourseCompleted) {
            if (nugget.isNuggetInCourseCompleted()) {
                disableAck();
            }
        }

        nuggetNameText.setText(nugget.getName());
        // Tapping the title, which is ellipsized to one end, shows the full name in a dialog.
        nuggetNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageDialog(nugget.getName());
            }
        });
        nuggetNameText.setEllipsize(TextUtils.TruncateAt.END);
        userNameText.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));

        updateTimeAgo(activity, nugget, parentNugget, isCourseNugget);

        // Nuggets with a parent get a disabled comment row dimmed to half opacity; others get it
        // enabled and clickable again.
        if (hasParentNugget) {
            if (commentLayout5 != null) commentLayout5.setEnabled(false);
            if (commentIcon5 != null) commentIcon5.setAlpha(0.5f);
            if (commentCountText != null) commentCountText.setAlpha(0.5f);
        } else {
            if (commentLayout5 != null) {
                commentLayout5.setEnabled(true);
                commentLayout5.setClickable(true);
            }
        }
        setupNavigation();
        updateAckState();
        recordStart();

        // Seeking is set up last, with the same rule as the older variant: the nugget flag, with
        // "training" always disabling it.
        canSeek = nugget.isCanSeek();

        if (nugget.getClassificationType() != null)
            if (nugget.getClassificationType().equalsIgnoreCase("training"))
                canSeek = false;

        if (!canSeek) {
            if (seekBar != null) {
                seekBar.setClickable(false);
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The flag is cleared before the checks, so even a call with no nugget uses up the single
     * start record. Nuggets already completed within a course send no start analytics.
     */
    private void recordStart() {
        if (isStartRecordPending) {
            isStartRecordPending = false;
            if (getNugget() != null && nugget != null) {
                if (!nugget.isNuggetInCourseCompleted()) {
                    Helper.recordStartAnalytics(getHostContext(), getNugget());
                }
            }
        }
    }

    /**
     * Greyed to 30% opacity but kept visible, so the user sees that acknowledgement is done.
     */
    private void disableAck() {
        if (agreeButton != null) {
            agreeButton.setVisibility(View.VISIBLE);
            agreeButton.setAlpha(0.3F);
            agreeButton.setEnabled(false);
            agreeButton.setClickable(false);
        }
    }

    public void setNuggetActionListener(NuggetActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * The icon comes from isLiked as set by loadLikeState or toggleLike, not from the count passed
     * in. The count is rounded, so 4.5 shows as 5.
     */
    public void setLikeActive(Double likeCount) {
        if (isLiked) {
            likeIcon5.setImageResource(DrawableIds.drawableLikeActive);
        } else {
            likeIcon5.setImageResource(DrawableIds.drawableLikeInactive);
        }
        try {
            String lc = String.valueOf(Math.round(likeCount));
            likeCountText.setText(lc);
        } catch (Exception e) {
        }


    }

    public void setLikeCount(Double count) {
        try {
            String lc = String.valueOf(Math.round(count));
            likeCountText.setText(lc);
        } catch (Exception e) {

        }
    }

    /**
     * The click listener is attached again here in addition to the one set in bindPlayerViews. The icon
     * is then refreshed from the server's like state.
     */
    public void setLike(Nugget nugget) {
        // Re-registering the listener replaces it with the same object, so a tap is still handled
        // once.
        likeLayout5.setOnClickListener(this);
        loadLikeState(nugget);
    }

    public void setCommentActive(Double commentCount) {

        commentIcon5.setImageResource(DrawableIds.drawableCommentActive);
        try {
            String lc = String.valueOf(Math.round(commentCount));
            commentCountText.setText(lc);
        } catch (Exception e) {

        }
    }

    /**
     * Called by the host when the comment UI closes, so later state changes no longer pause on
     * state -1.
     */
    public void setCommentDialogDismissed() {
        commentDialogOpen = false;
    }

    /**
     * Truncates, so 29.9 returns 29; onStopTrackingTouch relies on this for its 30-second test.
     */
    public int getCurSecond() {
        return (int) currentSecond;
    }

    /**
     * Shown when no Wi-Fi or mobile connection exists. OK goes back through the activity;
     * dismissing or cancelling otherwise leaves the screen as it is.
     */
    private void showOrientationDialog() {
        final Activity activity = (Activity) playerView.getContext();
        new AlertDialog.Builder(playerView.getContext())
                .setTitle(StringIds.not_connected_wifi)
                .setMessage(StringIds.screen_rotate_lock_msg)
                .setPositiveButton(StringIds.okay_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onBackPressed();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();

    }

    /**
     * Only state 1 marks playback as running; states 0 and 2 mark it stopped. State -1 resets the
     * seek bar and leaves isPlaying as it was, and other states change nothing.
     */
    private void updatePlayerState(int state) {
        switch (state) {
            case -1:
                resetSeekBar();
                break;

            case 0:
                isPlaying = false;
                break;

            case 1:
                isPlaying = true;
                break;

            case 2:
                isPlaying = false;
                break;

            default:
                // intentionally ignore other states
                break;
        }

        // The icon offers the opposite action: play when stopped, pause when running.
        setPlayPauseIcon(!isPlaying);
    }

    /**
     * Always hides the loader, so callers that want it shown must set it visible after this call.
     */
    private void setPlayPauseIcon(boolean showPlay) {
        loadingIndicator.setVisibility(View.GONE);

        int resId = showPlay
                ? DrawableIds.drawablePlay
                : DrawableIds.drawablePause;

        playPauseButton.setImageResource(resId);
    }

    /**
     * Maximum 0 as well as progress 0, so the bar stays empty until onVideoDuration sets a new
     * maximum.
     */
    private void resetSeekBar() {
        seekBar.setProgress(0);
        seekBar.setMax(0);
        // Posted to the label's queue, so the clearing runs after this call. That is also after
        // the text that onProgressChanged may write during the setProgress(0) above.
        currentTimeText.post(new Runnable() {
            @Override
            public void run() {
                currentTimeText.setText("");
            }
        });
    }

    private void recordVideoConsumed(final Context context, final Nugget nugget, final String parentKey, final boolean consume) {
    }

    /**
     * Shown only when consumed toasts are enabled, or when a course nugget has the prompt turned
     * on, and toasts are not suppressed. Only nugget types "general" and "training" (any case)
     * show the reward; other or empty types show nothing.
     */
    private void showConsumedDialog(YoutubePlayerV2Activity activity, Nugget nugget) {
        // A null activity, for example after the older setNuggetDetails variant, which never sets
        // it, skips the prompt.
        if ((isConsumedToastEnabled || (isCourseNugget && showConsumedPrompt)) && !isToastSuppressed && activity != null) {
            try {
                if (!activity.isFinishing()) {
                    if (nuggetType != null && !nuggetType.isEmpty()) {
                        if (nuggetType.equalsIgnoreCase("general")) {
                            GamificationNotifier.showGamificationReward(activity, nugget, "toast", activity.getString(StringIds.nugget_completed), "consumed", new GamificationNotifier.OkCallback() {
                                @Override
                                public void onOkClicked() {
                                }
                            });
                        } else if (nuggetType.equalsIgnoreCase("training")) {
                            GamificationNotifier.showGamificationReward(activity, nugget, "toast", activity.getString(StringIds.nugget_completed), "consumed", new GamificationNotifier.OkCallback() {
                                @Override
                                public void onOkClicked() {
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Course nuggets take the parent's feed time when the parent exists and that time is above 0.
     * Otherwise they fall back to the nugget's own creation time. Stand-alone nuggets prefer their
     * own feed time.
     */
    private void updateTimeAgo(YoutubePlayerV2Activity activity, Nugget nugget, Nugget parentNugget, boolean isCourseNugget) {
        if (isCourseNugget) {
            if (parentNugget != null && parentNugget.getFeedCreatedAt() > 0) {
                timeAgoText.setText(TimeAgo.getTimeAgo(activity, parentNugget.getFeedCreatedAt()));
            } else {
                timeAgoText.setText(TimeAgo.getTimeAgo(activity, nugget.getCreatedAt()));
            }
        } else {
            if (nugget.getFeedCreatedAt() > 0) {
                timeAgoText.setText(TimeAgo.getTimeAgo(activity, nugget.getFeedCreatedAt()));
            } else {
                timeAgoText.setText(TimeAgo.getTimeAgo(activity, nugget.getCreatedAt()));
            }
        }
    }

    private void markFeedConsumed(Nugget nugget, boolean shouldConsume) {
    }

    /**
     * Asks the like tracker whether this nugget is liked, then sets isLiked and the icon from the
     * Boolean result. toggleLike flips from this state.
     */
    private void loadLikeState(Nugget nugget) {
        NuggetLikeTracker.checkIfLiked(playerView.getContext(), nugget).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if ((Boolean) task.getResult()) {
                    isLiked = true;
                    likeIcon5.setImageResource(DrawableIds.drawableLikeActive);
                } else {
                    isLiked = false;
                    likeIcon5.setImageResource(DrawableIds.drawableLikeInactive);
                }
                return null;
            }
        });
    }

    /**
     * Flips the like state at once, sends a like or unlike request, and adjusts the count shown on
     * screen without waiting for the server. The displayed text must be an integer, as written by
     * the like count setters.
     */
    private void toggleLike() {

        // Taps within 500 ms of the last accepted one are ignored, so a double tap does not like
        // and unlike in one go.
        if (SystemClock.elapsedRealtime() - lastLikeClickTime < 500) {
            return;
        }
        lastLikeClickTime = SystemClock.elapsedRealtime();

        if (isLiked) {
            isLiked = false;
            NuggetLikeTracker.requestUnlike(playerView.getContext(), nugget);
            likeIcon5.setImageResource(DrawableIds.drawableLikeInactive);
            // The count is raised to at least 1 before subtracting, so it never drops below 0: "0"
            // stays "0", "3" becomes "2".
            int count = Math.max(1, Integer.parseInt(likeCountText.getText().toString()));
            likeCountText.setText(Integer.toString(count - 1));
        } else {
            isLiked = true;
            NuggetLikeTracker.requestLike(playerView.getContext(), nugget);
            likeIcon5.setImageResource(DrawableIds.drawableLikeActive);
            // Adds one to the shown count: "3" becomes "4".
            int count = Integer.parseInt(likeCountText.getText().toString());
            likeCountText.setText(Integer.toString(count + 1));
        }

    }

    /**
     * Hands the base class the player view's context, which the casts elsewhere in this class
     * require to be an Activity.
     */
    @Override
    protected Context getHostContext() {
        return playerView.getContext();
    }

    @Override
    protected Nugget getNugget() {
        return nugget;
    }

    @Override
    protected Nugget getParentNugget() {
        return parentNugget;
    }

    @Override
    protected NuggetDetailBase.ProgressListener getProgressListener() {
        return null;
    }

    /**
     * The host is told to finish before the base class moves to the next nugget; goPrevious does
     * the same before moving back.
     */
    @Override
    protected void goNext() {
        if (actionListener != null) {
            actionListener.onFinish();
        }
        super.goNext();
    }

    @Override
    protected void goPrevious() {
        if (actionListener != null) {
            actionListener.onFinish();
        }
        super.goPrevious();
    }
}
