/*
 * Plays one audio URL through ExoPlayer with a play button, a progress bar and an elapsed-time
 * label, without tracking consumption or coordinating with the social feed view. setupPlayer
 * stores audioNarrateCallBack and usually builds the player, or a tap builds it later. Player
 * state changes come back through onPlayerStateChanged into handlePlaybackState. The first READY
 * builds a runnable that refreshes the bar and label every 100 ms on the main-thread handler.
 * Nothing in the class stops that loop except releasePlayer, which also pauses and releases the
 * player.
 */
package com.renrirel.knownuggetssdk.lms.views.customviews

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ExoPlaybackException
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.lms.views.coursecards.CourseCardBaseView
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver
import app.databinding.ProgressBinding
class AudioPlayProgressView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet?) :
        RelativeLayout(context, attrs),
        Player.Listener {

    /**
     * Inflated and attached in init, so it is always set before any click or callback.
     */
    lateinit var binding: ProgressBinding
    lateinit var exoPlayer: SimpleExoPlayer
    lateinit var audioNarrateCallBack: CourseCardBaseView.AudioPlaybackListener
    private val handler = Handler(Looper.getMainLooper())
    var runnable: Runnable? = null
    /**
     * initPlayer overwrites this with the result of MediaUrlResolver.rewriteUrl before parsing it.
     */
    var audioUrl: String = ""
    var autoPlay = true
    /**
     * Marks that the next READY is the first one for the current player, and setupPlayer sets it
     * back to true.
     */
    var beginPlayer = true

    init {
        initBinding(context, null)
    }

    private fun initBinding(context: Context?, attrs: AttributeSet?) {
        binding = ProgressBinding.inflate(LayoutInflater.from(context), this, true)
        setupClickListener(context)
    }

    private fun setupClickListener(context: Context?) {
        binding.playButtonLayout.setOnClickListener { onPlayClicked(it) }
    }

    private fun onPlayClicked(view: View) {
        togglePlayback()
    }

    /**
     * Needs exoPlayer to be initialized; togglePlayback, pausePlayback and releasePlayer check
     * this before calling.
     */
    private fun setPlayingState(isPlay: Boolean) {
        setButtonOnTheme(isPlay)
        exoPlayer.setPlayWhenReady(isPlay)
        binding.loader.visibility = GONE
    }

    private fun handlePlaybackState(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            // ready
            3 -> {
                // READY can arrive again after buffering or seeking, so only the first runs setup,
                // and later ones just match the icon to playWhenReady.
                if (beginPlayer) {
                    startProgressUpdates()
                    // Posts the runnable for the first time, starting the 100 ms loop.
                    updateProgressTimer(false)
                    audioNarrateCallBack.onAudioStarted()
                    if (autoPlay) setPlayingState(true)
                    beginPlayer = false
                } else {
                    if (exoPlayer != null && playWhenReady) {
                        setButtonOnTheme(true)
                    } else {
                        setButtonOnTheme(false)
                    }
                }
            }

            // ended
            4 -> {
                setPlayingState(false)
                audioNarrateCallBack.onAudioEnded()
                // Rewinds so the next tap replays from the start, and clears the bar at once.
                exoPlayer.seekTo(0)
                binding.progressBar.progress = 0
            }
        }
    }

    private fun startProgressUpdates() {
        // Duration and position are both in milliseconds, so position can be used as progress with
        // no scaling.
        binding.progressBar.max = exoPlayer.duration.toInt()
        binding.progressBar.progress = 0
        runnable = Runnable {
            // Reposts itself before updating, and this view has no attach or detach hooks, so the
            // loop runs until releasePlayer removes it.
            updateProgressTimer(false)
            binding.progressBar.progress = exoPlayer.currentPosition.toInt()
            binding.timeText.text = formatTime(exoPlayer.currentPosition)
        }
    }

    private fun formatTime(currentPosition: Long): String {
        // e.g. 65000 ms gives 65 s, which is "01:05", and hours are dropped by the modulo 3600.
        return String.format("%02d:%02d", (currentPosition / 1000) % 3600 / 60, currentPosition / 1000 % 60)
    }

    private fun updateProgressTimer(isStop:Boolean) {
        // Has no effect while runnable is still null, before the first READY.
        if (!isStop) runnable?.let { handler.postDelayed(it, 100) }
        else runnable?.let{ handler.removeCallbacks(it) }
    }

    private fun initPlayer() {
        exoPlayer = SimpleExoPlayer.Builder(context).build()
        val component = DefaultDataSourceFactory(context, Util.getUserAgent(context, "KnowNuggetsSDK"))
        audioUrl = MediaUrlResolver.rewriteUrl(audioUrl)
        val mediaSource = ProgressiveMediaSource.Factory(component).createMediaSource(MediaItem.fromUri(Uri.parse(audioUrl)))
        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.addListener(this)
        // Loading is asynchronous, and READY comes later through the listener registered just
        // above.
        exoPlayer.prepare()
    }

    /**
     * The first tap only builds the player, with no loader shown here, and playback starts on
     * READY when autoPlay is true.
     */
    private fun togglePlayback() {
        if (this::exoPlayer.isInitialized) setPlayingState(!exoPlayer.playWhenReady)
        else initPlayer()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setButtonOnTheme(isPlay: Boolean) {
        if (isPlay) binding.playButton.setImageDrawable(context?.resources?.getDrawable(DrawableIds.playingStateIcon))
        else binding.playButton.setImageDrawable(context?.resources?.getDrawable(DrawableIds.pausedStateIcon))
    }

    /**
     * With ignoreSetup true, building the player waits for the first tap.
     */
    fun setupPlayer(audioNarrateCallBack: CourseCardBaseView.AudioPlaybackListener, ignoreSetup: Boolean = false) {
        this.audioNarrateCallBack = audioNarrateCallBack
        setButtonOnTheme(false)
        beginPlayer = true
        if (!ignoreSetup) initPlayer()
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
    }

    fun pausePlayback() {
        // Does nothing before a player exists.
        if (this::exoPlayer.isInitialized) setPlayingState(false)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        handlePlaybackState(playWhenReady, playbackState)
    }

    /**
     * Pauses and removes the pending tick before release, so no later tick reads position from the
     * released player; it does nothing if no player was ever built.
     */
    fun releasePlayer(){
        if (this::exoPlayer.isInitialized) {
            setPlayingState(false)
            updateProgressTimer(true)
            exoPlayer.release()
            binding.progressBar.progress = 0
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

    }
}
