/*
 * A play/pause icon that streams one audio URL through an ExoPlayer and keeps the icon in step
 * with the player. The caller assigns audioUrl and optionally calls setAutoPlay and
 * setBlackButton, then calls setup, which stores the listener, shows the paused icon and builds
 * the player. initPlayer reads audioUrl only at that moment. State changes return through
 * onPlayerStateChanged into handlePlaybackState, which swaps the icon, reports start and end to
 * the listener and rewinds at the end. Taps, pausePlayback and releasePlayer all check
 * isInitialized first, so calls made before setup do nothing.
 */
package com.renrirel.knownuggetssdk.lms.views.customviews

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import app.databinding.IconBinding
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.lms.views.coursecards.CourseCardBaseView
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver
class AudioPlayView(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), Player.Listener {
    lateinit var binding: IconBinding
    /**
     * Chooses the black drawable set. It is read on every icon change, not only in setup.
     */
    private var blackButton = false
    /**
     * One-shot flag: it is consumed by the first ready state after setup.
     */
    private var autoPlay = false
    /**
     * It exists only after setup calls initPlayer.
     */
    lateinit var exoPlayer: SimpleExoPlayer
    lateinit var audioNarrateCallBack: CourseCardBaseView.AudioPlaybackListener
    /**
     * Must be set before setup. initPlayer replaces it with the resolved URL.
     */
    var audioUrl: String = ""

    init {
        initView(context, null)
    }

    /**
     * The icon changes at once. The player's own state callbacks follow later.
     */
    private fun updatePlayback(isPlay: Boolean) {
        setButtonOnTheme(isPlay)
        exoPlayer?.setPlayWhenReady(isPlay)
    }

    private fun handlePlaybackState(
        playWhenReady: Boolean, playbackState: Int
    ) {
        when (playbackState) {
            // playback ended
            4 -> {
                updatePlayback(false)
                audioNarrateCallBack.onAudioEnded()
                // playWhenReady was already set false, so the rewind leaves playback paused at the
                // start and the next tap replays from the beginning.
                exoPlayer.seekTo(0)
            }

            // ready to play
            3 -> {
                if (autoPlay) {
                    audioNarrateCallBack.onAudioStarted()
                    updatePlayback(true)
                    // The flag is cleared so that later ready states, such as the one after the
                    // rewind at the end, take the else branch and only refresh the icon.
                    autoPlay = false
                } else {
                    // Without autoPlay, the icon follows whatever playWhenReady the player
                    // reports.
                    if (exoPlayer != null && playWhenReady) {
                        setButtonOnTheme(true)
                    } else {
                        setButtonOnTheme(false)
                    }
                }
            }
        }
    }

    private fun initPlayer() {
        exoPlayer = SimpleExoPlayer.Builder(context).build()
        val pdfDataSourceFactory =
            com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, Util.getUserAgent(context, "KnowNuggetsSDK"))

        // The rewritten URL is written back to audioUrl before the media item is built.
        audioUrl = MediaUrlResolver.rewriteUrl(audioUrl)

        val pdfFile = MediaItem.fromUri(Uri.parse(audioUrl))
        val mediaSource =
            ProgressiveMediaSource.Factory(pdfDataSourceFactory)
                .createMediaSource(pdfFile)

        exoPlayer?.setMediaSource(mediaSource)
        // Registering this view makes the player call onPlayerStateChanged and onPlayerError.
        exoPlayer?.addListener(this)
        // prepare starts loading. The ready state later reaches handlePlaybackState, where
        // autoPlay is applied.
        exoPlayer?.prepare()
    }

    private fun togglePlayback() {
        if (::exoPlayer.isInitialized) {
            // Inverts the current play intent. For example, if the icon shows paused and
            // playWhenReady is false, a tap sets it to true and shows the playing icon.
            updatePlayback(!exoPlayer.playWhenReady)
        }
    }

    private fun setupClickListener(context: Context) {
        binding.icon.setOnClickListener { v ->
            togglePlayback()
        }
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        binding = IconBinding.inflate(LayoutInflater.from(context), this, true)

        setupClickListener(context)
    }

    /**
     * Picks one of four drawables from two flags: blackButton selects the set and isPlay selects
     * playing or paused.
     */
    private fun setButtonOnTheme(isPlay: Boolean) {
        if (blackButton) {
            if (isPlay) binding.icon.setImageDrawable(
                context?.resources?.getDrawable(
                    DrawableIds.audioPlayingBlack
                )
            )
            else binding.icon.setImageDrawable(
                context?.resources?.getDrawable(
                    DrawableIds.audioPausedBlack
                )
            )

        } else {
            if (isPlay) binding.icon.setImageDrawable(
                context?.resources?.getDrawable(
                    DrawableIds.audioPlaying
                )
            )
            else binding.icon.setImageDrawable(
                context?.resources?.getDrawable(
                    DrawableIds.audioPaused
                )
            )
        }
    }

    fun pausePlayback() {
        if (::exoPlayer.isInitialized) {
            updatePlayback(false)
        }
    }

    /**
     * Shows the paused icon before releasing, so the view is not left showing the playing state.
     */
    fun releasePlayer() {
        if (::exoPlayer.isInitialized) {
            updatePlayback(false)
            exoPlayer?.release()
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        // Any playback error releases the player, and the icon is left as it was.
        exoPlayer?.release()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        handlePlaybackState(playWhenReady, playbackState)
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun setBlackButton(blackButton: Boolean) {
        this.blackButton = blackButton
    }

    fun setup(
        audioNarrateCallBack: CourseCardBaseView.AudioPlaybackListener
    ) {
        this.audioNarrateCallBack = audioNarrateCallBack
        setButtonOnTheme(false)
        initPlayer()
    }

}
