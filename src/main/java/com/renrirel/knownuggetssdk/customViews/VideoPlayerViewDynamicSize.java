/*
 * Wraps an ExoPlayer in an inflated layout with play, pause and seek buttons, a loading spinner, a
 * seek bar and time labels. loadVideo rewrites the URL, checks the network and builds a player;
 * its first READY state starts playback and later ones only sync the buttons. A handler loop ticks
 * every 100 ms to refresh the seek bar and position label and to report the end once a seconds
 * limit is reached. A saved position is applied on the next READY state, and the player is rebuilt
 * from the stored URL when the view becomes visible and released on detach.
 */
package com.renrirel.knownuggetssdk.customViews;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.util.Util;

import android.content.Context;
import android.net.Uri;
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

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import com.google.android.exoplayer2.source.MediaSource;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class VideoPlayerViewDynamicSize extends LinearLayout implements Player.Listener, View.OnClickListener {

    private RelativeLayout controlsLayout;
    private ProgressBar loadingBar;
    private ImageView playButton,pauseButton,seekButton;
    private PlayerView playerView;
    /**
     * Public so callers can drive the player directly; it is null before the first load and after
     * release or detach.
     */
    public SimpleExoPlayer player;
    private SeekBar seekBar;
    private TextView durationText;
    private TextView positionText;
    /**
     * Receives ready, finished and seek events; ready and finished events are skipped while it is
     * null.
     */
    public PlaybackListener listener;
    /**
     * True from each loadVideo call until the first READY state, which is the only READY that
     * calls setupDuration to start playback.
     */
    private boolean  fristReady=true;
    /**
     * Position in milliseconds to seek to on the next READY state; zero means none, so a request
     * for position 0 is never applied through this field.
     */
    private long pendingPosition;
    /**
     * Last URL handed to setExoPlayer after rewriting; while it is empty, onVisibilityChanged does
     * not rebuild the player.
     */
    private String videoUrl = "";
    public interface PlaybackListener{
        public void onVideoReady();
        public void onVideoFinished();
        public void onSeek(long postion);
    }
    /**
     * Playback seconds after which the progress loop reports onVideoFinished; both 0 and 30 fall
     * back to a stored preference.
     */
    public long limitSeconds = 0;

    public VideoPlayerViewDynamicSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void showPauseButton() {
        playButton.setVisibility(INVISIBLE);
        pauseButton.setVisibility(VISIBLE);
        loadingBar.setVisibility(INVISIBLE);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null root the inflated children are attached directly to this layout, so the
        // lookups in bindViews search this view's own tree.
        View view = inflater.inflate(R.layout.android_sdk_video_player_dynamic_size, this);
        bindViews(view);
    }

    private void bindViews(View view) {
        controlsLayout = view.findViewById(ResourceIds.ID_CONTROLS);
        loadingBar = view.findViewById(ResourceIds.ID_PROGRESS_BAR);
        playButton = view.findViewById(ResourceIds.ID_PLAY_BUTTON);
        pauseButton = view.findViewById(ResourceIds.ID_PAUSE_BUTTON);
        seekButton = view.findViewById(ResourceIds.ID_SEEK_BUTTON);
        playerView = view.findViewById(ResourceIds.ID_VIDEO_VIEW);
        seekBar = view.findViewById(ResourceIds.ID_VIDEO_SEEK_BAR);
        durationText = view.findViewById(ResourceIds.ID_DURATION_TEXT);
        positionText = view.findViewById(ResourceIds.ID_POSTION_text);
    }

    private void showPlayButton() {
        playButton.setVisibility(VISIBLE);
        pauseButton.setVisibility(INVISIBLE);
        loadingBar.setVisibility(INVISIBLE);
    }

    private void showLoading() {
        loadingBar.setVisibility(VISIBLE);
    }

    private void getVideoSize() {
        if (player != null) {
            if (player.getVideoFormat() != null) {
                int width = player.getVideoFormat().width;
            }
        }
    }

    private void pausePlayback() {
        showPlayButton();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void setupDuration() {

        if (player != null) {
            // Example: a 125,000 ms duration gives 125 s, so minutes is 2 and seconds % 60 is 5,
            // shown as 02:05; the % 3600 drops whole hours.
            long minutes = (player.getDuration() / 1000) % 3600 / 60;
            long total_seconds_val = (player.getDuration() / 1000);//divide by 1000 to get seconds from milliseconds
            long seconds = (player.getDuration() / 1000);

            // The spinner stays visible when the duration is not yet positive; otherwise
            // showPauseButton below hides it again.
            showLoading();
            // Playback starts for any positive duration, whole minutes included.
            if (total_seconds_val > 0) {
                String durationString = String.format("%02d:%02d", minutes, (seconds % 60));
                // The seek bar works in milliseconds, matching the progress loop and the drag
                // handler, which seeks by the raw progress value.
                seekBar.setMax((int) player.getDuration());
                durationText.setText(durationString);
                showPauseButton();
                // Positions are compared in 100 ms buckets: with a 60,050 ms duration and the
                // player at 60,010 ms both sides are 600, so playback restarts from 0 instead of
                // resuming at the end.
                if((int)player.getCurrentPosition() / 100 == player.getDuration()/100){
                    player.seekTo(0);
                }
                player.setPlayWhenReady(true);
            }
        }
    }

    private final ProgressHandler progressHandler = new ProgressHandler(this);
    private final ProgressUpdater progressUpdater = new ProgressUpdater(this);

    /**
     * Holds the view weakly so queued messages do not keep a detached view reachable; each message
     * posts the updater again, closing the loop started in attachListeners.
     */
    private static final class ProgressHandler extends Handler {
        private WeakReference ownerRef;

        public ProgressHandler(VideoPlayerViewDynamicSize owner) {
            this.ownerRef = new WeakReference(owner);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoPlayerViewDynamicSize owner = (VideoPlayerViewDynamicSize) this.ownerRef.get();
            if (owner == null) {
                return;
            }
            this.post(owner.progressUpdater);
        }
    }

    // Refreshes the position text and seek bar while playing, then reschedules itself every 100 ms.
    private static final class ProgressUpdater implements Runnable {
        private WeakReference ownerRef;

        public ProgressUpdater(VideoPlayerViewDynamicSize owner) {
            this.ownerRef = new WeakReference(owner);
        }

        public void run() {
            VideoPlayerViewDynamicSize owner = (VideoPlayerViewDynamicSize) ownerRef.get();
            if (owner != null) {
                try {
                    if (owner.player != null) {
                        if (owner.seekBar != null) {
                            // Nothing is refreshed while playWhenReady is false, but the finally
                            // block still reschedules, so the loop keeps polling while paused.
                            if (owner.player.getPlayWhenReady()) {
                                long currentPosition = owner.player.getCurrentPosition();
                                long minutes = (currentPosition / 1000) % 3600 / 60;
                                long seconds = (currentPosition / 1000) % 60;
                                if (seconds > 0) {
                                    String durationString = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                                    owner.positionText.setText(durationString);
                                } else {
                                    owner.positionText.setText("00:00");
                                }
                                owner.seekBar.setProgress((int) currentPosition);
                                owner.showPauseButton();
                                // Same 100 ms bucket test as in setupDuration: reaching the end
                                // switches to the play button and pauses.
                                if((int) currentPosition / 100 == owner.player.getDuration()/100){
                                    owner.showPlayButton();
                                    owner.player.setPlayWhenReady(false);
                                }

                                // Example: a limitSeconds of 45 is used as is, while 0 or 30 reads
                                // the kn_social_media_consume preference with 30 passed as the
                                // default.
                                long maxSeconds=owner.limitSeconds;
                                if (maxSeconds == 0 || maxSeconds == 30)
                                    maxSeconds = PrefsStore.getLongPrefOrDefault(owner.getContext(), "Knownuggets","kn_social_media_consume", Long.valueOf (30)).intValue();

                                // This runs on each tick while playing, so once past the limit the
                                // listener is called again roughly every 100 ms.
                                if ((int) currentPosition / 1000 >= maxSeconds && owner.listener != null){
                                    owner.listener.onVideoFinished();
                                }

                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    // A player IllegalStateException is only printed and does not end the loop.
                    e.printStackTrace();
                } finally {
                    // Runs whenever the view is still reachable, so the loop ends only when
                    // removeProgressCallbacks clears the queue or the view is collected.
                    owner.progressHandler.sendEmptyMessageDelayed(1,100);
                }

            }
        }
    }

    /**
     * The progress loop and this view's player listener are left in place; ticks skip their work
     * while player is null.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void removeProgressCallbacks() {
        if (progressHandler != null)
            progressHandler.removeCallbacksAndMessages(null);
    }

    private void resetProgress() {
        seekBar.setProgress(0);
        positionText.setText("00:00");
    }

    /**
     * Creates a fresh player each call and attaches this view as its listener; any player already
     * held is released first.
     */
    private void setExoPlayer(String media) {
        // Stored before building so onVisibilityChanged can rebuild from the same URL.
        videoUrl = media;
        releasePlayer();
        player = new SimpleExoPlayer.Builder(getContext()).build();
        playerView.setPlayer(player);
        // Prepare the MediaSource.
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(getContext(),
                Util.getUserAgent(getContext(),"KnowNuggetsSDK"));

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(Uri.parse(media));
        MediaSource videoSource;

        // Any URL containing m3u8 anywhere, query string included, gets an HLS source; all others
        // get a progressive single-file source.
        if (media.contains("m3u8")) {
            mediaItemBuilder.setMimeType("application/x-mpegURL");
            MediaItem mediaItem = mediaItemBuilder.build();
            videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else {
            MediaItem mediaItem = mediaItemBuilder.build();
            videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        player.setMediaSource(videoSource);

        // Prepare the player.
        player.prepare();
        // Registers this view for state callbacks, then wires the buttons and starts the progress
        // loop.
        player.addListener(this);
        attachListeners();
    }

    private void setPlayerControlsData(double timeStamp) {
        // Shows the caller-supplied duration until the first READY state, when setupDuration
        // replaces it with the player's own.
        durationText.setText(TimeAgo.getDuration(timeStamp));
    }

    @Override
    public void onIsLoadingChanged(boolean isPlaying) {

        if (player != null) {
            // The flag is the loading state: when loading stops, the buttons follow playWhenReady
            // and the spinner is removed from layout; otherwise the spinner is shown.
            if (!isPlaying) {
                if (player.getPlayWhenReady()) {
                    showPauseButton();
                } else {
                    showPlayButton();
                }
                loadingBar.setVisibility(GONE);
            } else {
                showLoading();
            }
        }
    }

    public void loadVideo(String url, double duration) {
        fristReady=true;
        // A null or empty URL does nothing, and with no network the call returns before the
        // spinner or player change, with fristReady already reset.
        if (url != null && !url.isEmpty()) {
            String s2 = MediaUrlResolver.INSTANCE.rewriteUrl(url);
            if (!NetworkUtils.isNetworkConnected(getContext())) {
                return;
            }
            loadingBar.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            setExoPlayer(s2);
            setPlayerControlsData(duration);
            resetProgress();
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        LogHelper.logError("VideoPlayerView",error.getMessage());
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // The first READY after loadVideo starts playback; later READY states, such as after a
        // seek or a rebuild on visibility, only sync the buttons to playWhenReady.
        if (state == Player.STATE_READY) {
            loadingBar.setVisibility(GONE);
            if (fristReady) {
                setupDuration();
                fristReady=false;
            } else {
                if (player != null) {
                    if (player.getPlayWhenReady()) {
                        showPauseButton();
                    } else {
                        showPlayButton();
                    }

                }
            }
            // Applies a position saved by the seek button or setDuration; if the player is paused,
            // setupDuration runs 200 ms later to restart playback, and the field is cleared so the
            // seek happens once.
            if(pendingPosition!=0){
                try {
                    player.seekTo(pendingPosition);
                    if(!player.getPlayWhenReady()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupDuration();
                            }
                        }, 200);

                    }

                    pendingPosition=0;

                }catch (Exception exception){
                    throw new RuntimeException(exception);
                }

            }
            getVideoSize();
            if(listener!=null)
            listener.onVideoReady();
        } else if (state == Player.STATE_BUFFERING) {
            showLoading();
        }else if (state == Player.STATE_ENDED && listener!=null){
            // The end is reported here as well as by the progress loop's limit check, so a
            // listener can hear both.
            listener.onVideoFinished();
        }
    }

    public void pause(){
        pausePlayback();
    }

    @Override
    public void onClick(View view) {
        // The play button goes through setupDuration, which also rewinds to 0 when the position is
        // in the last 100 ms bucket.
        if (view.getId() == ResourceIds.ID_PLAY_BUTTON) {
            setupDuration();
        } else if (view.getId() == ResourceIds.ID_PAUSE_BUTTON) {
            pausePlayback();
        }else if (view.getId() == ResourceIds.ID_SEEK_BUTTON) {
            if(player!=null && player.getDuration() != -1L){
                // The position is reported to the listener and also kept as pendingPosition, so
                // the next READY state seeks back to it.
                pendingPosition=player.getCurrentPosition();
                listener.onSeek(player.getCurrentPosition());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The loop is cleared first; otherwise queued ticks would keep running until the view is
        // collected.
        removeProgressCallbacks();

        if (player != null) {
            player.stop();
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // This also fires for ancestor visibility changes; each VISIBLE call with a stored URL
        // builds a fresh player, which does not autoplay because fristReady stays false, unless a
        // pending position leads to setupDuration.
        if (visibility == View.VISIBLE && !videoUrl.isEmpty()) {
            setExoPlayer(videoUrl);
        }
    }

    public void release(){
        releasePlayer();
    }

    /**
     * Takes a position in milliseconds: it is stored for the next READY state and also applied at
     * once when the current window is seekable.
     */
    public void setDuration(Long aLong) {
            pendingPosition=aLong;
        if (player != null) {
            if (player.isCurrentWindowSeekable()) {
                player.seekTo(aLong);
            }
        }
    }

    public void attachListeners() {
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        seekButton.setOnClickListener(this);
        // Starts the tick loop 100 ms from now; ProgressHandler and ProgressUpdater keep it going
        // from there.
        progressHandler.postDelayed(progressUpdater, 100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the progress loop's own setProgress calls arrive with
                // fromUser false, so they don't feed back into seekTo.
                if (player != null && fromUser) {
                    player.seekTo(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
