/*
 * Shows a thumbnail for a video and, when tapped, plays a progressive media URL in an ExoPlayer
 * with its own play/pause buttons, seek bar, duration and position labels, plus a fullscreen
 * hand-off to VideoPlayerActivity. The caller supplies the URL, duration, start position and
 * listeners through setVideoData; startPlayback then calls loadVideo, which builds a fresh player.
 * The first STATE_READY after that runs initPlaybackUi, which seeks and starts playback. A
 * ProgressUpdater runnable and an UpdateHandler re-trigger each other every 100 ms to refresh the
 * position label, the seek bar and the PositionListener, and they pause playback at the end.
 * stopAndGetPosition and onDetachedFromWindow tear the player down.
 */
package com.renrirel.knownuggetssdk.customViews;

import com.google.android.exoplayer2.util.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renrirel.knownuggetssdk.activities.VideoPlayerActivity;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import app.issues.PositionSourceHolder;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.lang.ref.WeakReference;
import java.util.Locale;

@Instrumented
public class VideoPlayerView extends LinearLayout implements Player.Listener, View.OnClickListener {

    private SimpleExoPlayer player;
    private String mediaUrl = "";
    private int seekPosition = 0;
    private RelativeLayout controlsLayout;
    private LinearLayout infoLayout;
    private PlayerView playerView;
    private SimpleDraweeView thumbnailView;
    private ImageView playButton, pauseButton, fullscreenButton;
    private ProgressBar loadingView;
    private boolean pendingResume = false;
    private SeekBar seekBar;
    private TextView durationView, positionView;
    private PositionListener positionListener;
    private double duration = 0;
    /**
     * Milliseconds, passed straight to player.seekTo; refreshed from positionSource on each
     * startPlayback and from the player in stopAndGetPosition.
     */
    private double startPosition;
    /**
     * Makes initPlaybackUi run only for the first STATE_READY after each startPlayback, not on
     * every later ready event.
     */
    private boolean durationReady;
    PositionSourceHolder.PositionSource positionSource;

    /**
     * Both helpers hold the view only through weak references, so pending 100 ms ticks do not keep
     * a discarded view alive. The handler binds to the looper of the thread that constructs the
     * view.
     */
    private final UpdateHandler updateHandler = new UpdateHandler(VideoPlayerView.this);
    private final ProgressUpdater progressUpdater = new ProgressUpdater(VideoPlayerView.this);

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        View view = inflater.inflate(ResourceIds2.videoPlayerLayout, this);
        bindViews(view);
    }

    private void bindViews(View view) {
        controlsLayout = (RelativeLayout) view.findViewById(ResourceIds.videoControlsLayout);
        loadingView = (ProgressBar) view.findViewById(ResourceIds.videoLoadingProgress);
        playButton = (ImageView) view.findViewById(ResourceIds.videoPlayButton);
        pauseButton = (ImageView) view.findViewById(ResourceIds.videoPauseButton);
        playerView = (PlayerView) view.findViewById(ResourceIds.videoPlayerView);
        infoLayout = (LinearLayout) view.findViewById(ResourceIds.videoInfoLayout);
        // The info row stays hidden until startPlayback shows it.
        infoLayout.setVisibility(GONE);
        seekBar = (SeekBar) view.findViewById(ResourceIds.videoSeekBar);
        seekBar.setProgress(0);
        durationView = (TextView) view.findViewById(ResourceIds.videoDurationText);
        positionView = (TextView) view.findViewById(ResourceIds.videoPositionText);
        fullscreenButton = (ImageView) view.findViewById(ResourceIds.videoFullscreenButton);
        thumbnailView = (SimpleDraweeView) view.findViewById(ResourceIds.videoThumbnail);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        thumbnailView.setOnClickListener(this);

    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
        LogInstrumentation.d("VPEINS", this + "");
    }

    public void resetUi() {
        if (durationView != null) {
            durationView.setText("00:00");
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        if (positionView != null) {
            positionView.setText("00:00");
        }
        if (infoLayout != null) {
            infoLayout.setVisibility(View.GONE);
        }
        if (playerView != null) {
            playerView.setVisibility(View.GONE);
        }
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }
    }

    public void setVideoData(String mediaUrl, double duration, double startPosition, PositionSourceHolder.PositionSource positionSource, PositionListener positionListener) {
        this.mediaUrl = mediaUrl;
        this.duration = duration;
        this.startPosition = startPosition;
        this.positionSource = positionSource;
        this.positionListener = positionListener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public void loadVideo() {
        // A null or empty URL makes this a no-op. Without network, no player is built but the
        // player view still replaces the thumbnail.
        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            // The stored URL is overwritten with the resolved form, so later calls and the
            // fullscreen intent use the rewritten URL.
            mediaUrl = MediaUrlResolver.INSTANCE.rewriteUrl(mediaUrl);
            if(NetworkUtils.isNetworkConnected(getContext())){
                loadingView.setVisibility(VISIBLE);
                playButton.setVisibility(View.GONE);
                setExoPlayer(mediaUrl);

                // Shows the caller-supplied duration until initPlaybackUi replaces it with the
                // player's own value.
                setPlayerControlsData(duration);
            }
            showPlayerView();
        }

    }

    private void setExoPlayer(String mediaUrl) {
        this.mediaUrl = mediaUrl;
        // The old player is detached and released before a new one is built, so only one player
        // and one set of callbacks exist at a time.
        if (player != null) {
            player.removeListener(this);
        }
        releasePlayer();
        player = new SimpleExoPlayer.Builder(getContext()).build();
        playerView.setPlayer(player);

        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(),"KnowNuggetsSDK"));
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mediaUrl));
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem);

        // playWhenReady is not set here; playback starts in initPlaybackUi once the player reports
        // STATE_READY.
        player.prepare(mediaSource);
        player.addListener(this);
        // Restarts the 100 ms polling loop for the new player.
        startProgressUpdates();
    }

    private void setPlayerControlsData(double duration) {
        durationView.setText(TimeAgo.getDuration(duration));
    }

    private void initPlaybackUi() {
        if (player != null) {
            // The % 3600 drops whole hours, so 3725000 ms gives minutes 2 and seconds 5 and is
            // shown as "02:05".
            long totalMinutes = (player.getDuration() / 1000) % 3600 / 60;
            long totalDuration = player.getDuration() / 1000;
            showLoading();
            // Setup runs for any duration of at least one second, whole minutes included.
            if (totalDuration > 0) {
                // Seconds come from totalDuration % 60; e.g. 125000 ms gives minutes 2 and
                // seconds 5, shown as "02:05".
                String duration = String.format("%02d:%02d", totalMinutes, totalDuration % 60);
                // The seek bar works in milliseconds, so its progress can be passed directly to
                // seekTo.
                seekBar.setMax((int) player.getDuration());
                durationView.setText(duration);
                showPauseButton();
                LogInstrumentation.d("VPEINS", this+"");

                // A saved start position takes priority. Otherwise, the position and duration are
                // compared in 100 ms buckets; for example 9950 and 9990 both give 99, so playback
                // rewinds.
                if (startPosition != 0) {
                    player.seekTo((long) startPosition);
                }
                // restart from the beginning when the previous playback reached the end
                else if ((int) player.getCurrentPosition() / 100 == (player.getDuration() / 100)) {
                    player.seekTo(0);
                }
                player.setPlayWhenReady(true);
            }
        }
    }

    private void clearError() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors are only logged; the UI is not changed here.
        LogHelper.logError("VideoPlayerView", error.getMessage());
        clearError();
    }

    @Override
    public void onClick(View v) {
        // Tapping the thumbnail behaves the same as tapping play.
        if (v.getId() == ResourceIds.videoPlayButton || v.getId() == ResourceIds.videoThumbnail) {
            startPlayback();
        } else if (v.getId() == ResourceIds.videoPauseButton) {
            pausePlayback();
        } else if (v.getId() == ResourceIds.videoFullscreenButton) {
            // Fullscreen only opens with network. The current position in milliseconds goes under
            // "seekTo" with request code 1122, and the context must be an Activity for the cast to
            // succeed.
            if (NetworkUtils.isNetworkConnected(getContext())) {
                pausePlayback();
                Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("media_url", mediaUrl);
                if (player != null) {
                    bundle.putInt("seekTo", (int) player.getCurrentPosition());
                }
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivityForResult(intent, 1122);
            }
        }
    }

    private void showLoading() {
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * The player is prepared asynchronously, so startPosition read after loadVideo is still set in
     * time for initPlaybackUi on the next STATE_READY.
     */
    private void startPlayback() {
        if (infoLayout != null) {
            infoLayout.setVisibility(VISIBLE);
        }
        loadVideo();
        if (positionSource != null) {
            startPosition = positionSource.getPosition();
        }
        // Cleared so that the coming STATE_READY runs initPlaybackUi again for the new player.
        durationReady = false;
    }

    /**
     * Keeps the player and its position; only playWhenReady is cleared.
     */
    private void pausePlayback() {
        showPlayButton();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void showPauseButton() {
        if (pauseButton != null) {
            playButton.setVisibility(INVISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(INVISIBLE);
        }
    }

    private void showPlayButton() {
        if (playButton != null) {
            playButton.setVisibility(VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(INVISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(INVISIBLE);
        }
    }

    private void showPlayerView() {
        if (playerView != null) {
            playerView.setVisibility(VISIBLE);
        }
        if (thumbnailView != null) {
            thumbnailView.setVisibility(GONE);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Any message makes it post the shared ProgressUpdater. Together with the delayed message that
     * ProgressUpdater sends back, this forms a 100 ms loop that ends only when cancelUpdates
     * clears the queue or the view has been collected.
     */
    private static final class UpdateHandler extends Handler {
        private WeakReference viewRef;

        public UpdateHandler(VideoPlayerView view) {
            viewRef = new WeakReference(view);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VideoPlayerView view = (VideoPlayerView) viewRef.get();

            if (view == null) {
                return;
            }

            post(getProgressUpdater(view));
        }
    }


    private static final class ProgressUpdater implements Runnable {
        private WeakReference viewRef;

        public ProgressUpdater(VideoPlayerView view) {
            viewRef = new WeakReference(view);
        }

        public void run() {
            VideoPlayerView view = (VideoPlayerView) viewRef.get();

            if (view != null) {
                try {
                    // UI and listener updates happen only while playWhenReady is true; paused
                    // ticks just reschedule.
                    if (getPlayer(view) != null && getSeekBar(view) != null && getPlayer(view).getPlayWhenReady()) {
                        // Minutes and seconds come from the position in milliseconds; for example
                        // 75400 ms gives 75 s and is shown as "01:15".
                        long totalMinutes = (getPlayer(view).getCurrentPosition() / 1000) % 3600 / 60;
                        long totalSeconds = (getPlayer(view).getCurrentPosition() / 1000) % 60;
                        if (totalSeconds > 0) {
                            String duration = String.format(Locale.getDefault(), "%02d:%02d", totalMinutes, totalSeconds);
                            getPositionView(view).setText(duration);
                        } else {
                            getPositionView(view).setText("00:00");
                        }
                        getSeekBar(view).setProgress((int) getPlayer(view).getCurrentPosition());

                        if (getPositionListener(view) != null && getPlayer(view) != null) {
                            getPositionListener(view).onPositionChanged(getPlayer(view).getCurrentPosition());
                        }

                        // Each playing tick re-asserts the pause button and hides the spinner.
                        callShowPauseButton(view);
                        // playback reached the end
                        if ((int) getPlayer(view).getCurrentPosition() / 100 == (getPlayer(view).getDuration() / 100)) {
                            callShowPlayButton(view);
                            getPlayer(view).setPlayWhenReady(false);
                            if (getPositionListener(view) != null && getPlayer(view) != null) {
                                getPositionListener(view).onPositionChanged(0);
                            }
                        }
                    }
                } catch (IllegalStateException illegalStateException) {
                    illegalStateException.printStackTrace();
                } finally {
                    // Rescheduling sits in finally so a player IllegalStateException does not stop
                    // the loop; a collected view skips this and ends it.
                    getUpdateHandler(view).sendEmptyMessageDelayed(1, 100);
                }
            }
        }
    }

    /**
     * These static accessors let the static nested helper classes reach private members through a
     * VideoPlayerView reference.
     */
    private static void callShowPauseButton(VideoPlayerView view) {
        view.showPauseButton();
    }

    private static void callShowPlayButton(VideoPlayerView view) {
        view.showPlayButton();
    }

    private static SimpleExoPlayer getPlayer(VideoPlayerView view) {
        return view.player;
    }

    private static PositionListener getPositionListener(VideoPlayerView view) {
        return view.positionListener;
    }

    private static SeekBar getSeekBar(VideoPlayerView view) {
        return view.seekBar;
    }

    private static TextView getPositionView(VideoPlayerView view) {
        return view.positionView;
    }

    private static UpdateHandler getUpdateHandler(VideoPlayerView view) {
        return view.updateHandler;
    }

    private static ProgressUpdater getProgressUpdater(VideoPlayerView view) {
        return view.progressUpdater;
    }


    /* -------------------------- Player Listener------------------------ */

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The spinner is hidden once the player is ready, and the button then shows play or pause
        // to match playWhenReady.
        if (playbackState == Player.STATE_READY) {
            if(!durationReady){
                durationReady = true;
                initPlaybackUi();
            }
            loadingView.setVisibility(View.GONE);

            if (pendingResume) {
                startPlayback();
                pendingResume = false;
            } else if (player != null) {
                if (player.getPlayWhenReady()) {
                    showPauseButton();
                } else {
                    showPlayButton();
                }
            }

        } else if (playbackState == Player.STATE_BUFFERING) {
            // Buffering only shows the spinner; the buttons are left as they are.
            showLoading();
        }
    }

    @Override
    public void onIsLoadingChanged(boolean isPlaying) {
        if (player != null) {
            if (isPlaying) {
                showLoading();
            } else {
                if (player.getPlayWhenReady()) {
                    showPauseButton();
                } else {
                    showPlayButton();
                }
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /* -------------------------- events ------------------------ */

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The loop is cancelled first so that no tick reaches the player after it is stopped and
        // released.
        cancelUpdates();
        if (player != null) {
            player.stop();
            player.removeListener(this);
            player.release();
            LogInstrumentation.d("EXOPLAYER", "detached");
            player = null;
        }
    }

    private void cancelUpdates() {
        if (updateHandler != null) {
            // A null token removes every pending callback and message, which covers both the
            // posted ProgressUpdater and the queued message 1.
            updateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns the position in milliseconds captured before the player is released; with no player,
     * it returns the last known startPosition. The polling loop keeps ticking but does nothing
     * while player is null.
     */
    public double stopAndGetPosition() {
        pausePlayback();
        if (playerView != null) {
            playerView.setVisibility(View.GONE);
        }
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }
        if (infoLayout != null) {
            infoLayout.setVisibility(View.GONE);
        }

        if (player != null) {
            startPosition = player.getCurrentPosition();
        }
        releasePlayer();
        return startPosition;
    }

    public void startProgressUpdates() {
        // Cancelling first ensures that only one polling loop runs; the first tick comes after 100
        // ms.
        cancelUpdates();
        updateHandler.postDelayed(progressUpdater, 100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player, so setProgress calls from ProgressUpdater do
                // not feed back into seekTo.
                if (player != null && fromUser) {
                    LogInstrumentation.d("progressss", progress + "");
                    player.seekTo(progress);
                    if (getPositionListener(VideoPlayerView.this) != null && getPlayer(VideoPlayerView.this) != null) {
                        getPositionListener(VideoPlayerView.this).onPositionChanged(getPlayer(VideoPlayerView.this).getCurrentPosition());
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Receives positions in milliseconds, and 0 when playback reaches the end.
     */
    public interface PositionListener {
        void onPositionChanged(double pos);
    }

}
