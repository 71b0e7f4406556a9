/*
 * A LinearLayout that inflates an embedded YouTube IFrame player, binds it to the hosting
 * activity's lifecycle and initializes it by hand with the IFrame's own controls hidden. Once the
 * player reports ready, it installs a trimmed default UI and loads the pending videoId. Each
 * playback tick moves the optional seek bar and time labels and checks a consumption threshold,
 * which can depend on the duration reported by onVideoDuration. A seek bar listener is attached
 * whenever playback starts, and the end of a video rewinds and pauses the player.
 */
package com.renrirel.knownuggetssdk.youtubePlayer

import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.DefaultPlayerUiController as PlayerUiController

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer as PlayerApi
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener as PlayerListener

import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions as PlayerOptions

class YoutubePlayerIFrameView : LinearLayout, PlayerListener {
    private var playerView: YouTubePlayerView? = null
    /**
     * Stays null until onReady, so reloadVideo, playVideo and pauseVideo do nothing with the
     * player before then.
     */
    private var youTubePlayer: PlayerApi? = null
    var videoId: String? = null
    var totalDurationView: TextView? = null
    var currentDurationView: TextView? = null
    var seekBar: SeekBar? = null
    /**
     * True while the user drags the seek bar, so playback ticks don't pull the thumb away from the
     * finger.
     */
    var stopSeek = false
    /**
     * OnConsumptionTimeReached fires on every progress tick past the threshold, not once, and
     * OnVideoEnded fires when the player reports ENDED.
     */
    var consumptionTimeReachedCallBack: ConsumptionTimeReachedCallBack? = null
    var youtubeVideoListener: YoutubeVideoListener? = null

    // Consumption threshold configuration. Use one of:
    //   - consumptionTimeInSec: absolute seconds
    //   - consumptionTimeInPercentage: percent of video length
    // Default behavior (if neither is set) is 30 seconds.
    var consumptionTimeInSec: Int = 0
    /**
     * Used only when consumptionTimeInSec is 0 and a duration has already arrived.
     */
    var consumptionTimeInPercentage: Long = 0
    /**
     * Set by setTotalDuration and stays 0 until the player reports a duration, which forces the
     * 30-second fallback.
     */
    var videoTotalDuration: Float = 0f

    interface ConsumptionTimeReachedCallBack {
        fun OnConsumptionTimeReached()
        fun OnVideoEnded()
    }

    interface YoutubeVideoListener {
        fun onVideoReady()
    }

    /**
     * When the player is not ready yet, only the id is stored, and onReady loads it later.
     */
    fun reloadVideo(videoId: String) {
        this.videoId = videoId
        if (youTubePlayer != null) {
            youTubePlayer?.loadVideo(videoId, 0f)
        }
    }

    /**
     * Every constructor runs init, which casts the context to AppCompatActivity, so the view must
     * be inflated from such an activity.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    // Compute the applicable consumption threshold in seconds with safe fallbacks.
    private fun computeConsumptionThreshold(): Int {
        // If explicit seconds are provided, use them.
        if (consumptionTimeInSec != 0) return consumptionTimeInSec

        // If percentage is provided and we know total duration, compute accordingly.
        if (consumptionTimeInPercentage > 0 && videoTotalDuration > 0f) {
            // For example, a 240-second video at 25 percent gives 240 * 25 / 100 = 60 seconds, and
            // the fractional part is truncated.
            return (videoTotalDuration * consumptionTimeInPercentage / 100).toInt()
        }

        // Default fallback: 30 seconds.
        return 30
    }

    private fun checkConsumptionTime(duration: Float) {
        val threshold = computeConsumptionThreshold()
        // The comparison is strict: with a threshold of 30, a tick at 30.0 does not fire but one
        // at 30.5 does.
        if (duration > threshold) {
            consumptionTimeReachedCallBack?.OnConsumptionTimeReached()
        }
    }

    private fun attachSeekBarListener(youTubePlayer: PlayerApi) {
        // Each call replaces the previous listener, and the new one captures the player passed in.
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // ignore
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                stopSeek = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    // Progress counts whole seconds because setTotalDuration sets the seek bar max
                    // to the duration in seconds.
                    youTubePlayer.seekTo(it.progress.toFloat())
                    stopSeek = false
                }
            }
        })
    }

    private fun setCurrentDuration(duration: Float) {
        if (!stopSeek) {
            seekBar?.progress = duration.toInt()
        }
        // For example, 125.7 seconds gives 125.7 / 60 = 2 minutes and 125 % 60 = 5 seconds, so
        // "02:05", and minutes above 99 print more digits.
        val formatedTime = String.format(
            "%02d:%02d",
            (duration / 60).toLong(),
            duration.toLong() % 60
        )
        currentDurationView?.text = formatedTime
        checkConsumptionTime(duration)
    }

    private fun setTotalDuration(duration: Float) {
        videoTotalDuration = duration
        val formatedTime = String.format("%02d:%02d", (duration / 60).toLong(), duration.toLong() % 60)
        totalDurationView?.text = formatedTime
        // Truncated to whole seconds, so a 90.8-second video gets a max of 90.
        seekBar?.max = duration.toInt()
    }

    fun init() {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(LayoutIds.youtubePlayerIframeView, this, true)
        playerView = view.findViewById(ResourceIds.youtubePlayerView)
        // As a lifecycle observer the player view follows the activity's lifecycle events.
        playerView?.let { (context as AppCompatActivity).lifecycle.addObserver(it) }
        // This view receives its own player events through the PlayerListener callbacks below.
        playerView?.addYouTubePlayerListener(this)
        initialize()
    }

    fun initialize() {
        // the player is initialized manually below
        playerView?.setEnableAutomaticInitialization(false)


        val playerOptions = PlayerOptions.Builder(context)
                .controls(0)
                .build()

        // controls(0) hides the IFrame's native controls, and passing this as listener means
        // onReady eventually runs.
        playerView?.initialize(this, true, playerOptions)
    }

    override fun onApiChange(youTubePlayer: PlayerApi) {}

    override fun onCurrentSecond(youTubePlayer: PlayerApi, second: Float) {
        setCurrentDuration(second)
    }

    override fun onError(youTubePlayer: PlayerApi, error: PlayerError) {}

    override fun onPlaybackQualityChange(youTubePlayer: PlayerApi, playbackQuality: PlaybackQuality) {}

    override fun onPlaybackRateChange(youTubePlayer: PlayerApi, playbackRate: PlaybackRate) {}

    /**
     * The listener is notified before the player is stored, so playVideo or pauseVideo called from
     * inside onVideoReady finds no player.
     */
    override fun onReady(youTubePlayer: PlayerApi) {
        youtubeVideoListener?.onVideoReady()
        this.youTubePlayer = youTubePlayer

        playerView?.let {
            // The default controller is used with its fullscreen, YouTube, time, duration, menu
            // and title elements hidden, and its root becomes the custom UI.
            val playerUi = PlayerUiController(it, youTubePlayer).apply {
                showFullscreenButton(false)
                showYouTubeButton(false)
                showCurrentTime(false)
                showDuration(false)
                showMenuButton(false)
                showVideoTitle(false)
            }

            it.setCustomPlayerUi(playerUi.getRootView())
        }

        if (videoId != null) youTubePlayer.loadVideo(videoId!!, 0f)
    }

    override fun onStateChange(youTubePlayer: PlayerApi, state: PlayerState) {
        // PLAYING is reported again after every pause or seek, so the seek bar listener is
        // re-attached each time.
        if (state === PlayerState.PLAYING) {
            // Playback started
            attachSeekBarListener(youTubePlayer)
        } else if (state === PlayerState.ENDED) {
            // The callback runs first, then the player rewinds and pauses, and
            // setCurrentDuration(0F) resets the seek bar and label; 0 does not exceed a
            // non-negative threshold, so this reset fires no consumption callback.
            consumptionTimeReachedCallBack?.OnVideoEnded()
            youTubePlayer.seekTo(0f)
            youTubePlayer.pause()
            setCurrentDuration(0F)
        }
    }

    override fun onVideoDuration(youTubePlayer: PlayerApi, duration: Float) {
        setTotalDuration(duration)
    }

    override fun onVideoId(youTubePlayer: PlayerApi, videoId: String) {}

    override fun onVideoLoadedFraction(youTubePlayer: PlayerApi, loadedFraction: Float) {}

    /**
     * Releases the underlying player view.
     */
    fun release() {
        playerView?.release()
    }


    fun playVideo() {
        youTubePlayer?.play()
    }

    fun pauseVideo() {
        youTubePlayer?.pause()
    }
}
