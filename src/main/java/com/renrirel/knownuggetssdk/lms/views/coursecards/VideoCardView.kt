/*
 * Plays one course-card video, either a URL through ExoPlayer or a YouTube id through an embedded
 * iframe view, chosen from the card payload when setCardData runs. On the ExoPlayer path,
 * setExoplayer builds the player and starts a main-thread polling loop: SeekProgressTask reposts
 * itself every 100 ms through UiHandler, updates the elapsed time and seek bar, marks the card
 * consumed once a threshold second is reached, pauses at the end, and may ask the listener for the
 * next card. The YouTube view reports the threshold and the end through callbacks instead. Both
 * paths share consumptionPending and the consumption map, so the card is reported once. Clicks
 * drive play, pause and orientation, which resize the player container, and stopAndRelease must
 * run before a new player is built and on detach because it stops the loop and frees the player.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ui.PlayerView
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.utils.UIUtils
import com.renrirel.knownuggetssdk.youtubePlayer.YoutubePlayerIFrameView
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import carddata.CardDataAccessor
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * The card is its own ExoPlayer listener and click listener, so player events and clicks on every
 * bound control land in the overrides below.
 */
class VideoCardView(context: Context) : CourseCardBaseView(context), Player.Listener, View.OnClickListener {
    /* ===================== PLAYER CORE ===================== */
    private var player: SimpleExoPlayer? = null
    /**
     * Shows ExoPlayer output and is hidden while the YouTube path is active.
     */
    private var playerView: PlayerView? = null
    /**
     * Gets the video id, the time views, the seek bar and both consumption thresholds in
     * initYoutubePlayer.
     */
    private var youtubePlayerView: YoutubePlayerIFrameView? = null

    /* ===================== CONTAINERS ===================== */
    private var videoContainer: RelativeLayout? = null
    private var playerField: RelativeLayout? = null
    private var controlsLayout: RelativeLayout? = null
    private var scrollView: ScrollView? = null

    /**
     * showExoPlayerView and showYoutubeView keep exactly one of these two containers visible.
     */
    private var exoContainer: LinearLayout? = null
    private var youtubeContainer: LinearLayout? = null

    /* ===================== CONTROL ICONS ===================== */
    private var playIcon: ImageView? = null
    private var pauseIcon: ImageView? = null
    private var rotateIcon: ImageView? = null
    private var fullscreenIcon: ImageView? = null
    private var previousIcon: ImageView? = null
    private var nextIcon: ImageView? = null

    /* ===================== SEEK & PROGRESS ===================== */
    private var progressBar: ProgressBar? = null
    /**
     * Progress and max are in milliseconds of ExoPlayer position. The bar is disabled in
     * bindViews, so only the polling loop moves it.
     */
    private var seekBar: SeekBar? = null
    private var youtubeSeekBar: SeekBar? = null

    /**
     * The polling loop writes mm:ss here, or "00:00" while the position is under one second.
     */
    private var elapsedTextView: TextView? = null
    private var durationText: TextView? = null
    private var currentDurationView: TextView? = null
    private var totalDurationView: TextView? = null

    /* ===================== STATE FLAGS ===================== */
    private var isYoutubeVideo = false
    /**
     * Set from the payload flag isVerticalVideo. It changes the container height, the orientation
     * handling and tap handling, and it allows auto-advance even when autoNext is off.
     */
    private var verticalVideo = false
    private var landscapeRequested = false
    /**
     * Tracks the orientation last requested by toggleOrientation and starts as portrait. It is
     * never read back from the Activity.
     */
    private var isPortrait = true
    /**
     * Read from prefs in bindViews and cleared after the first ready state starts playback, so
     * later ready states do not restart the video.
     */
    private var autoPlay = true
    private var isCardExpanded = true
    /**
     * One-shot guard: it keeps moveToNextCard from firing again on every 100 ms tick while the
     * position stays on the last second.
     */
    private var autoNextPending = true

    /* ===================== CONSUMPTION ===================== */
    private var consumePercent: Long = 0
    /**
     * Taken from each payload entry's "consumeTime". A value of 0 means unset, and with several
     * entries the last one wins.
     */
    private var consumeSeconds = 0
    /**
     * Stays true until the card is reported consumed. The polling loop and the YouTube callbacks
     * both check it and clear it, so consumption is reported only once per view.
     */
    private var consumptionPending: Boolean = true

    /* ===================== PAYLOAD ===================== */
    private var videoUrl: String = ""
    private var gcPkey: String = Helper.getGCPkeyInPref(context)

    /* ===================== UI HANDLER ===================== */
    private val uiHandler = UiHandler(this)
    /**
     * A single instance reused by every loop iteration. setupListeners schedules it first, then
     * its own finally block reschedules it through uiHandler.
     */
    private val seekTask = SeekProgressTask(this)

    /* ===================== INIT ===================== */
    init {
        // Inflating and binding here means every view field is set before setCardData parses the
        // payload.
        initView(context, null)
    }

    /**
     * Bound to the main looper, so the task touches views on the UI thread. The weak reference
     * stops a queued message from keeping the card strongly reachable, and each message posts
     * seekTask once.
     */
    private class UiHandler(activity: VideoCardView) : Handler(Looper.getMainLooper()) {
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get() ?: return
            post(activity.seekTask)
        }
    }

    private class SeekProgressTask(videoCardView: VideoCardView) : Runnable {
        private val activityRef = WeakReference(videoCardView)

        override fun run() {
            val activity = activityRef.get() ?: return
            try {
                if (activity.player != null && activity.seekBar != null && activity.player!!.isPlaying) {
                    // Worked example: position 125000 ms gives 125 s, so cMin 2 and cSec 5, shown
                    // as "02:05". The % 3600 drops whole hours.
                    val cMin = activity.player!!.currentPosition / 1000 % 3600 / 60
                    val cSec = activity.player!!.currentPosition / 1000 % 60
                    val time = activity.player!!.currentPosition / 1000
                    activity.mVideAudioCallback?.onAudioProgress(time)
                    if (time > 0) {
                        LogInstrumentation.d("seekbar", "sec $time")
                        val timeInSecs = time.toInt()
                        // Whole seconds. For example, a 95400 ms duration gives 95.
                        val totalDuration = activity.player?.duration!!.toInt() / 1000
                        if (activity.consumptionPending) {
                            // Example: with a 30 s threshold, this fires on the tick that reads
                            // second 30. Clearing consumptionPending prevents any repeat.
                            if (timeInSecs == activity.computeConsumeTime(totalDuration)) {
                                activity.mConsumptionMap[ConsumptionKeys.videoConsumptionKey()] = true
                                activity.checkAndConsumeCard()
                                activity.consumptionPending = false
                            }
                            // Catches a position that is already past the threshold, for example
                            // when a tick never landed on that exact second.
                            if (timeInSecs >= activity.computeConsumeTime(totalDuration) && activity.consumptionPending) {
                                activity.mConsumptionMap[ConsumptionKeys.videoConsumptionKey()] = true
                                activity.checkAndConsumeCard()
                                activity.consumptionPending = false
                            }
                            LogInstrumentation.d("seekbar", "td $totalDuration")
                            // Covers videos shorter than the threshold. Example: a 20 s video with
                            // the default 30 s threshold never reaches 30, so it is consumed at
                            // second 18.
                            if (totalDuration < activity.computeConsumeTime(totalDuration)) {
                                if (timeInSecs == totalDuration - 2) {
                                    activity.mConsumptionMap[ConsumptionKeys.videoConsumptionKey()] = true
                                    activity.checkAndConsumeCard()
                                    activity.consumptionPending = false
                                }
                            }
                        }
                        val timeInFormat = String.format(Locale.getDefault(), "%02d:%02d", cMin, cSec)
                        activity.elapsedTextView?.text = timeInFormat
                    } else {
                        activity.elapsedTextView?.text = "00:00"
                    }
                    // Progress uses milliseconds, to match the max that updateDurationDisplay sets
                    // from the duration.
                    activity.seekBar?.progress = activity.player?.currentPosition?.toInt()!!
                    activity.showPauseButton()
                    // Compares in tenths of a second. Example: with duration 61234 ms (612), any
                    // position from 61200 to 61299 ms counts as the end, so the video pauses and
                    // the play icon is shown.
                    val position = activity.player?.let { (it.currentPosition.toInt() / 100).toLong() }
                    if (position == activity.player?.duration?.div(100)) {
                        activity.showPlayButton()
                        activity.player?.setPlayWhenReady(false)
                    }

                    // Whole-second equality with the duration; autoNextPending limits moveToNextCard
                    // to one call while time stays on that second, and any earlier second re-arms it.
                    if (time == activity.player!!.duration / 1000 && activity.autoNextPending) {
                        if (activity.autoNext || activity.verticalVideo) {
                            activity.autoNextPending = false
                            activity.mCardConsumptionListener?.moveToNextCard(activity.autoNext)
                        }
                    } else if (time != activity.player!!.duration / 1000) {
                        activity.autoNextPending = true
                    }
                }
            } catch (e: IllegalStateException) {
                // Only IllegalStateException is caught here, and the finally block still
                // reschedules, so such a failure skips a single tick.
                e.printStackTrace()
            } finally {
                // Keeps the loop running about every 100 ms while the card exists.
                // stopProgressTask removes this message and any posted task, which ends the loop.
                activity.uiHandler.sendEmptyMessageDelayed(MESSAGE_ID, 100)
            }
        }

        companion object {
            private const val MESSAGE_ID = 1
        }
    }

    /**
     * Picks the consume second. Example: consumeTime 45 gives 45. With no consumeTime, a percent
     * of 50 on a 200 s video gives 100. Otherwise the result is 30.
     */
    private fun computeConsumeTime(totalSeconds: Int): Int = when {
        consumeSeconds != 0 -> consumeSeconds
        consumePercent > 0 && totalSeconds > 0 -> (totalSeconds * consumePercent / 100L).toInt()
        else -> 30
    }

    /**
     * A pref-wide percentage. computeConsumeTime uses it only when the payload gives no
     * consumeTime.
     */
    private fun loadConsumePercent() {
        consumePercent = PrefsStore.getLongPref(context, "Knownuggets", "kn_consumed_percent")
    }

    /* ===================== PAYLOAD ===================== */
    private fun parsePayloadVideos() {
        // Without card data, or with a "payload" value that is not a map, nothing is loaded and no
        // player is created.
        val payload = mCardData ?: return

        if (payload.containsKey("payload")) {
            val payloadData = payload["payload"] as? HashMap<String, Any> ?: return

            // The first matching key wins, in the order "video", "videos", "youtube", so a payload
            // with both an ExoPlayer list and a YouTube list loads only the ExoPlayer one.
            when {
                payloadData.containsKey("video") && payloadData["video"] is ArrayList<*> ->
                    loadVideoList(payloadData, payloadData["video"] as ArrayList<HashMap<String, Any>>)

                payloadData.containsKey("videos") && payloadData["videos"] is ArrayList<*> ->
                    loadVideoList(payloadData, payloadData["videos"] as ArrayList<HashMap<String, Any>>)

                payloadData.containsKey("youtube") && payloadData["youtube"] is ArrayList<*> ->
                    for (video in payloadData["youtube"] as ArrayList<HashMap<String, Any>>) {
                        // Resets the video part of the consumption map to unconsumed before any
                        // playback can mark it.
                        mConsumptionMap[ConsumptionKeys.videoConsumptionKey()] = false
                        // Set before setYoutubePlayer, because initYoutubePlayer copies this value
                        // into the YouTube view.
                        consumeSeconds = CardDataAccessor.getLongOrDefault(video, "consumeTime", 0L).toInt()
                        if (video["isVerticalVideo"] != null && video["isVerticalVideo"] is Boolean) {
                            val verticalvideo = video["isVerticalVideo"] as Boolean
                            if (verticalvideo) {
                                // Vertical YouTube videos fill the parent's height and also mark
                                // the card as expanded for tap handling.
                                videoContainer?.let {
                                    val param = it.layoutParams as ConstraintLayout.LayoutParams
                                    param.height = ViewGroup.LayoutParams.MATCH_PARENT
                                    isCardExpanded = true
                                    verticalVideo = true
                                    it.layoutParams = param
                                }
                            }
                        }
                        // Entries without a string "id" change flags and layout but create no
                        // player.
                        if (video.containsKey("id") && video["id"] is String) {
                            val videoId = video["id"] as String
                            setYoutubePlayer(videoId)
                        }
                    }
            }
        }
    }

    /**
     * loadConsumePercent runs before parsing so the percent is ready when the YouTube view copies
     * it. The callback then gets zero progress for the new card.
     */
    override fun setCardData(cardData: HashMap<String, Any>) {
        super.setCardData(cardData)
        loadConsumePercent()
        parsePayloadVideos()
        mVideAudioCallback?.onAudioProgress(0L)
    }

    /* ===================== UI INITIALIZERS ===================== */
    private fun initView(context: Context, attrs: AttributeSet?) {
        // Attached to this view, which makes the card the layout's root parent.
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_video_card2, this, true)
        bindViews(view)
    }

    private fun bindViews(view: View) {
        playerView = view.findViewById(R.id.player_view)
        // videoContainer is bound to R.id.playerfield, the view whose taps onClick routes. It is
        // also the view that layout changes resize.
        videoContainer = view.findViewById(R.id.playerfield)
        progressBar = view.findViewById(R.id.progressbar)
        playIcon = view.findViewById(R.id.playButton)
        pauseIcon = view.findViewById(R.id.pauseButton)
        seekBar = view.findViewById(R.id.seek_bar)
        playerField = view.findViewById(R.id.video_container)
        // The user cannot drag it, so its seek listener acts only if it is later enabled.
        seekBar?.isEnabled = false
        durationText = view.findViewById(R.id.exo_duration)
        elapsedTextView = view.findViewById(R.id.exo_position)
        rotateIcon = view.findViewById(R.id.screenrotate)
        scrollView = view.findViewById(R.id.scrollView)
        exoContainer = view.findViewById(R.id.videoplayer)
        youtubeContainer = view.findViewById(R.id.youtubePlayerContainer)
        controlsLayout = view.findViewById(R.id.controls_layout)
        fullscreenIcon = view.findViewById(R.id.screenMaximize)
        youtubePlayerView = view.findViewById(R.id.player_view_new)
        nextIcon = view.findViewById(R.id.exo_next)
        previousIcon = view.findViewById(R.id.exo_prev)

        currentDurationView = view.findViewById(R.id.curent_media_time)
        youtubeSeekBar = view.findViewById(R.id.media_seek_bar)
        youtubeSeekBar?.isEnabled = false // Disabling User control
        totalDurationView = view.findViewById(R.id.total_media_time)
        previousIcon?.setOnClickListener(this)
        nextIcon?.setOnClickListener(this)
        videoContainer?.setOnClickListener(this)
        fullscreenIcon?.setOnClickListener(this)

        // Defaults to true when the pref is missing.
        autoPlay =
            PrefsStore.getBooleanPref(
                context,
                "Knownuggets",
                "autoplay_video",
                true
            )

        // Runs after all fields are bound, so base-class setup sees the inflated hierarchy.
        initBaseView(view)
    }

    /**
     * Each entry may replace the player and overwrite consumeSeconds and the vertical flag. With
     * several entries, the last URL is the one left playing.
     */
    private fun loadVideoList(payload: HashMap<String, Any>, videos: ArrayList<HashMap<String, Any>>) {
        for (video in videos) {
            mConsumptionMap[ConsumptionKeys.videoConsumptionKey()] = false
            val accessor = CardDataAccessor
            consumeSeconds = accessor.getLongOrDefault(video, "consumeTime", 0L).toInt()
            if (video.containsKey("url") && video["url"] is String) {
                val url = accessor.getString(video, "url")
                // Each URL builds a new player; with several entries earlier players are released
                // and replaced.
                setExoplayer(MediaUrlResolver.rewriteUrl(url))
            }
            if (video["isVerticalVideo"] != null && video["isVerticalVideo"] is Boolean) {
                val verticalvideo = video["isVerticalVideo"] as Boolean

                if (verticalvideo) {
                    videoContainer?.let {
                        // Only height is changed, so the generic LayoutParams cast is enough here,
                        // unlike the ConstraintLayout casts elsewhere.
                        val param = it.layoutParams as ViewGroup.LayoutParams
                        param.height = ViewGroup.LayoutParams.MATCH_PARENT
                        verticalVideo = true
                        it.layoutParams = param
                    }
                }
            }
        }
    }

    /* ===================== PLAYER LISTENER ===================== */
    override fun onIsLoadingChanged(isLoading: Boolean) {
        // While loading, the spinner shows. Afterwards the icon follows isPlaying, or shows play
        // when there is no player.
        super.onIsLoadingChanged(isLoading)
        updatePlaybackUi(isLoading)
    }

    /**
     * Forwards the play state to onPlayerStateChange, which holds the ready and buffering logic.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        onPlayerStateChange(playWhenReady, playbackState)
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        onPlayerErrorHandled(error)
    }

    /* ===================== UI UPDATES ===================== */
    private fun updatePlaybackUi(isLoading: Boolean) {
        if (isLoading) {
            showProgressBar()
        } else if (player != null) {
            if (player!!.isPlaying) {
                showPauseButton()
            } else {
                showPlayButton()
            }
            hideProgressBar()
        } else {
            showPlayButton()
            hideProgressBar()
        }
    }

    private fun hideProgressBar() {
        progressBar?.visibility = View.GONE
    }

    private fun showProgressBar() {
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Both icon helpers also set the spinner to INVISIBLE, which keeps its space, while
     * hideProgressBar uses GONE.
     */
    private fun showPlayButton() {
        playIcon?.visibility = View.VISIBLE
        pauseIcon?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
    }

    private fun showPauseButton() {
        playIcon?.visibility = View.INVISIBLE
        pauseIcon?.visibility = View.VISIBLE
        progressBar?.visibility = View.INVISIBLE
    }

    private fun onYoutubeReady() {
    }

    /* ===================== PLAYER SETUP ===================== */
    private fun setExoplayer(url: String) {
        // Releasing first removes the old player's listener and stops its polling loop before a
        // new one starts. autoNextPending is re-armed for the new video.
        showExoPlayerView()

        stopAndRelease()
        autoNextPending = true
        player = SimpleExoPlayer.Builder(context).build()
        playerView?.player = player
        val dataSourceFactory =
            com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(
                context,
                Util.getUserAgent(
                    context,
                    "KnowNuggetsSDK"
                )
            )
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        // ProgressiveMediaSource plays a single media file from the URL. Adaptive streams are not
        // handled here.
        val mediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        player?.setMediaSource(mediaSource)
        player?.prepare()
        // Added after prepare, so state changes reach onPlayerStateChanged from the first
        // buffering and ready events.
        player?.addListener(this)
        setupListeners()
    }

    /**
     * Hooks up the icons and starts the polling loop 100 ms later. setExoplayer calls it after
     * stopAndRelease has cleared any earlier loop.
     */
    fun setupListeners() {
        playIcon?.setOnClickListener(this)
        pauseIcon?.setOnClickListener(this)
        rotateIcon?.setOnClickListener(this)
        uiHandler.postDelayed(seekTask, 100L)
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Seeks only for user drags, and treats progress as milliseconds because the bar's
                // max is the duration in ms.
                if (player != null && fromUser) {
                    player!!.seekTo(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    private fun setPlayerControlsData(totalDuration: Double) {
        durationText?.text = TimeAgo.getDuration(totalDuration)
    }

    /* ===================== YOUTUBE ===================== */
    private fun setYoutubePlayer(url: String) {
        // isYoutubeVideo later makes toggleOrientation restore the default layout when returning
        // to portrait.
        isYoutubeVideo = true
        showYoutubeView()
        resetTimeText()
        initYoutubePlayer(url)
        onYoutubeReady()
    }

    private fun initYoutubePlayer(videoId: String) {
        // Needs the view bound by bindViews, because the !! throws if R.id.player_view_new is
        // missing.
        youtubePlayerView!!.videoId = videoId
        youtubePlayerView!!.currentDurationView = currentDurationView
        youtubePlayerView!!.totalDurationView = totalDurationView
        youtubePlayerView!!.seekBar = youtubeSeekBar
        // These are copied once, so later changes to consumeSeconds or consumePercent do not reach
        // the YouTube view.
        youtubePlayerView!!.consumptionTimeInSec = consumeSeconds
        youtubePlayerView!!.consumptionTimeInPercentage = consumePercent
        youtubePlayerView!!.consumptionTimeReachedCallBack = object :
            YoutubePlayerIFrameView.ConsumptionTimeReachedCallBack {
            // Same once-only consumption as the polling loop, guarded by the shared
            // consumptionPending flag.
            override fun OnConsumptionTimeReached() {
                if (consumptionPending) {
                    mConsumptionMap[ConsumptionKeys.videoConsumptionKey()] = true
                    checkAndConsumeCard()
                    consumptionPending = false
                }
            }

            // Consumes the card if the threshold was never reached, then advances under the same
            // autoNext-or-vertical rule as the ExoPlayer path.
            override fun OnVideoEnded() {
                if (consumptionPending) {
                    mConsumptionMap[ConsumptionKeys.videoConsumptionKey()] = true
                    checkAndConsumeCard()
                    consumptionPending = false
                }
                if (autoNext || verticalVideo) {
                    mCardConsumptionListener?.moveToNextCard(autoNext)
                }
            }
        }
    }

    /* ===================== UI VISIBILITY ===================== */
    fun showExoPlayerView() {
        playerView?.visibility = View.VISIBLE
        exoContainer?.visibility = View.VISIBLE
        youtubeContainer?.visibility = View.GONE
    }

    fun showYoutubeView() {
        youtubeContainer?.visibility = View.VISIBLE
        youtubePlayerView?.visibility = View.VISIBLE
        playerView?.visibility = View.GONE
        exoContainer?.visibility = View.GONE
    }

    /* ===================== HELPERS ===================== */
    private fun resetTimeText() {
        totalDurationView?.text = "00:00"
    }

    /**
     * Assumes the view's context is an Activity, and the cast throws otherwise, as in every
     * orientation method here.
     */
    fun setPortraitOrientation() {
        (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /* ===================== TOUCH ===================== */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // A tap on play goes through updateDurationDisplay, which sets the duration text and
            // seek bar max and then starts playback.
            R.id.playButton -> updateDurationDisplay()
            R.id.pauseButton -> pauseVideo()
            // The rotate and maximize buttons both toggle orientation.
            R.id.screenrotate -> toggleOrientation()
            R.id.screenMaximize -> toggleOrientation()
            R.id.playerfield -> {
                // Taps on the container matter only for vertical videos: each tap flips
                // isCardExpanded and calls onPrevious or onFinish in turn.
                if (verticalVideo) {
                    if (isCardExpanded) {
                        isCardExpanded = false
                        mNextPrevButtonListener?.onPrevious()
                    } else {
                        isCardExpanded = true
                        mNextPrevButtonListener?.onFinish()
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * handle fullScreen and Portrait mode
     * for Vertical videos, the video will be visible but will be in fullScreen mode
     */
    private fun toggleOrientation() {
        // From portrait: landscape plus full-height player. Back to portrait: vertical videos stay
        // full height, and others return to the 260 dp layout.
        if (isPortrait) {
            (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            resetPlayerLayout()
            isPortrait = false
        } else {
            if (verticalVideo) {
                (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                resetPlayerLayout()
                isPortrait = true
            } else {
                (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                expandPlayerLayout()
                isPortrait = true
            }
        }

        // YouTube videos back in portrait get the default player layout again
        if (isYoutubeVideo) {
            // For non-vertical videos this runs expandPlayerLayout a second time in the same
            // toggle.
            if (isPortrait) {
                expandPlayerLayout()
            }
        }
    }

    /**
     * Fills the parent's height and hides the scroll content and PDF views, leaving only the
     * player.
     */
    private fun resetPlayerLayout() {
        videoContainer?.let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.layoutParams = params
        }
        scrollView?.visibility = View.GONE
        mPdfDivider?.visibility = View.GONE
        mRlPdfAttachment?.visibility = View.GONE
        mNextPrevButtonListener?.onFinish()
    }

    /**
     * Restores a 260 dp player height and the content below it. Example: at density 2.0 that is
     * 520 px. Vertical videos keep their height but still get onPrevious.
     */
    private fun expandPlayerLayout() {
        if (!verticalVideo) {
            videoContainer?.let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.height = UIUtils.dp2px(videoContainer?.resources, 260f).toInt()
                it.layoutParams = params
            }
            scrollView?.visibility = View.VISIBLE
            mRlPdfAttachment?.visibility = View.VISIBLE
            setPdfLayout()
        }
        mNextPrevButtonListener?.onPrevious()
    }

    /**
     * Called from onPlayerStateChange for vertical videos once the frame size is known.
     */
    private fun enterPortrait() {
        mNextPrevButtonListener?.onFinish()
        setPortraitOrientation()
    }

    private fun enterLandscape() {
        mNextPrevButtonListener?.onFinish()
        (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Only stops playback. The player and the polling loop stay alive, so playing again resumes.
     */
    private fun pauseVideo() {
        showPlayButton()
        player?.setPlayWhenReady(false)
    }

    /**
     * Needs a non-null player, since the !! throws before anything else. Example: a 95400 ms
     * duration shows "01:35".
     */
    private fun updateDurationDisplay() {
        val minutes = player!!.duration / 1000 % 3600 / 60
        val seconds = player!!.duration / 1000 % 60
        showProgressBar()
        val timeInFormat = String.format("%02d:%02d", minutes, seconds)
        seekBar?.max = player?.duration!!.toInt()
        durationText?.text = timeInFormat
        showPauseButton()
        // At the end, measured in tenths of a second as in the polling loop, playback restarts
        // from 0 and auto-advance is re-armed.
        if (player?.currentPosition!! / 100 == player!!.duration / 100) {
            player?.seekTo(0L)
            autoNextPending = true
        }
        player?.setPlayWhenReady(true)
    }

    /* ===================== PUBLIC API ===================== */
    fun stopAndRelease() {
        // Clears the handler first so no tick runs against a released player. Afterwards player is
        // null and the loop is stopped until setExoplayer runs again.
        stopProgressTask()
        if (player != null) {
            player!!.stop()
            player?.removeListener(this)
            player?.release()
            player = null
        }
    }

    /**
     * Public pause, for callers outside the card. It keeps the player prepared.
     */
    fun pauseAndShowPlayButton() {
        showPlayButton()
        player?.setPlayWhenReady(false)
    }

    /* ===================== CLEANUP ===================== */
    override fun onDetachedFromWindow() {
        // Detaching frees the player and ends the loop, so a reattached card needs setCardData or
        // setExoplayer again to play.
        super.onDetachedFromWindow()
        stopAndRelease()
        releasePlayer()
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        cancelProgressTimer()
    }

    private var progressTimer: Timer? = null
    private var progressTask: Runnable? = null

    private fun stopProgressTask() {
        uiHandler.removeCallbacksAndMessages(null)
    }

    fun cancelProgressTimer() {
        progressTimer?.cancel()
        progressTask?.let { (it as TimerTask).cancel() }
        progressTimer?.purge()
        progressTimer = null
    }

    private fun onPlayerErrorHandled(error: ExoPlaybackException) {
    }

    /**
     * playbackState 3 and 2 are ExoPlayer's ready and buffering states. Other states leave the UI
     * unchanged.
     */
    private fun onPlayerStateChange(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            // ready
            3 -> {
                hideProgressBar()
                val vf = player?.videoFormat
                if (vf != null) {
                    var width = vf.width
                    var height = vf.height
                    val rotation = vf.rotationDegrees
                    // Uses the displayed frame size. Example: 1080x1920 at rotation 90 counts as
                    // 1920 wide by 1080 high, so it is landscape.
                    if (rotation == 90 || rotation == 270) {
                        width = vf.height
                        height = vf.width
                    }
                    // Only vertical-flagged videos force orientation: landscape when the frame is
                    // wider than tall, portrait otherwise.
                    if (verticalVideo) {
                        if (width > height) {
                            landscapeRequested = true
                            enterLandscape()
                        } else {
                            enterPortrait()
                        }
                    }
                }
                // Only the first ready state auto-starts. After that, the icons just follow
                // isPlaying.
                if (autoPlay) {
                    updateDurationDisplay()
                    autoPlay = false
                } else {
                    if (player != null && player!!.isPlaying) {
                        showPauseButton()
                    } else {
                        showPlayButton()
                    }
                }
            }
            // buffering
            2 -> showProgressBar()
            else -> {
            }
        }
    }
}
