/*
 * Plays one audio clip read through a disk cache, in a relative layout whose compact or full form
 * an XML attribute picks, with a progress bar, play and pause buttons, a seek bar and position and
 * duration texts. loadAudio stores the URL and length, builds and prepares an ExoPlayer and calls
 * bindListeners, which wires the controls and starts a 100 ms progress loop run by
 * ChatProgressRunnable and ChatProgressHandler. Detaching frees the player and attaching again
 * rebuilds it from the stored URL, while savedPosition, updated on each seek bar change, lets a
 * play click resume where playback stood. The static lastPlayer and playRequestListener are shared
 * by all instances and let outside code react before any of them plays.
 */
package com.renrirel.knownuggetssdk.customViews;

import com.google.android.exoplayer2.util.Util;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StyleableAttrs;
import com.renrirel.knownuggetssdk.utils.VideoCacheManager;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.lang.ref.WeakReference;
import java.util.Locale;

@Instrumented
public class ChatAudioPlayerView extends RelativeLayout implements Player.Listener {
    private ProgressBar progressBar;
    private ImageView playButton;
    private ImageView pauseButton;
    private SeekBar seekBar;
    private TextView durationText;
    private TextView positionText;


    private ExoPlayer player;
    /**
     * Empty until loadAudio gets a non-empty URL; kept across detach and in the saved state so
     * onAttachedToWindow can rebuild the player.
     */
    private String url = "";
    /**
     * Clip length in seconds as passed to loadAudio, used for the duration text.
     */
    private double audioLength = 0;
    /**
     * Last seek bar progress in milliseconds, from the user or the progress loop; a play click
     * seeks here when it is not 0, and the loop sets it back to 0 at the end of the clip.
     */
    private int savedPosition = 0;


    private int getLayoutResId(boolean isCompactVariant) {
        int layoutResId;
        if (isCompactVariant) {
            layoutResId = LayoutIds.chatAudioPlayerCompact;
        } else {
            layoutResId = LayoutIds.chatAudioPlayer;
        }
        return layoutResId;
    }

    /**
     * The compact flag has to be read before inflation because it decides which layout is
     * inflated; it defaults to false.
     */
    private void initFromAttributes(Context context, AttributeSet attributeSet) {
        boolean compact =
                false;

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableAttrs.chatAudioPlayerView, 0, 0);
        try {
            compact = typedArray.getBoolean(StyleableAttrs.chatAudioPlayerViewCompact, false);
        } finally {
            typedArray.recycle();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        int layoutResId = getLayoutResId(compact);
        View view = layoutInflater.inflate(layoutResId, this);
        bindViews(view);
    }

    private void bindViews(View mainView) {
        progressBar = mainView.findViewById(ResourceIds.progressBar);
        playButton = mainView.findViewById(ResourceIds.chatPlayButton);
        pauseButton = mainView.findViewById(ResourceIds.chatPauseButton);

        seekBar = (SeekBar) mainView.findViewById(ResourceIds.chatSeekBar);

        durationText = (TextView) mainView.findViewById(ResourceIds.durationText);
        positionText = (TextView) mainView.findViewById(ResourceIds.positionText);

    }

    /**
     * Static, so one value serves every instance: the player of whichever view most recently had
     * its play button clicked.
     */
    public static ExoPlayer lastPlayer;

    /**
     * Static hook, one for all instances, given the player about to play on each play click before
     * its state changes.
     */
    public static PlayRequestListener playRequestListener;


    /**
     * Loading finished: the shown button follows playWhenReady and the progress bar is removed
     * with GONE; while loading, the progress bar is shown over whichever button is visible.
     */
    @Override
    public void onIsLoadingChanged(boolean loading) {
        if (!loading) {
            if (player.getPlayWhenReady()) {
                showPauseButton();
            } else {
                showPlayButton();
            }
            progressBar.setVisibility(View.GONE);
        } else {
            showProgressBar();
        }
    }

    /**
     * Null before a URL is loaded and after the view is detached.
     */
    public ExoPlayer getSimpleExoPlayer() {
        return player;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    /**
     * Does nothing for a null or empty URL, which is what an attach before any load passes in.
     */
    public void loadAudio(String audioUrl, double bannerAudioLength, Context appContext) {

        LogInstrumentation.e("init exoplayer", "init");

        if (audioUrl != null && !audioUrl.isEmpty()) {
            url = audioUrl;
            audioLength = bannerAudioLength;

            // The progress bar shows and the play button is removed until a loading or READY
            // callback picks a button.
            progressBar.setVisibility(View.VISIBLE);

            playButton.setVisibility(View.GONE);

            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(appContext);
            player = builder.build();
            player.setSeekParameters(null);

            // Upstream network source; the cache factory below wraps it.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                    Util.getUserAgent(getContext(), "KnowNuggetsSDK"));
            // Create a media source using the supplied URI.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(audioUrl));

            // Audio is read through the "bannerAudio" cache
            CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                    .setCache(VideoCacheManager.getSimpleCache(appContext, "bannerAudio"))
                    .setUpstreamDataSourceFactory(dataSourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

            // The media source reads through the cache factory; with FLAG_IGNORE_CACHE_ON_ERROR,
            // reads after a cache error bypass the cache and go to the network source.
            ProgressiveMediaSource audioSourceCache = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                    .createMediaSource(mediaItem);


            player.prepare(audioSourceCache);
            player.addListener(this);

            // The duration text comes from the passed length, not the player. Example: 125.7 s
            // gives minutes (int) 125 / 60 = 2 and seconds 125.7 % 60 = 5.7, shown as 02:05.
            if (bannerAudioLength != 0) {
                double minutes = (int) bannerAudioLength / 60;
                double seconds = bannerAudioLength % 60;
                String myDuration = String.format("%02d:%02d", (int) minutes, (int) seconds);
                // The seek bar max is set here only if the player already reports a positive
                // duration; the play click sets it again.
                if (player.getDuration() > 0) {
                    seekBar.setMax((int) player.getDuration());
                }
                durationText.setText(myDuration);

            }


            // Also restarts the progress loop, cancelling any tick already queued.
            bindListeners();
        }
    }


    /**
     * Shows play and hides both pause and the progress bar, keeping their space with INVISIBLE.
     */
    public void showPlayButton() {
        playButton.setVisibility(VISIBLE);
        pauseButton.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // READY removes the progress bar and picks the button from playWhenReady; BUFFERING shows
        // the progress bar; other states leave the UI unchanged.
        if (playbackState == Player.STATE_READY) {
            progressBar.setVisibility(View.GONE);
            if (player.getPlayWhenReady()) {
                showPauseButton();
            } else {
                showPlayButton();
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            // Display buffering UI.
            showProgressBar();
        }
    }

    //seekbar
    private final ChatAudioPlayerView.ChatProgressHandler handler = new ChatAudioPlayerView.ChatProgressHandler(this);
    /**
     * Field initializers run before the constructor body, so the loop objects exist before
     * inflation; both hold this view only weakly.
     */
    private final ChatAudioPlayerView.ChatProgressRunnable progressRunnable = new ChatAudioPlayerView.ChatProgressRunnable(this);

    /**
     * Any message it receives posts the runnable again; the handler is bound to the looper of the
     * thread that creates the view.
     */
    private static final class ChatProgressHandler extends Handler {
        private WeakReference owner;

        public ChatProgressHandler(ChatAudioPlayerView audioPlayerView) {
            this.owner = new WeakReference(audioPlayerView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ChatAudioPlayerView playerView = (ChatAudioPlayerView) owner.get();
            // No repost once the view is collected, which ends the loop.
            if (playerView == null) return;
            post(playerView.progressRunnable);

        }
    }

    /**
     * One tick: while playback is wanted, copies the position into the texts and seek bar and
     * stops playback at the end of the clip.
     */
    private static final class ChatProgressRunnable implements Runnable {
        private WeakReference owner;

        public ChatProgressRunnable(ChatAudioPlayerView audioPlayerView) {
            this.owner = new WeakReference(audioPlayerView);
        }

        @Override
        public void run() {
            ChatAudioPlayerView playerView = (ChatAudioPlayerView) owner.get();
            if (playerView == null) return;

            try {
                ExoPlayer player = playerView.player;

                if (player != null && playerView.seekBar != null) {
                    if (player.getPlayWhenReady()) {
                        // Example: 61 500 ms is 61 s, so 1 minute and 1 second, shown as 01:01.
                        long elapsedMinutes = (playerView.player.getCurrentPosition() / 1000) % 3600 / 60;
                        long elapsedSeconds = (playerView.player.getCurrentPosition() / 1000) % 60;

                        String elapsedTime = "00:00";

                        // Only a non-zero seconds part is formatted; otherwise 00:00 is shown.
                        if (elapsedSeconds > 0) {
                            elapsedTime = String.format(Locale.getDefault(), "%02d:%02d", elapsedMinutes, elapsedSeconds);
                            playerView.positionText.setText(elapsedTime);
                        } else {
                            playerView.positionText.setText(elapsedTime);
                        }

                        // This setProgress also reaches onProgressChanged, which copies the value
                        // into savedPosition.
                        playerView.seekBar.setProgress((int) (playerView.player.getCurrentPosition()));

                        playerView.showPauseButton();


                        // End check in 100 ms buckets, with the int cast applied to the position
                        // before dividing; at the end playback stops, the play button returns and
                        // savedPosition goes back to 0.
                        if ((int) playerView.player.getCurrentPosition() / 100 == playerView.player.getDuration() / 100) {

                            playerView.showPlayButton();
                            playerView.player.setPlayWhenReady(false);
                            playerView.savedPosition = 0;

                        }
                    }
                }


            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                // Reschedules through the handler in every case, including exceptions and idle
                // ticks.
                playerView.handler.sendEmptyMessageDelayed(1, 100);
            }
        }
    }


    /**
     * Replaces all control listeners and restarts the progress loop; loadAudio calls it after each
     * new player is built.
     */
    public void bindListeners() {

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ExoPlayer player = ChatAudioPlayerView.this.player;
                if (player != null) {
                    // Outside code hears of the request before this player's state changes, and
                    // lastPlayer then records this player.
                    if (playRequestListener != null) {
                        playRequestListener.onPlayRequested(player);
                    }
                    lastPlayer = ChatAudioPlayerView.this.player;

                    String timeString = null;

                    // Example: a duration of 125 000 ms gives 125 s, minutes (125 % 3600) / 60 = 2
                    // and seconds 125 % 60 = 5, shown as 02:05.
                    long durationInSeconds = lastPlayer.getDuration() / 1000;
                    long durationInHours = durationInSeconds % 3600;
                    long durationInMinutes = durationInHours / 60;
                    durationInSeconds = ChatAudioPlayerView.this.player.getDuration() / 1000;

                    // Java's remainder keeps the sign of the dividend, so the test below passes
                    // for any duration of zero or more seconds and for a negative one only when
                    // the remainder is 0.
                    long remainderSeconds = durationInSeconds + 1;
                    long remaining = remainderSeconds % 60;
                    if (remaining >= 0) {
                        showProgressBar();

                        timeString = String.format("%02d:%02d", durationInMinutes, durationInSeconds % 60);

                        // Max in milliseconds, matching getCurrentPosition, setProgress and
                        // seekTo.
                        seekBar.setMax((int) ChatAudioPlayerView.this.player.getDuration());

                        durationText.setText(timeString);

                        // Hides the progress bar shown just above, so the click leaves the pause
                        // button showing.
                        showPauseButton();

                        long playerPositionInInts = (int) ChatAudioPlayerView.this.player.getCurrentPosition() / 100;
                        long playerDurationInInts = (ChatAudioPlayerView.this.player.getDuration() / 100);

                        // A clip at its end by the 100 ms bucket test restarts from 0; otherwise a
                        // non-zero savedPosition is sought, which brings a player rebuilt after a
                        // detach back to where playback stood.
                        if ((playerPositionInInts) == playerDurationInInts) {
                            ChatAudioPlayerView.this.player.seekTo(0);
                        } else {
                            int savedSeekPosition = savedPosition;
                            if (savedSeekPosition != 0) {
                                ChatAudioPlayerView.this.player.seekTo(savedSeekPosition);
                            }
                        }
                        ExoPlayer currentPlayer = ChatAudioPlayerView.this.player;
                        if (currentPlayer != null) {
                            currentPlayer.setPlayWhenReady(true);
                        }
                    }
                }
            }
        });

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button is shown even with no player; savedPosition keeps the last
                // progress for the next play click.
                showPlayButton();

                ExoPlayer player = ChatAudioPlayerView.this.player;
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
            }
        });

        // Any tick already queued, as a posted runnable or as delayed message 1, is cancelled
        // first so repeated loads keep a single loop running.
        handler.removeCallbacks(progressRunnable);
        handler.removeMessages(1);
        handler.postDelayed(progressRunnable, 100);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ExoPlayer player = ChatAudioPlayerView.this.player;
                if (player != null) {
                    // Only drags seek the player; the loop's own setProgress calls would otherwise
                    // seek it every 100 ms.
                    if (fromUser) {
                        player.seekTo(progress);
                    }
                }
                // Recorded for every change, user drag or the loop's setProgress, so savedPosition
                // follows the shown progress.
                savedPosition = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    public interface PlayRequestListener {
        void onPlayRequested(ExoPlayer requester);
    }


    /**
     * The attribute set is read at once to choose and inflate the layout.
     */
    public ChatAudioPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initFromAttributes(context, attributeSet);
    }

    /**
     * An existing player gets this view registered again as listener; without one the player is
     * rebuilt from the stored url and audioLength, and with url still empty loadAudio returns
     * without work.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogInstrumentation.e("attach exoplayer", "on attach");

        if (player != null) {
            player.addListener(this);
        } else {
            loadAudio(url, audioLength, getContext());
        }
    }

    /**
     * Stops the loop, then stops and frees the player; clearing the field lets the next attach
     * rebuild it through loadAudio.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(progressRunnable);
        handler.removeMessages(1);

        if (player != null) {
            player.stop();
            player.release();
            player = null;
            LogInstrumentation.e("gone exoplayer", "detach");
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * The returned bundle holds url, audioLength and the superclass state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        LogInstrumentation.e("save exoplayer", "on save");

        // The superclass state goes into the bundle under superState so onRestoreInstanceState can
        // unwrap it; Android saves view state only for views that have an ID.
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);
        bundle.putString("url", url);
        bundle.putDouble("audioLength", audioLength);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        LogInstrumentation.e("restore exoplayer", "on restore");

        // Any state that is not a Bundle goes to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // A missing url falls back to the empty string, which loadAudio ignores.
            url = bundle.getString("url", "");
            audioLength = bundle.getInt("audioLength", 0);
            // The superclass must get back the state it saved, not the bundle around it.
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }
}
