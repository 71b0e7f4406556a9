/*
 * Plays one audio URL through ExoPlayer inside a bordered layout, with a tap target that toggles
 * play and pause, a seek bar and an elapsed-time label. setupPlayer stores audioNarrateCallBack
 * and usually builds the player. A tap before any player exists builds it instead, showing the
 * loader. The player reports state changes back through onPlayerStateChanged into
 * handlePlaybackState, and audioNarrateCallBack must be set through setupPlayer before that first
 * report arrives. The first READY builds a 100 ms refresh runnable on the main-thread handler, and
 * each tick also compares the position with a consumption threshold and calls
 * socialFeedConsumptionListener.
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
import com.renrirel.knownuggetssdk.socialfeed.views.SocialFeedMultiMediaView
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver
import com.renrirel.knownuggetssdk.utils.PrefsStore
import app.databinding.ProgressBorderBinding
class AudioPlayProgressBorderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?) :
    RelativeLayout(context, attrs),
    Player.Listener {

    lateinit var binding:ProgressBorderBinding
    lateinit var exoPlayer: SimpleExoPlayer
    lateinit var audioNarrateCallBack: CourseCardBaseView.AudioPlaybackListener
    /**
     * Stays null until the first READY, so updateProgressTimer calls made before then, such as
     * from onAttachedToWindow, post nothing.
     */
    var runnable: Runnable? = null
    var socialFeedConsumptionListener: SocialFeedMultiMediaView.ConsumptionListener? = null
    /**
     * Must be set before initPlayer runs, because initPlayer replaces it with the result of
     * MediaUrlResolver.rewriteUrl.
     */
    var audioUrl:String = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When true, the first READY starts playback with no further tap.
     */
    var autoPlay = true
    /**
     * True means the next READY is the first one for this player, and setupPlayer sets it back to
     * true.
     */
    var beginPlayer = true

    init{
        initBinding(context, null)
    }

    private fun initBinding(context: Context?, attrs: AttributeSet?) {
        binding = ProgressBorderBinding.inflate(LayoutInflater.from(context), this, true)
        setupClickListener(context)
    }

    private fun setupClickListener(context: Context?) {
        binding.frameLayout.setOnClickListener{ onPlayClicked(it) }
    }

    private fun onPlayClicked(view: View) {
        togglePlayback()
    }

    /**
     * Needs exoPlayer to be initialized; togglePlayback and pausePlayback check this before
     * calling. Before starting, it calls stopMedia and setAudioView(this) on the instance from
     * SocialFeedMultiMediaView.getInstance(), and skips both when that instance is null.
     */
    private fun applyPlayState(isPlay: Boolean) {
        if (isPlay){
            SocialFeedMultiMediaView.getInstance()?.stopMedia()
            SocialFeedMultiMediaView.getInstance()?.setAudioView(this)
        }
        setButtonOnTheme(isPlay)
        exoPlayer.setPlayWhenReady(isPlay)
        binding.progressBar.visibility = GONE
    }

    private fun handlePlaybackState(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            // ready
            3 -> {
                binding.progressBar.visibility = GONE
                binding.imageView.visibility = VISIBLE
                // READY can arrive again after buffering or a seek, so the one-time setup is
                // guarded, and later READY events only match the icon to playWhenReady.
                if (beginPlayer) {
                    startProgressUpdates()
                    // startProgressUpdates only builds the runnable; this call posts it for the
                    // first time.
                    updateProgressTimer(false)
                    audioNarrateCallBack.onAudioStarted()
                    if (autoPlay) applyPlayState(true)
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
                applyPlayState(false)
                audioNarrateCallBack.onAudioEnded()
                // Fires at the end as well as from checkConsumption, so a clip that never passes
                // the threshold still reports consumption.
                socialFeedConsumptionListener?.consumeNugget()
                // Rewinds so the next tap replays from the start, and resets the bar now instead
                // of waiting for the next tick.
                exoPlayer.seekTo(0)
                binding.seekBar.progress = 0
            }
        }
    }

    private fun togglePlayback() {
        if (this::exoPlayer.isInitialized) {
            applyPlayState(!exoPlayer.playWhenReady)
        } else {
            // The loader stays visible until READY or applyPlayState hides it.
            binding.progressBar.visibility = VISIBLE
            binding.imageView.visibility = GONE
            initPlayer()
        }
    }

    private fun formatTime(currentPosition: Long): String {
        // Takes minutes modulo one hour and drops the hours, e.g. 125000 ms gives 125 s, which is
        // "02:05", and 3725000 ms also gives "02:05".
        return String.format("%02d:%02d", (currentPosition / 1000) % 3600 / 60, currentPosition / 1000 % 60)
    }

    private fun updateProgressTimer(isStop:Boolean) {
        // Each run of the runnable reposts itself, giving a 100 ms refresh loop on the main
        // thread. Passing true removes the pending post, which ends the loop; the view does that
        // when it is detached and starts the loop again when it is attached.
        if (!isStop) runnable?.let { handler.postDelayed(it, 100) }
        else runnable?.let{ handler.removeCallbacks(it) }
    }

    private fun initPlayer() {
        exoPlayer = SimpleExoPlayer.Builder(context).build()
        val component = DefaultDataSourceFactory(context, Util.getUserAgent(context, "KnowNuggetsSDK"))
        audioUrl = MediaUrlResolver.rewriteUrl(audioUrl)
        val mediaSource = ProgressiveMediaSource.Factory(component).createMediaSource(MediaItem.fromUri(Uri.parse(audioUrl)))
        exoPlayer.setMediaSource(mediaSource)
        // Registering this view is what routes state changes into onPlayerStateChanged.
        exoPlayer.addListener(this)
        // Loading is asynchronous, and READY arrives later through the listener.
        exoPlayer.prepare()
    }

    private fun startProgressUpdates() {
        // Read at the first READY, when the duration is known; the bar works in milliseconds, so
        // currentPosition can be used directly as progress.
        binding.seekBar.max = exoPlayer.duration.toInt()
        binding.seekBar.progress = 0
        runnable = Runnable {
            // Reposts itself first, so the loop keeps going.
            updateProgressTimer(false)
            binding.seekBar.progress = exoPlayer.currentPosition.toInt()
            binding.timeView.text = formatTime(exoPlayer.currentPosition)
            // Runs on every 100 ms tick, so consumeNugget is called again on each tick while the
            // position is past the threshold.
            checkConsumption()
        }
    }

    private fun checkConsumption() {
        // The default of -1 stands for no configured percentage.
        val value = PrefsStore.getLongPrefOrDefault(context, "Knownuggets", "kn_social_media_consume", -1)
        // Threshold in seconds: a percentage of the duration when configured, else 30 seconds
        val progressInSec = if(value == -1L) 30 else {
            // e.g. a value of 50 with a 240000 ms duration gives 240 s × 50 / 100 = 120 s, and
            // because the check is strictly greater in whole seconds, it first triggers at 121 s.
            val durationInSec = exoPlayer.duration / 1000
            (durationInSec * value!! / (100)).toInt()
        }
        val currentProgressInSec = exoPlayer.currentPosition.toInt() / 1000
        if (currentProgressInSec > progressInSec) {
            socialFeedConsumptionListener?.consumeNugget()
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setButtonOnTheme(isPlay: Boolean) {
        if (isPlay) {
            binding.imageView.setImageDrawable(context?.resources?.getDrawable(DrawableIds.playingStateIcon))
        } else {
            binding.imageView.setImageDrawable(context?.resources?.getDrawable(DrawableIds.pausedStateIcon))
        }
    }

    /**
     * With ignoreSetup true, no player is built here, and the first tap builds it through
     * togglePlayback.
     */
    fun setupPlayer(
        audioNarrateCallBack: CourseCardBaseView.AudioPlaybackListener,
        ignoreSetup: Boolean = false
    ) {
        this.audioNarrateCallBack = audioNarrateCallBack
        setButtonOnTheme(false)
        beginPlayer = true
        if (!ignoreSetup) initPlayer()
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
    }

    /**
     * Does nothing before a player exists.
     */
    fun pausePlayback() {
        if (this::exoPlayer.isInitialized) applyPlayState(false)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        handlePlaybackState(playWhenReady, playbackState)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateProgressTimer(false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateProgressTimer(true)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

    }
}
