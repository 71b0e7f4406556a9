/*
 * Shows a course card that plays a video with ExoPlayer or, when the payload carries no overlay
 * video, a YouTube clip in an embedded player. Card data arrives through setCardData, which picks
 * the player, loads overlay entries into a list sorted by time, and may stretch the layout for
 * vertical videos. While playing, a ticker runs every 100 ms through ViewHandler. On each tick it
 * updates the time text and seek bar, tracks the furthest second reached, pauses to open the
 * overlay screen at an overlay's second, and marks the card consumed near the end. Detaching stops
 * the loop and releases the player.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.util.Util
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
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
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.activities.LMSOverlayActivity
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.utils.UIUtils
import com.renrirel.knownuggetssdk.youtubePlayer.YoutubePlayerIFrameView
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import carddata.CardDataAccessor
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Acts as its own ExoPlayer listener and click listener, so player callbacks and taps on every
 * wired view arrive at the overrides below.
 */
class VideoOverlayCardView : CourseCardBaseView, Player.Listener, View.OnClickListener {

    private var videoLayout: RelativeLayout? = null
    private var timeText: TextView? = null
    private var backButton: ImageView? = null
    private var pauseButton: ImageView? = null
    private var playButton: ImageView? = null
    private var bottomLayout: LinearLayout? = null
    private var controlsLayout: LinearLayout? = null
    private var durationText: TextView? = null
    private var seekBar: SeekBar? = null
    private var player: SimpleExoPlayer? = null
    private var playerView: PlayerView? = null
    private var progressBar: ProgressBar? = null
    private var thumbTimeText: TextView? = null
    private var overlayContainer: RelativeLayout? = null
    private var controlsContainer: RelativeLayout? = null
    private var youtubePlayerView: YoutubePlayerIFrameView? = null
    private var currentDurationText: TextView? = null
    private var youtubeSeekBar: SeekBar? = null
    private var youtubeContainer: LinearLayout? = null
    private var totalDurationText: TextView? = null
    private var scrollView: ScrollView? = null
    /**
     * Read from preferences in initView. While true, the first ready state starts playback through
     * updateTimeDisplay, which then clears it, so later ready states only refresh the play and
     * pause icons.
     */
    private var autoPlay=true
    /**
     * True while the portrait layout is shown; toggleFullscreen uses it to choose the next
     * orientation and layout and then flips it.
     */
    private var isFullscreen=true
    private var fullscreenButton: ImageView? = null
    /**
     * Only changed for vertical videos. A tap on the player layout flips it, and it decides
     * whether the next and previous buttons are shown or hidden.
     */
    private var isControlsVisible=true
    /**
     * Overlay entries from every parsed overlayContent map, each tagged with its map key. After
     * sorting they are in ascending timeInSec order, and findOverlayForTime scans them in that
     * order.
     */
    private var overlayItems =ArrayList<HashMap<String,Any>>()
    private var overlayButton: ImageView? = null
    private var overlayCloseButton: ImageView? = null
    private var playerLayout: RelativeLayout? = null
    private var gcPkey: String=Helper.getGCPkeyInPref(context)
    /**
     * Guards one-time consumption. The ticker or the YouTube end callback clears it after the
     * first checkAndConsumeCard, so a card is consumed at most once per view.
     */
    private var canConsume = true
    /**
     * Shares the main looper with the ticker. stopPlayback clears all of its callbacks and
     * messages, which ends the progress loop.
     */
    private val viewHandler = ViewHandler(this)
    /**
     * Holds this view only weakly, so the repeating runnable does not keep a detached card alive.
     */
    private val progressTicker = ProgressTicker(this)
    private var thumbnailLayout: RelativeLayout? = null
    private var currentVideoUrl: String = ""
    private var currentTimeText: String = ""
    /**
     * Second of playback at the latest tick. The seek guard sends the player back here when a drag
     * goes past the furthest point reached.
     */
    private var currentPositionSec: Long = -1
    /**
     * Furthest second reached so far, raised only by the ticker. While it is still -1, every drag
     * by the user counts as going past it.
     */
    private var maxPositionSec: Long = -1
    /**
     * Last second checked by findOverlayForTime. It makes each second checked once even though the
     * ticker runs ten times a second.
     */
    private var lastTimeInSec: Int = 0
    /**
     * Set to true by hideControls. The next toggleControls call then shows the controls rather
     * than hiding them.
     */
    private var isFirstConsume=false

    constructor(context: Context) : super(context) {
        initView(context, null)

    }

    /**
     * The base class stores the data first, because setData reads mCardData. Progress is then
     * reported as 0 so any listener starts from the beginning of the new card.
     */
    override fun setCardData(cardData: HashMap<String, Any>) {
        super.setCardData(cardData)
        setData()
        mVideAudioCallback?.onAudioProgress(0)
    }


    /**
     * Inflates the layout into this view, caches the child views, and wires click handlers. The
     * play, pause and back buttons are wired later in setupListeners, and only once an ExoPlayer
     * video is set.
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(R.layout.part_course_card_video_overlay, this, true)
        playerView = view.findViewById(R.id.course_card_player_view)
        playerLayout=view.findViewById(R.id.player_layout1)
        progressBar = view.findViewById(R.id.progressBar)
        playButton = view.findViewById(R.id.playVideo)
        pauseButton = view.findViewById(R.id.pauseVideo)
        seekBar = view.findViewById(R.id.course_card_seek_bar)
        controlsLayout = view.findViewById(R.id.controls_layout)
        durationText = view.findViewById(R.id.course_card_duration_text)
        thumbTimeText = view.findViewById(R.id.thumb_time_text)
        timeText = view.findViewById(R.id.course_card_time_text)
        backButton = view.findViewById(R.id.course_card_back_icon)
        scrollView = view.findViewById(R.id.scrollView)
        controlsContainer=view.findViewById(R.id.control_container)
        bottomLayout=view.findViewById(R.id.bottom_layout)
        videoLayout=view.findViewById(R.id.video_container)
        youtubeContainer=view.findViewById(R.id.youtube_container)
        youtubePlayerView=view.findViewById(R.id.youtube_view)
        thumbnailLayout=view.findViewById(R.id.youtube_thumbnail_container)
        fullscreenButton=view.findViewById(R.id.fullscreen_icon)
        overlayCloseButton=view.findViewById(R.id.overlay_close_button)
        overlayButton=view.findViewById(R.id.overlay_activity_button)
        currentDurationText=view.findViewById(R.id.course_card_current_text)
        youtubeSeekBar=view.findViewById(R.id.youtubeSeekBar)
        overlayContainer=view.findViewById(R.id.overlayContainer)
        youtubeSeekBar?.isEnabled=false
        totalDurationText=view.findViewById(R.id.course_card_duration_text2)
        overlayButton?.setOnClickListener(this)
        overlayCloseButton?.setOnClickListener(this)
        playerLayout?.setOnClickListener(this)
        fullscreenButton?.setOnClickListener(this)
        playerView?.setOnClickListener(this)
        // The autoplay preference defaults to true when it has never been stored.
        autoPlay = PrefsStore.getBooleanPref(context, "Knownuggets", "autoplay_video", true)

        initBaseView(view)


    }

    /**
     * Builds a new player for each call. showPlayerView switches the card away from the YouTube
     * container first.
     */
    private fun setExoplayer(fileUrl: String) {
        showPlayerView()
        player = SimpleExoPlayer.Builder(context)
            .build()
        playerView?.player = player
        // The data source sends a user agent built from the app context and the given name.
        // ProgressiveMediaSource plays a single file over this source, not an adaptive stream.
        val dataSourceFactory = com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(
            context, Util.getUserAgent(
                context,
                "KnowNuggetsSDK"
            )
        )
        val newFileUrl = MediaUrlResolver.rewriteUrl(fileUrl)
        val uri: Uri = Uri.parse(newFileUrl)
        val mediaItem: MediaItem = MediaItem.fromUri(uri)
        val media: com.google.android.exoplayer2.source.ProgressiveMediaSource = com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(mediaItem)
        // The player is prepared before the listener is added, so the first state callbacks may
        // arrive before this view listens.
        player?.setMediaSource(media)
        player?.prepare()
        player?.addListener(this)
        // Starts the 100 ms progress ticker and seek-bar guard only after a player exists, because
        // the ticker reads player on every run.
        setupListeners()

    }

    /**
     * TimeAgo formats the duration; nothing in this view calls this method.
     */
    private fun setPlayerControlsData(duration: Double) {
        durationText?.text = TimeAgo.getDuration(duration)
    }


    /**
     * An overlay video takes priority. The YouTube list is read only when payload has no
     * videoOverlay list, and any value that is not a map or list is skipped without error.
     */
    private fun setData() {
        if (mCardData != null && mCardData!!.containsKey("payload")) {
            if (mCardData?.get("payload") is HashMap<*, *>) {
                val payload = mCardData?.get("payload") as HashMap<String, Any>
                // Every item in videoOverlay is handled. Each item with a url builds a new player,
                // so when several items carry urls the last one is the player that stays attached.
                if (payload.containsKey("videoOverlay") && payload["videoOverlay"] is ArrayList<*>) {
                    val videoOverlays = payload["videoOverlay"] as ArrayList<HashMap<String, Any>>
                    handleVideoOverlay(payload, videoOverlays)

                } else {
                    // Each YouTube entry resets the YouTube consumption flag. Each entry with an
                    // id also reloads the single embedded player, so the last id wins.
                    if (payload.containsKey("youtube") && payload["youtube"] is ArrayList<*>) {
                        val youtubeNuggets = payload["youtube"] as ArrayList<HashMap<String, Any>>
                        for (youtubeNugget in youtubeNuggets) {
                            // Recorded as not yet consumed, so the base class can tell this part
                            // is still pending.
                            mConsumptionMap[CourseCardBaseView.youtubeKey] = false
                            if (youtubeNugget.containsKey("id") && youtubeNugget["id"] is String) {
                                val videoId: String = youtubeNugget["id"] as String
                                setYoutubePlayer(videoId)

                            }
                            val isVerticalVideo=youtubeNugget["isVerticalVideo"]
                            // A vertical YouTube clip fills the parent's height and sets
                            // hasVerticalVideo. That flag later makes the end of the clip move to
                            // the next card even when autoNext is off.
                            if(isVerticalVideo!=null && isVerticalVideo is Boolean && isVerticalVideo){
                                playerLayout?.let {
                                    val layoutParams:ConstraintLayout.LayoutParams = it.layoutParams as ConstraintLayout.LayoutParams
                                    layoutParams.height= ViewGroup.LayoutParams.MATCH_PARENT
                                    isControlsVisible=true
                                    hasVerticalVideo=true
                                    it.layoutParams=layoutParams
                                }

                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Set when any entry has isVerticalVideo true. It enables the orientation changes on the ready
     * state, card advance at the end, and the button toggling on layout taps.
     */
    private var hasVerticalVideo=false
    /**
     * Walks each overlay item, starting its video, collecting its overlay entries, and applying
     * the vertical layout when flagged.
     */
    private fun handleVideoOverlay(payload:HashMap<String,Any>,overlayItems:ArrayList<HashMap<String, Any>>){
        // Resets per-second deduplication, so findOverlayForTime runs its search again from the
        // next tick.
        lastTimeInSec=0
        for(overlayItem in overlayItems){
            mConsumptionMap[CourseCardBaseView.videoOverlayKey] = false
            if (overlayItem.containsKey("url") && overlayItem["url"] is String) {
                // Items whose url is missing or not a string create no player for that item.
                setExoplayer(overlayItem["url"] as String)
            }
            // CardDataAccessor is asked twice for the same key: once to test for a non-empty map
            // and once to pass it on.
            val overlaysMap= CardDataAccessor.getMap(overlayItem,"overlayContent")
            if(overlaysMap!=null && overlaysMap.isNotEmpty()){
                parseOverlayContent(CardDataAccessor.getMap(overlayItem,"overlayContent"))
            }
            val isVerticalVideo=overlayItem["isVerticalVideo"]
            // Only a real Boolean true counts; a string such as "true" leaves the layout
            // unchanged.
            if(isVerticalVideo!=null && isVerticalVideo is Boolean && isVerticalVideo){
                playerLayout?.let {
                    val layoutParams:ViewGroup.LayoutParams = it.layoutParams as ViewGroup.LayoutParams
                    layoutParams.height= ViewGroup.LayoutParams.MATCH_PARENT
                    hasVerticalVideo=true
                    it.layoutParams=layoutParams
                }
            }

        }

    }

    /**
     * Adds every map-valued entry to overlayItems and records its own key under "key". Entries
     * that are not maps are dropped. The list is not cleared here, so entries from earlier calls
     * stay in it.
     */
    private fun parseOverlayContent(overlays: HashMap<String, Any>?) {
        for ((key, value) in overlays as HashMap<String, Any>) {
            if (value is HashMap<*, *>) {
                val overlay = value as HashMap<String, Any>
                // Writes into the payload's own map, so the key is also visible to anyone else
                // holding that map.
                overlay["key"] = key
                overlayItems.add(overlay)
            }
        }
        // Sorting runs after all of this call's entries are added, so the order covers old and new
        // entries together.
        if(overlayItems.size>0){
            sortAndReverse()
        }
    }


    /**
     * ExoPlayer reports loading changes here; the spinner and icons follow the loading state.
     */
    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        updatePlayIcon(isLoading)
    }




    /**
     * When loading ends, a playing player shows the pause button and anything else shows the play
     * button. While loading, only the spinner is shown and the icons stay as they are.
     */
    private fun updatePlayIcon(isLoading:Boolean) {
        if(!isLoading){
            if(player!=null){
                if(player!!.isPlaying){
                    showPlayIcon()
                }else{
                    showPauseIcon()
                }
            }else{
                showPauseIcon()
            }
            hideLoading()
        }else{
            showLoading()
        }
    }

    /**
     * Routes the legacy callback to the handler below. The callback passes playWhenReady, which
     * arrives there under the name isIdle and is not read.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        onPlaybackStateChanged(playWhenReady, playbackState)
    }

    /**
     * The numbers are ExoPlayer's state constants; idle and ended are ignored here.
     */
    private fun onPlaybackStateChanged(isIdle: Boolean, state: Int) {
        when(state){
            // buffering
            2->{
                showLoading()
            }
            // ready
            3->{
                hideLoading()
                if (player != null) {
                    if (player!!.videoFormat != null) {
                        val videoFormat: Format = player!!.videoFormat!!
                        var width:Int= videoFormat.width
                        var height:Int= videoFormat.height
                        val rotationDegrees:Int= videoFormat.rotationDegrees
                        // A 90 or 270 degree rotation swaps the axes. For example, 1920x1080 with
                        // rotation 90 becomes width 1080 and height 1920 and is treated as
                        // portrait.
                        if (rotationDegrees == 90 || rotationDegrees == 270) {
                            width = player!!.videoFormat!!.height
                            height = player!!.videoFormat!!.width
                        }
                        // Orientation is forced only for vertical-video cards. isPortrait is still
                        // recorded for all cards so toggleFullscreen can keep portrait videos
                        // upright.
                        if (width > height) {
                            if(hasVerticalVideo) {
                                isLandscape=true
                                setLandscapeOrientation()
                            }
                            isPortrait=false

                        }else{
                            isPortrait=true
                            if(hasVerticalVideo){
                                setPortraitOrientation()
                            }

                        }
                    }
                }
                // Only the first ready state after the card loads can start playback on its own,
                // and only when the preference allowed it.
                if(autoPlay){
                    updateTimeDisplay()
                    autoPlay=false
                }else{
                    if(player!=null) {
                        if (player!!.isPlaying) {

                            showPlayIcon()

                        }else{

                            showPauseIcon()
                        }
                    }else{
                        showPauseIcon()
                    }
                }
            }
        }

    }

    /**
     * Refreshes the duration text and seek-bar range, then starts playback. A video already at its
     * end restarts from zero when isPlaying is false; when it is true, the card moves on if
     * autoNext is set and otherwise pauses. It needs a non-null player, because duration is read
     * with !!.
     */
    fun updateTimeDisplay(isPlaying:Boolean = false) {
        // Duration is in milliseconds. For example, 125000 ms gives s = 125, mins = 2 and secs =
        // 125, and the text below becomes "02:05" through secs % 60.
        val s: Long = player!!.duration / 1000 % 3600
        val mins: Long = s / 60
        val secs: Long = player!!.duration / 1000
        hideLoading()
        // Every call schedules its own hide after 2 s on the main looper; these posts are not on
        // viewHandler, so stopPlayback does not cancel them.
        Handler(Looper.getMainLooper()).postDelayed({
            hideControls()
        },2000L)
        val time = String.format("%02d:%02d", mins, secs % 60)
        // The seek bar works in milliseconds, which matches the ticker's progress values and the
        // seekTo calls in the seek listener.
        seekBar?.max = (player?.duration as Long).toInt()
        durationText?.text=time
        showPlayIcon()
        val totalPlayed = player?.currentPosition as Long
        val duration = totalPlayed/100
        val finalDuration = player!!.duration/100
        // The check compares tenths of a second. For example, position 119950 and duration 119990
        // both give 1199, so the video counts as finished.
        if (duration == finalDuration) {
            if(isPlaying){
                if(autoNext){
                    mCardConsumptionListener?.moveToNextCard(autoNext)
                }else{
                    pausePlayer()
                }
            }else{
                // Rewinds so that pressing play on a finished video plays it again from the start.
                player?.seekTo(0)

            }

        }
        // Runs after every branch, so even the pause branch above is followed by a request to
        // play.
        player?.setPlayWhenReady(true)
    }

    /**
     * The base class handles the click first; the ids below add this card's behaviour.
     */
    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.playVideo -> {
               updateTimeDisplay()
            }
            R.id.pauseVideo -> {
                pausePlayer()
            }
            // Switching layouts is refused with a toast while the video is playing and allowed
            // only while paused.
            R.id.course_card_back_icon -> {
                if(player!=null && player!!.isPlaying()){
                    val ofString = context.getString(R.string.cannot_toggle)
                    showToast(ofString)
                }else{
                    toggleFullscreen()
                }


            }
            R.id.fullscreen_icon -> {
                toggleFullscreen()
            }
            R.id.course_card_player_view -> {
                toggleControls()
            }
            // On vertical-video cards each tap flips isControlsVisible and shows or hides the next
            // and previous buttons opposite to it. Every card then toggles the overlay controls.
            R.id.player_layout1 -> {
                if(hasVerticalVideo) {
                    if (isControlsVisible) {
                        isControlsVisible = false
                        mNextPrevButtonListener?.showButtons()
                    } else {
                        isControlsVisible = true
                        mNextPrevButtonListener?.onFinish()
                    }
                }
                toggleControls()
            }

        }

    }

    private var isLandscape=false

    /**
     * Hides the next and previous buttons before locking the activity to landscape. The context
     * must be an Activity or the cast throws.
     */
    private fun setLandscapeOrientation() {
        mNextPrevButtonListener?.onFinish()
        (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    private var isPortrait=false

    private fun setPortraitOrientation() {
        mNextPrevButtonListener?.onFinish()
        (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * From the portrait layout, a portrait video keeps portrait orientation while other videos
     * rotate to landscape with fill resize; both get the full-height layout. From the full-height
     * layout it always returns to portrait with fit resize.
     */
    private fun toggleFullscreen() {
        if(isPortrait && isFullscreen){
            (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            setLandscapeLayout()
            isFullscreen = false
        } else if (isFullscreen) {
            (context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // Fill stretches the video to the view without keeping the aspect ratio, so there are
            // no bars in landscape.
            playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            setLandscapeLayout()
            isFullscreen = false
        } else {
            (context as Activity).requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setPortraitLayout()
            isFullscreen = true
        }
    }

    /**
     * Restores the 260 dp player height and brings back the scroll content, the PDF attachment and
     * the navigation buttons.
     */
    private fun setPortraitLayout() {
        playerLayout?.let {
            val layoutParams:ConstraintLayout.LayoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height= UIUtils.dp2px(playerLayout?.resources, 260f).toInt()
            it.layoutParams=layoutParams
        }
        scrollView?.visibility=View.VISIBLE
        mRlPdfAttachment?.visibility=View.VISIBLE
        setPdfLayout()
        mNextPrevButtonListener?.showButtons()
    }

    /**
     * Lets the player take the whole height and hides the text, the PDF divider and attachment,
     * and the navigation buttons.
     */
    private fun setLandscapeLayout() {
        playerLayout?.let {
            val layoutParams:ConstraintLayout.LayoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height= ViewGroup.LayoutParams.MATCH_PARENT
            it.layoutParams=layoutParams
        }
        scrollView?.visibility=View.GONE
        mPdfDivider?.visibility=View.GONE
        mRlPdfAttachment?.visibility=View.GONE
        mNextPrevButtonListener?.onFinish()
    }


    /**
     * Alternates with hideControls. After a hide, the next call shows the overlay and controls and
     * schedules another hide 2 s later, which sets isFirstConsume again.
     */
    fun toggleControls() {
        if(isFirstConsume) {
            isFirstConsume = false
            overlayContainer?.visibility=View.VISIBLE
            controlsContainer?.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed({
                hideControls()
            },2000L)
        }else{
            hideControls()
        }
    }

    /**
     * Also clears the spinner, and sets isFirstConsume so the next toggle shows the controls.
     */
    fun hideControls() {
        isFirstConsume = true
        progressBar?.visibility = View.GONE
        overlayContainer?.visibility=View.GONE
        controlsContainer?.visibility=View.GONE
    }


    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)

    }

    private fun hideLoading() {
        progressBar?.visibility = View.GONE

    }

    private fun showLoading() {
        progressBar?.visibility = View.VISIBLE

    }

    /**
     * Detaching ends the ticker and frees the player. releasePlayer then finds the player already
     * null.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPlayback()
        releasePlayer()

        // reset the viewed flag of every overlay
        for (overlayItem in overlayItems) {
            overlayItem["isViewed"] = false
        }

    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    private fun pausePlayer() {
        showPauseIcon()
        player?.setPlayWhenReady(false)

    }

    /**
     * Removing everything from viewHandler stops the repeating ticker. The listener is removed
     * before release so no late callback reaches this view.
     */
    fun stopPlayback() {
        viewHandler.removeCallbacksAndMessages(null)
        player?.let {
            it.stop()
            player?.removeListener(this)
            player?.release()
            player = null
        }
    }


    /**
     * Shows the play button, the state used while paused or stopped.
     */
    private fun showPauseIcon() {
        playButton?.visibility = View.VISIBLE
        pauseButton?.visibility = View.INVISIBLE
    }

    /**
     * Shows the pause button, the state used while playing.
     */
    private fun showPlayIcon() {
        playButton?.visibility = View.INVISIBLE
        pauseButton?.visibility = View.VISIBLE

    }

    /**
     * Moves the time label to the left edge of the seek-bar thumb's bounds, so it sits above the
     * point the bar was snapped back to.
     */
    private fun showThumbText() {
        thumbTimeText?.visibility = View.VISIBLE
        val thumb: Drawable? = seekBar?.thumb
        val xPos: Int? = thumb?.bounds?.left
        if (xPos != null) {
            thumbTimeText?.x = xPos.toFloat()
        }
    }


    /**
     * Accessors for the second last checked by findOverlayForTime. Setting it to a second keeps
     * the overlay search from running again in that same second.
     */
    fun getLastTimeInSec(): Int {
        return lastTimeInSec
    }

    fun setLastTimeInSec(lastTimeInSec: Int) {
        this.lastTimeInSec = lastTimeInSec
    }

    /**
     * Passing true makes the next toggleControls show the controls.
     */
    fun setControlViewHidden(hidden: Boolean) {
        isFirstConsume = hidden
    }

    /**
     * Runs when the card is paused from outside. It shows the overlay button and stops playback;
     * exceptions from the player are ignored so the base pause handling always runs.
     */
    override fun onPauseBase() {
        showPauseIcon()
        showOverlayButton()
        // A null player simply skips the call.
        try {
            player?.setPlayWhenReady(false)
        } catch (e: Exception) {
        }
        super.onPauseBase()
    }

    fun showPlayerView() {
        playerView?.visibility= View.VISIBLE
        videoLayout?.visibility=View.VISIBLE
        youtubeContainer?.visibility=View.GONE
    }

    fun showYoutubePlayer() {
        youtubeContainer?.visibility=View.VISIBLE
        youtubePlayerView?.visibility=View.VISIBLE
        playerView?.visibility=View.GONE
        bottomLayout?.visibility=View.GONE
    }

    /**
     * Sends the embedded player its video id and the views it should update. Its seek bar was
     * disabled in initView, so the user cannot drag it.
     */
    private fun setYoutubePlayer(videoId: String) {
        showYoutubePlayer()
        totalDurationText?.text = "00:00"
        youtubePlayerView!!.videoId = videoId
        youtubePlayerView!!.currentDurationView = currentDurationText
        youtubePlayerView!!.totalDurationView = totalDurationText
        youtubePlayerView!!.seekBar = youtubeSeekBar
        // Only the end of the video is acted on; reaching the consumption time does nothing here.
        youtubePlayerView!!.consumptionTimeReachedCallBack = object : YoutubePlayerIFrameView.ConsumptionTimeReachedCallBack {
            override fun OnConsumptionTimeReached() {

            }

            // Vertical videos always advance at the end. Other videos advance only when autoNext
            // is set, and moveToNextCard receives that flag either way.
            override fun OnVideoEnded() {
                if(autoNext || hasVerticalVideo) {
                    mCardConsumptionListener?.moveToNextCard(autoNext)
                }
                // canConsume ensures a replay of the same clip does not consume the card again.
                if(canConsume) {
                    checkAndConsumeCard()
                    canConsume=false
                }
            }
        }


    }


    /**
     * Called from setExoplayer, so each new player wires these listeners again and posts another
     * ticker start.
     */
    fun setupListeners() {
        playButton?.setOnClickListener(this)
        pauseButton?.setOnClickListener(this)
        backButton?.setOnClickListener(this)
        // Starts the loop: run reschedules itself through viewHandler's message after every tick.
        viewHandler.postDelayed(progressTicker, 100)
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                LogInstrumentation.d("seekbarProgress", "p: " + progress + " Mcds: " + maxPositionSec)

                // Progress is in milliseconds and maxPositionSec in seconds. For example, with 40
                // s reached, a drag to 55000 is refused, the bar snaps to 40000 and is disabled
                // for 500 ms, and the player returns to currentPositionSec.
                if (progress > (maxPositionSec * 1000) && fromUser) {
                    val ofString = context.getString(R.string.cannot_skip_video)
                    showToast(ofString)
                    this@VideoOverlayCardView.seekBar?.progress =
                        maxPositionSec.toInt() * 1000
                    this@VideoOverlayCardView.seekBar?.isEnabled = false
                    showThumbText()
                    scheduleResetSeekBar()
                    if (player != null) {
                        player!!.seekTo(currentPositionSec * 1000)

                    }
                } else {
                    // Changes made by code, such as the ticker moving the bar, have fromUser false
                    // and do not seek.
                    if (fromUser) {
                        player?.seekTo(progress.toLong())
                        this@VideoOverlayCardView.seekBar?.progress = progress


                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })
    }

    /**
     * Uses its own main-looper handler, so stopPlayback does not cancel this re-enable.
     */
    private fun scheduleResetSeekBar() {
        Handler(Looper.getMainLooper()).postDelayed({
            seekBar?.isEnabled = true
            thumbTimeText?.visibility = View.GONE
        }, 500)
    }

    /**
     * Runs on the main looper every 100 ms. It ties playback progress to the UI, the overlay
     * screen, card consumption and card advance, and it does its work only while the player is
     * playing.
     */
    private class ProgressTicker(card: VideoOverlayCardView) : Runnable {
        /**
         * A weak reference lets the view be collected while a tick is still queued.
         */
        private val card: WeakReference<VideoOverlayCardView?> = WeakReference(card)
        override fun run() {
            // Once the view is gone the method returns before the try, so no next tick is queued
            // and the loop ends.
            val videoCardView: VideoOverlayCardView = card.get() ?: return
            try {
                if (videoCardView.player != null && videoCardView.seekBar != null) {
                    if (videoCardView.player!!.isPlaying) {
                        val currentPosition: Long = videoCardView.player!!.currentPosition
                        // Minutes wrap each hour. For example, 3725000 ms gives 3725 s, mins 2 and
                        // seconds 5, so the text reads "02:05".
                        val mins: Long = currentPosition / 1000 % 3600 / 60
                        val seconds: Long = videoCardView.player!!.currentPosition / 1000 % 60
                        val sec: Long = videoCardView.player!!.currentPosition / 1000

                        videoCardView.mVideAudioCallback?.onAudioProgress(sec)

                        // Must run once per tick. It returns a match only on the first tick of a
                        // new second.
                        val overlay = videoCardView.findOverlayForTime(sec)
                        val elapsedTime = String.format(
                            Locale.getDefault(),
                            "%02d:%02d",
                            mins,
                            seconds
                        )
                        videoCardView.currentTimeText = elapsedTime
                        videoCardView.currentPositionSec = sec
                        // Only moves forward, so seeking back never lowers the point the user may
                        // skip to.
                        if (videoCardView.currentPositionSec > videoCardView.maxPositionSec) {
                            videoCardView.maxPositionSec = videoCardView.currentPositionSec
                        }
                        // Reaching an overlay's second pauses the video and opens the overlay
                        // screen with this overlay's data.
                        if (overlay != null) {
                            videoCardView.pausePlayer()
                            videoCardView.showPauseIcon()
                            videoCardView.openOverlayActivity(overlay)
                        }
                        // At second 0 the time text is reset rather than formatted.
                        if (sec > 0) {
                            LogInstrumentation.d("seekbar", "sec $sec")
                            if (videoCardView.canConsume) {
                                // Consumption fires two seconds before the end. For example, with
                                // a 120 s video it fires when sec is 118, and only if a tick lands
                                // in that second while playing.
                                val totalDuration= (videoCardView.player?.duration as Long).toInt()/1000
                                LogInstrumentation.d("seekbar", "td $totalDuration")
                                // Sets the overlay consumption flag before asking the base class
                                // to check the card, then blocks any repeat.
                                if (sec == totalDuration.toLong() - 2) {
                                    videoCardView.mConsumptionMap[CourseCardBaseView.videoOverlayKey] =
                                        true
                                    videoCardView.checkAndConsumeCard()
                                    videoCardView.canConsume=false
                                }
                            }
                            videoCardView.timeText?.text = elapsedTime
                        } else {
                            videoCardView.timeText?.text = "00:00"
                        }
                        // Keeps the bar in step with the player, in milliseconds.
                        videoCardView.seekBar?.progress = videoCardView.player?.currentPosition?.toInt()!!
                        // Same tenth-of-a-second comparison as updateTimeDisplay, used here to
                        // stop at the end rather than loop.
                        val duration = videoCardView.player?.currentPosition?.toInt()?.div(100)?.toLong()
                        val finalDuration = videoCardView.player?.duration?.div(100)
                        // Pausing at the end lets the next play tap reach the rewind branch of
                        // updateTimeDisplay.
                        if (duration == finalDuration) {
                            videoCardView.showPauseIcon()
                            videoCardView.player?.setPlayWhenReady(false)
                        }

                        // Advances only in the final second and only when no overlay opened on
                        // this tick. Vertical videos always advance; other videos advance when
                        // autoNext is set.
                        if (sec == videoCardView.player!!.duration/1000 && overlay == null) {
                            if(videoCardView.hasVerticalVideo || videoCardView.autoNext) {
                                videoCardView.pausePlayer()
                                videoCardView.mCardConsumptionListener?.moveToNextCard(videoCardView.autoNext)
                            }
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } finally {
                // Runs even after an IllegalStateException, so a failed tick does not stop the
                // loop. The message goes to ViewHandler, which posts the ticker again.
                videoCardView.viewHandler.sendEmptyMessageDelayed(1, 100)
            }
        }

    }


    private fun showOverlayButton(){
        overlayButton?.visibility= View.VISIBLE
        overlayCloseButton?.visibility= View.GONE
    }

    /**
     * Puts the overlay and the current time and duration texts into OverlayDataHolder, then starts
     * LMSOverlayActivity for a result. The context must be an Activity.
     */
    private fun openOverlayActivity(overlay: HashMap<String, Any>) {
        val intent = Intent(context, LMSOverlayActivity::class.java)
        intent.putExtra("isOverlay",true)
        // The holder is read through its companion functions, so the values are ready before the
        // new activity starts.
        OverlayDataHolder.let {
            it.setTabData(overlay)
            it.setTimeText(currentTimeText)
            it.setDurationText(durationText?.text.toString())
        }
        // The consumed extra is added only when the card data already has a consumedAt key;
        // otherwise the extra is absent.
        if(mCardData!=null){
            if (mCardData!!.containsKey("consumedAt")) {
                intent.putExtra("consumed", true)

            }
        }
        showPauseIcon()
        (context as Activity).startActivityForResult(intent, 230)
    }

    /**
     * A single enum instance holds the overlay data in static state. Each getter returns its value
     * and then clears it, so a second read returns null until it is set again.
     */
    enum class OverlayDataHolder {
        INSTANCE;

        private var overlay: HashMap<String,Any>? = null
        private var timeText:String?=null
        private var duration:String?=null

        companion object {
            /**
             * Reading clears the stored value, so only one caller gets it.
             */
            fun getTimeText(): String? {
                val data = INSTANCE.timeText
                INSTANCE.timeText = null
                return data
            }

            fun setTimeText(text: String?){
                INSTANCE.timeText=text
            }

            fun setTabData(data: HashMap<String,Any>?) {
                INSTANCE.overlay = data
            }

            fun getTabData(): HashMap<String,Any>? {
                val data = INSTANCE.overlay
                INSTANCE.overlay = null
                return data
            }

            fun setDurationText(text: String?){
                INSTANCE.duration=text
            }

            fun getDurationText(): String? {
                val data = INSTANCE.duration
                INSTANCE.duration = null
                return data
            }
        }
    }

    /**
     * Returns the first overlay whose timeInSec equals secs, or null. It returns null at once when
     * secs equals lastTimeInSec, and it records secs before searching, so each second is searched
     * only once.
     */
    private fun findOverlayForTime(secs: Long): HashMap<String,Any>? {
        var overlay1: HashMap<String,Any>? = null
        LogInstrumentation.e("Time_video", "Time in sec - $secs")
        LogInstrumentation.e("Time_video", "LastTime - " + lastTimeInSec)
        // Each second is searched only once. For example, ticks at 15.0 s and 15.1 s both give 15,
        // and only the first one searches.
        if (lastTimeInSec == secs.toInt()) {
            return overlay1
        }
        lastTimeInSec = secs.toInt()
        LogInstrumentation.e("Time_video", "RunLoop - $secs")
        // Overlays without a readable timeInSec get -1 and never match.
        for (videoOverlay in overlayItems) {
            val timeInSec: Long = CardDataAccessor.getLongOrDefault(videoOverlay,"timeInSec", -1)
            if (timeInSec != -1L) {
                if (secs == timeInSec) {
                    overlay1 = videoOverlay
                    break
                }
            }
        }
        return overlay1
    }

    /**
     * Sorting in descending order and then reversing leaves the overlays in ascending timeInSec
     * order. Values that are missing or not Long sort as 0.
     */
    private fun sortAndReverse(){
        if (overlayItems.size > 1) {
            overlayItems.sortWith(compareByDescending {
                if (it.containsKey("timeInSec") && it["timeInSec"] is Long) it["timeInSec"] as Long else 0L
            })
        }
        // With a single item the reverse changes nothing.
        overlayItems.reverse()
    }

    /**
     * Runs on the main looper. Each message posts the ticker again, which keeps the 100 ms loop
     * going until stopPlayback clears the queue.
     */
    private class ViewHandler(activity: VideoOverlayCardView) : Handler(Looper.getMainLooper()) {
        private val reference: WeakReference<VideoOverlayCardView> =
            WeakReference<VideoOverlayCardView>(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity: VideoOverlayCardView = reference.get() ?: return
            // The message's what value is not checked; any message restarts the ticker.
            post(activity.progressTicker)
        }
    }


}
