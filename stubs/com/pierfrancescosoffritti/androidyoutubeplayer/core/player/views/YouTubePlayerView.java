// Stand-in for the android-youtube-player library (com.pierfrancescosoffritti.androidyoutubeplayer:core),
// which no registry here serves. No video is fetched or drawn: the view holds the UI it is given, and its
// player keeps the video id, position and state and reports each state change to the listeners.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements DefaultLifecycleObserver {

    private final List<YouTubePlayerListener> listeners = new ArrayList<>();
    private boolean enableAutomaticInitialization = true;
    private Player player;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAutomaticInitialization(boolean enable) {
        enableAutomaticInitialization = enable;
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    /** Makes the player once and tells every listener, the given one too, that it is ready. */
    public void initialize(YouTubePlayerListener listener, boolean handleNetworkEvents, IFramePlayerOptions options) {
        // enableAutomaticInitialization is never read here. The library throws when initialize is
        // called while that flag is still true, and it calls onReady later from its web view
        // rather than during this call.
        addYouTubePlayerListener(listener);
        if (player == null) {
            player = new Player();
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onReady(player);
            }
        }
    }

    public void setCustomPlayerUi(View view) {
        removeAllViews();
        addView(view);
    }

    public void release() {
        if (player != null) {
            player.pause();
        }
        listeners.clear();
        player = null;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        release();
    }

    private final class Player implements YouTubePlayer {
        private String videoId;

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            this.videoId = videoId;
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onVideoId(this, videoId);
                l.onCurrentSecond(this, startSeconds);
            }
            // The state jumps straight to PLAYING with no BUFFERING step, and no onVideoDuration
            // or onVideoLoadedFraction call is ever made, unlike the library.
            setState(PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void play() {
            if (videoId != null) {
                setState(PlayerConstants.PlayerState.PLAYING);
            }
        }

        @Override
        public void pause() {
            if (videoId != null) {
                setState(PlayerConstants.PlayerState.PAUSED);
            }
        }

        @Override
        public void seekTo(float time) {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onCurrentSecond(this, time);
            }
        }

        private void setState(PlayerConstants.PlayerState state) {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                l.onStateChange(this, state);
            }
        }
    }
}
