/*
 * Plays one audio URL with ExoPlayer behind play, pause and delete buttons, a seek bar and
 * position and duration texts. playUrl releases any previous player, then builds and prepares a
 * new one. It registers this view as the player listener and calls bindListeners, which wires the
 * controls and starts a progress loop. That loop alternates between AudioProgressRunnable and
 * AudioProgressHandler every 100 ms, copying the player position into the seek bar and position
 * text and pausing at the end. releasePlayer, also run on detach, stops the loop and frees the
 * player, while player callbacks switch between the play and pause buttons according to
 * playWhenReady.
 */
package com.renrirel.knownuggetssdk.customViews;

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
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AudioPlayerView extends LinearLayout implements Player.Listener {

    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView deleteButton;
    private SeekBar seekBar;
    private TextView durationText;
    private TextView positionText;

    /**
     * Null until playUrl builds it and again after releasePlayer; the button, seek bar and
     * progress code check it for null before use.
     */
    private ExoPlayer player;

    /**
     * Notified when the delete button is clicked; while it is null the delete button does nothing,
     * not even pause.
     */
    public DeleteListener listener;

    public interface DeleteListener {
        void onDeleteButtonClicked();
    }

    public void setmAudioPlayerViewListener(DeleteListener listener) {
        this.listener = listener;
    }

    public AudioPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        inflateLayout(context, attributeSet);

    }

    private void inflateLayout(Context context, AttributeSet attributeSet) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.audioPlayerView, this);
        bindViews(view);

    }

    private void bindViews(View mainView) {
        playButton = mainView.findViewById(ResourceIds.audioPlayButton);
        pauseButton = mainView.findViewById(ResourceIds.audioPauseButton);

        seekBar = (SeekBar) mainView.findViewById(ResourceIds.audioSeekBar);

        durationText = (TextView) mainView.findViewById(ResourceIds.durationText);
        positionText = (TextView) mainView.findViewById(ResourceIds.positionText);
        deleteButton = mainView.findViewById(ResourceIds.deleteButton);


        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first and playback is paused after it, so a click with no
                // listener set leaves playback running.
                if (listener != null) {
                    listener.onDeleteButtonClicked();
                    pause();
                }
            }
        });


    }

    /**
     * Called when loading starts or the player buffers; it has no body, so those states leave the
     * buttons as they are.
     */
    private void onIdle() {
    }

    /**
     * Switches the UI to the play button even when no player exists, then only clears
     * playWhenReady, so the position is kept for the next play.
     */
    public void pause() {
        showPlayButton();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Exactly one of play and pause is visible; INVISIBLE keeps the hidden button's space in the
     * layout.
     */
    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * When loading stops, the shown button follows playWhenReady: pause while playback is wanted,
     * play otherwise.
     */
    @Override
    public void onIsLoadingChanged(boolean loading) {
        if (!loading) {
            if (player.getPlayWhenReady()) {
                showPauseButton();
            } else {
                showPlayButton();
            }
        } else {
            onIdle();
        }
    }

    /**
     * Only READY updates the buttons; BUFFERING goes to the empty onIdle and other states change
     * nothing here, so the end of the clip is caught by the progress loop instead.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_READY) {
            if (player.getPlayWhenReady()) {
                showPauseButton();
            } else {
                showPlayButton();
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            onIdle();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        LogHelper.logError("AudioPlayerView", error.getMessage());
    }

    /**
     * releasePlayer runs first so the old player and its progress loop stop before the new player
     * is built.
     */
    public void playUrl(String audioUrl) {
        releasePlayer();
        // The play button is removed with GONE until a READY or loading callback shows one of the
        // buttons again.
        playButton.setVisibility(View.GONE);
        player = new SimpleExoPlayer.Builder(getContext()).build();
        player.setSeekParameters(null);

        // Network reads go through a default data source whose user agent is built by ExoPlayer's
        // Util from the app name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                Util.getUserAgent(getContext(), "KnowNuggetsSDK"));
        // Create a media source using the supplied URI.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(audioUrl));

        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem);
        player.prepare(audioSource);
        player.addListener(this);
        // bindListeners also posts the first progress tick, which starts the 100 ms loop.
        bindListeners();
    }

    /**
     * Leaving the window frees the player and stops the loop; this class does not rebuild it on
     * reattach, so playUrl has to be called again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }

    /**
     * Works with or without a player: the seek bar is reset and both halves of the loop are
     * cancelled, the posted runnable and the delayed message 1, since the loop may be waiting in
     * either.
     */
    public void releasePlayer() {
        seekBar.setProgress(0);
        handler.removeCallbacks(progressRunnable);
        handler.removeMessages(1);
        if (player != null) {
            // Release the player.
            player.stop();
            player.removeListener(this);
            player.release();
            // Clearing the field makes the progress runnable and the click handlers skip their
            // work until playUrl builds a new player.
            player = null;
        }
    }


    //seekbar
    private final AudioProgressHandler handler = new AudioProgressHandler(this);
    /**
     * Both loop objects are field initializers, so they exist before the constructor body inflates
     * the layout; each holds the view only weakly.
     */
    private final AudioProgressRunnable progressRunnable = new AudioProgressRunnable(this);

    /**
     * Second half of the progress loop: any message it receives makes it post the runnable again.
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * view.
     */
    private static final class AudioProgressHandler extends Handler {
        private WeakReference owner;

        public AudioProgressHandler(AudioPlayerView audioPlayerView) {
            this.owner = new WeakReference(audioPlayerView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioPlayerView playerView = (AudioPlayerView) owner.get();
            // Once the view has been collected nothing reposts the runnable, which ends the loop.
            if (playerView == null) return;
            post(playerView.progressRunnable);

        }
    }

    /**
     * One tick of the progress loop, run on the handler's thread.
     */
    private static final class AudioProgressRunnable implements Runnable {
        private WeakReference owner;

        public AudioProgressRunnable(AudioPlayerView audioPlayerView) {
            this.owner = new WeakReference(audioPlayerView);
        }

        @Override
        public void run() {
            AudioPlayerView playerView = (AudioPlayerView) owner.get();
            if (playerView == null) return;

            try {
                ExoPlayer player = playerView.player;
                if (player != null && playerView.seekBar != null) {
                    if (player.getPlayWhenReady()) {
                        // Example: a position of 95 400 ms is 95 s, giving 1 minute and 35 seconds
                        // and the text 01:35; the % 3600 drops whole hours, so 3 700 s shows as
                        // 01:40.
                        long elapsedMinutes = (playerView.player.getCurrentPosition() / 1000) % 3600 / 60;
                        long elapsedSeconds = (playerView.player.getCurrentPosition() / 1000) % 60;

                        // Only a non-zero seconds part is formatted; otherwise the fixed text
                        // 00:00 is shown.
                        if (elapsedSeconds > 0) {
                            String elapsedTime = String.format(Locale.getDefault(), "%02d:%02d", elapsedMinutes, elapsedSeconds);
                            playerView.positionText.setText(elapsedTime);
                        } else {
                            playerView.positionText.setText("00:00");
                        }

                        // Progress is in milliseconds, matching the max set from getDuration on
                        // the play click; this programmatic change also reaches onProgressChanged
                        // with fromUser false.
                        playerView.seekBar.setProgress((int) (playerView.player.getCurrentPosition()));

                        playerView.showPauseButton();


                        // End check in 100 ms buckets, with the int cast applied to the position
                        // before dividing: a position of 12 345 and a duration of 12 399 both give
                        // 123, so playback is paused and the play button shown. While the duration
                        // is unknown it is negative and never matches.
                        if ((int) playerView.player.getCurrentPosition() / 100 == playerView.player.getDuration() / 100) {

                            playerView.showPlayButton();
                            playerView.player.setPlayWhenReady(false);

                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                // Runs after an exception or an idle tick too, so the loop keeps ticking every 100
                // ms until the view is released or collected.
                playerView.handler.sendEmptyMessageDelayed(1, 100);
            }
        }
    }


    /**
     * Wires the controls to whatever player the field holds at click time and starts the loop;
     * playUrl calls it after building the player.
     */
    public void bindListeners() {
        //play status handling

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                String myDuration = null;
                if (player != null) {
                    // Example: 95000 ms gives 95 s, so 1 minute and 35 seconds, shown as "01:35".
                    // The duration is shown only once it is known; the click always starts
                    // playback.
                    long duration = player.getDuration() / 1000;
                    long diffMilis = duration;
                    long diffHours = diffMilis % 3600;
                    long diffMinutes = diffHours / 60;
                    long diffSeconds = player.getDuration() / 1000;

                    long remainderSeconds = diffSeconds + 1;
                    onIdle();

                    if (remainderSeconds > 0) {
                        myDuration = String.format("%02d:%02d", diffMinutes, diffSeconds % 60);

                        // Max in milliseconds so that seek bar progress, getCurrentPosition and
                        // seekTo share one unit.
                        seekBar.setMax((int) player.getDuration());
                        durationText.setText(myDuration);
                    }

                    showPauseButton();


                    // Same 100 ms bucket test as the progress loop: a click after the clip reached
                    // its end restarts it from the beginning.
                    if ((int) player.getCurrentPosition() / 100 == player.getDuration() / 100) {

                        player.seekTo(0);

                    }

                    player.setPlayWhenReady(true);
                }
            }
        });

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });


        // First tick of the loop; from here it keeps rescheduling itself.
        handler.postDelayed(progressRunnable, 100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ExoPlayer player = AudioPlayerView.this.player;
                if (player != null) {
                    // Only user drags seek; the loop's own setProgress calls also land here and
                    // would otherwise seek the player every 100 ms.
                    if (fromUser) {
                        player.seekTo(progress);

                    }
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
