package com.renrirel.knownuggetssdk.customViews;

import mediautil.DataSourceUtils;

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
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.utils.LogHelper;

import mediasource.MediaSourceFactory;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Audio view with play, pause and delete buttons, a seek bar and position/duration text. A player
 * exists only after playUrl and is dropped again by releasePlayer, so every player use checks for
 * null.
 */
public class AudioPlayerView extends LinearLayout implements Player.d_2 {

    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView deleteButton;
    private SeekBar seekBar;
    private TextView durationText;
    private TextView positionText;

    private ExoPlayer player;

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


        // Clicks do nothing until a DeleteListener is set. When one is set, the view pauses right
        // after the callback returns.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteButtonClicked();
                    pause();
                }
            }
        });


    }

    private void onIdle() {
    }

    /**
     * The buttons switch before the player check, so the play button shows even when no player has
     * been created.
     */
    public void pause() {
        showPlayButton();
        if (player != null) {
            player.k(false);
        }
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void F(boolean loading) {
        if (!loading) {
            if (player.z()) {
                showPauseButton();
            } else {
                showPlayButton();
            }
        } else {
            onIdle();
        }
    }

    @Override
    public void j0(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_READY) {
            if (player.z()) {
                showPauseButton();
            } else {
                showPlayButton();
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            onIdle();
        }
    }

    @Override
    public void c0(PlaybackException error) {
        LogHelper.logError("AudioPlayerView", error.getMessage());
    }

    /**
     * The play button is hidden here; the player callbacks or the progress loop show it again.
     * Click handlers and the 100 ms progress loop are attached only by this call.
     */
    public void playUrl(String audioUrl) {
        playButton.setVisibility(View.GONE);
        player = new ExoPlayer.Builder(getContext()).g();
        player.d(null);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                DataSourceUtils.getUserAgent(getContext(), "KnowNuggetsSDK"));
        // Create a media source using the supplied URI.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(audioUrl));

        MediaSourceFactory audioSource = new MediaSourceFactory.Builder(dataSourceFactory)
                .createMediaSource(mediaItem);
        player.I(audioSource);
        player.M(this);
        bindListeners();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }

    /**
     * This can be called more than once, including before playUrl. It always resets the seek bar
     * and removes pending progress posts. Setting player to null makes later ticks and clicks skip
     * their player work.
     */
    public void releasePlayer() {
        seekBar.setProgress(0);
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            // Release the player.
            player.stop();
            player.g(this);
            player.release();
            player = null;
        }
    }


    //seekbar
    private final AudioProgressHandler handler = new AudioProgressHandler(this);
    private final AudioProgressRunnable progressRunnable = new AudioProgressRunnable(this);

    /**
     * Holds the view weakly, so queued messages do not keep a detached view alive. Each message
     * posts the progress runnable again, which is how the 100 ms loop repeats.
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
            if (playerView == null) return;
            post(playerView.progressRunnable);

        }
    }

    /**
     * Refreshes position text and seek bar while playing. The finally block reschedules the next
     * tick even after an IllegalStateException, so one failure does not stop the loop.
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
                    if (player.z()) {
                        // Example: 125000 ms gives 125 s, so 2 minutes and 5 seconds, shown as
                        // "02:05". Minutes wrap each hour, so 3725 s also shows "02:05".
                        long elapsedMinutes = (playerView.player.Z() / 1000) % 3600 / 60;
                        long elapsedSeconds = (playerView.player.Z() / 1000) % 60;

                        // At the very start the seconds part is still 0, and "00:00" is shown.
                        if (elapsedSeconds > 0) {
                            String elapsedTime = String.format(Locale.getDefault(), "%02d:%02d", elapsedMinutes, elapsedSeconds);
                            playerView.positionText.setText(elapsedTime);
                        } else {
                            playerView.positionText.setText("00:00");
                        }

                        // Progress is in milliseconds, the same unit the play handler uses for the
                        // seek bar's max.
                        playerView.seekBar.setProgress((int) (playerView.player.Z()));

                        playerView.showPauseButton();


                        // The end of the track is matched in 100 ms steps, because ticks land only
                        // every 100 ms. For example, 59950 and 59999 both give 599.
                        if ((int) playerView.player.Z() / 100 == playerView.player.getDuration() / 100) {

                            playerView.showPlayButton();
                            playerView.player.k(false);

                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                playerView.handler.sendEmptyMessageDelayed(1, 100);
            }
        }
    }


    public void bindListeners() {
        //play status handling

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                String myDuration = null;
                if (player != null) {
                    // Example: 95000 ms gives 95 s, so 1 minute and 35 seconds, shown as "01:35".
                    // remaining is (s + 1) % 60, so when s is 59, 119 and so on, remaining is 0
                    // and the click starts nothing.
                    long duration = player.getDuration() / 1000;
                    long diffMilis = duration;
                    long diffHours = diffMilis % 3600;
                    long diffMinutes = diffHours / 60;
                    long diffSeconds = player.getDuration() / 1000;

                    long remainderSeconds = diffSeconds + 1;
                    long remaining = remainderSeconds % 60;
                    if (remaining >= 0) {
                        onIdle();

                        if (remaining > 0) {
                            myDuration = String.format("%02d:%02d", diffMinutes, diffSeconds % 60);

                            seekBar.setMax((int) player.getDuration());
                            durationText.setText(myDuration);

                            showPauseButton();


                            // When the position is already at the end, it jumps to 0 so the track
                            // plays again from the start.
                            if ((int) player.Z() / 100 == player.getDuration() / 100) {

                                player.J(0);

                            }

                            player.k(true);
                        }
                    }
                }
            }
        });

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });


        // The first progress tick runs 100 ms after the listeners are bound.
        handler.postDelayed(progressRunnable, 100);

        // Only drags by the user seek the player. The loop's own setProgress calls arrive with
        // fromUser false, so they do not seek back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ExoPlayer player = AudioPlayerView.this.player;
                if (player != null) {
                    if (fromUser) {
                        player.J(progress);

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
