// Stand-in for the SDK's copy of an older YouTube player library (youtubePlayer.player.*, missing
// whole; no registry here serves it), a video player. No video is fetched or drawn: init() makes the
// player and the SDK's controls (KnowDefaultPlayerUIController) inside this view, the nugget calls are
// handed to those controls, and the player keeps the video id it is given and reports its state
// changes (IFrame numbers: 1 playing, 2 paused, 5 cued) to its listeners. Going to landscape size is
// full screen for the fullscreen listeners. Written from the callers (YoutubePlayerActivity,
// YoutubePlayerV2Activity, KnowDefaultPlayerUIController).
package com.renrirel.knownuggetssdk.youtubePlayer.player;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.renrirel.knownuggetssdk.activities.nuggetDetail.YoutubePlayerActivity;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.YoutubePlayerV2Activity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.youtubePlayer.ui.KnowDefaultPlayerUIController;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements DefaultLifecycleObserver {

    private final List<YouTubePlayerFullScreenListener> fullScreenListeners = new ArrayList<>();
    private Player player;
    private KnowDefaultPlayerUIController controller;
    private boolean fullScreen;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the player and the controls; the size and orientation are the screen's at creation. */
    public void init(Context activity, int screenWidth, int screenHeight, int orientation, Bundle extras) {
        player = new Player();
        controller = new KnowDefaultPlayerUIController(this, player, extras);
        player.addListener(controller);
        addFullScreenListener(controller);
        setPlayerSize(screenWidth, screenHeight, orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE);
    }

    /** Hands the player to the listener, then tells the player's listeners it is ready. */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        // Both callbacks run at once, on the calling thread, and handleNetworkEvents is ignored.
        // In the library, onInitSuccess waits until the web player has loaded, and onReady comes
        // from the IFrame player.
        if (player == null) {
            player = new Player();
        }
        initListener.onInitSuccess(player);
        for (YouTubePlayerListener l : new ArrayList<>(player.listeners)) {
            l.onReady();
        }
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return !fullScreenListeners.contains(listener) && fullScreenListeners.add(listener);
    }

    /** Portrait: full width, 40% of the screen height; landscape: the whole screen, full screen. */
    public void setPlayerSize(int width, int height, boolean portrait) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = portrait ? (40 * height) / 100 : height;
        setLayoutParams(params);
        if (fullScreen == portrait) {
            fullScreen = !portrait;
            for (YouTubePlayerFullScreenListener l : new ArrayList<>(fullScreenListeners)) {
                if (fullScreen) {
                    l.onYouTubePlayerEnterFullScreen();
                } else {
                    l.onYouTubePlayerExitFullScreen();
                }
            }
        }
    }

    public void setPlayerParams(LinearLayout.LayoutParams params) {
        setLayoutParams(params);
    }

    public void setNuggetDetails(YoutubePlayerActivity activity, Nugget nugget, Nugget parentNugget, User user,
                                 int nuggetCount, int nuggetIndex, boolean isCourseNugget) {
        controller.setNuggetDetails(activity, nugget, parentNugget, user, nuggetCount, nuggetIndex, isCourseNugget);
    }

    public void setNuggetDetails(YoutubePlayerV2Activity activity, Nugget nugget, Nugget parentNugget, User user,
                                 int nuggetCount, int nuggetIndex, boolean isCourseNugget, boolean hasParentNugget,
                                 boolean consumeNugget, boolean isCourseCompleted, String type,
                                 boolean isConsumedToastEnabled, boolean isToastSuppressed, boolean showConsumedPrompt) {
        controller.setNuggetDetails(activity, nugget, parentNugget, user, nuggetCount, nuggetIndex, isCourseNugget,
                hasParentNugget, consumeNugget, isCourseCompleted, type, isConsumedToastEnabled, isToastSuppressed,
                showConsumedPrompt);
    }

    public void setNuggetActionListener(KnowDefaultPlayerUIController.NuggetActionListener listener) {
        controller.setNuggetActionListener(listener);
    }

    public void setNotes(Nugget nugget, YoutubePlayerActivity activity) {
        controller.setNotes(nugget, activity);
    }

    public void setNotes(Nugget nugget, YoutubePlayerV2Activity activity) {
        controller.setNotes(nugget, activity);
    }

    public void setLike(Nugget nugget) {
        controller.setLike(nugget);
    }

    public void setComments(Nugget nugget) {
        controller.setComments(nugget);
    }

    public void setPdfAttachmene() {
        controller.setPdfAttachment();
    }

    public void hideBookMark() {
        controller.hideBookMark();
    }

    public void setBookMark(boolean bookMark) {
        controller.setBookMark(bookMark);
    }

    public void setLikeActive(Double likeCount) {
        controller.setLikeActive(likeCount);
    }

    public void setLikeInActive() {
        controller.setLikeInActive();
    }

    public void setLikeCount(Double likeCount) {
        controller.setLikeCount(likeCount);
    }

    public void setCommentActive(Double commentCount) {
        controller.setCommentActive(commentCount);
    }

    public void setCommentInActive(Double commentCount) {
        controller.setCommentInActive(commentCount);
    }

    public void setCommentDialogDismissed() {
        controller.setCommentDialogDismissed();
    }

    public void showControls(boolean show) {
        controller.showControls(show);
    }

    public boolean isPlaying() {
        return controller.isPlaying();
    }

    public void play() {
        controller.play();
    }

    public void pause() {
        controller.pause();
    }

    public int getCurSecond() {
        return controller.getCurSecond();
    }

    /** The stand-in's record: the id last loaded or cued, or null. */
    public String getVideoId() {
        return player != null ? player.videoId : null;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Only the listeners are dropped. The library's view releases its web player when its
        // owner is destroyed.
        if (player != null) {
            player.listeners.clear();
        }
    }

    private static final class Player implements YouTubePlayer {
        private final List<YouTubePlayerListener> listeners = new ArrayList<>();
        private String videoId;
        private boolean playing;

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            // Playing is reported at once, with no unstarted or buffering state before it and no
            // duration. The library's player reports each state as the IFrame player passes
            // through it.
            this.videoId = videoId;
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onVideoId(videoId);
                l.onCurrentSecond(startSeconds);
            }
            playing = true;
            setState(1);
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            this.videoId = videoId;
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onVideoId(videoId);
            }
            playing = false;
            setState(5);
        }

        @Override
        public void play() {
            if (videoId != null) {
                playing = true;
                setState(1);
            }
        }

        @Override
        public void pause() {
            if (videoId != null && playing) {
                playing = false;
                setState(2);
            }
        }

        @Override
        public void seekTo(float time) {
            // The current second is reported only here and when a video loads. The library's
            // player reports it over and over while a video plays.
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onCurrentSecond(time);
            }
        }

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return !listeners.contains(listener) && listeners.add(listener);
        }

        private void setState(int state) {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onStateChange(state);
            }
        }
    }
}
