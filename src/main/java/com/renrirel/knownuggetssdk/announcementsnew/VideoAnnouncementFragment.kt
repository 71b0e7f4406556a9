/*
 * Plays an announcement's single video with tap-to-toggle playback, a seek bar refreshed every 100
 * ms, and like, comment, share and bookmark actions. In onViewCreated, non-SCORM nuggets first
 * read the first video item's URL and then build a player whose reads go through a named download
 * cache, so loadVideoInfo must run before initializePlayer. onResume and onPause drive
 * startPlayback and pausePlayback, and both check whether the lateinit player exists because SCORM
 * nuggets never create one. The progress loop and the player are torn down in onDestroy, and
 * AnnouncementHelper callbacks update the count texts and icons.
 */
package com.renrirel.knownuggetssdk.announcementsnew

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.VideoItem
import com.renrirel.knownuggetssdk.utils.AnnouncementHelper
import com.renrirel.knownuggetssdk.utils.MediaDownloader
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import databinding.AnnouncementContentBinding
import kv.a_2
import res.ColorRes
import res.DrawableRes
import res.StringRes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util
import yc.c_2

class VideoAnnouncementFragment(private val mNugget: Nugget): BaseAnnouncementFragment<AnnouncementContentBinding>(mNugget), Player.EventListener, AnnouncementHelper.InteractionListener {

    /**
     * Set to true when the player reaches STATE_READY or when the offline dialog's positive button
     * is pressed.
     */
    private var playbackReady = false
    /**
     * Keeps the offline dialog to at most one showing per fragment instance.
     */
    private var offlineDialogShown = false
    /**
     * Time of the last accepted like tap, in SystemClock.elapsedRealtime milliseconds.
     */
    private var lastClickTime = 0L
    /**
     * Bound to the main looper, so the progress runnable runs on the UI thread where it updates
     * the seek bar.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * The currently scheduled progress runnable, kept so that cancelProgressUpdates can remove it.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Read only in the STATE_READY branch of onPlayerStateChanged.
     */
    private var autoPlay = true
    /**
     * Either the item's filename or, when that is empty, a name built from the nugget key and the
     * content type.
     */
    private var videoFileName = ""
    private var classificationType = ""

    /**
     * Cache name passed to MediaDownloader.getDownloadCache, so the player reads through that
     * cache.
     */
    private val cacheName = "courseScormData"
    /**
     * Must be filled by loadVideoInfo before initializePlayer parses it into a Uri.
     */
    private var videoUrl = ""

    /**
     * Assigned only in initializePlayer, which runs only for non-SCORM nuggets; other code checks
     * isInitialized before using it.
     */
    lateinit var simpleExoPlayer: SimpleExoPlayer


    override fun createBinding(): AnnouncementContentBinding {
        return AnnouncementContentBinding.inflate(layoutInflater)
    }

    override fun onResume() {
        super.onResume()
        startPlayback()
    }

    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    /**
     * SCORM nuggets skip both player steps and leave simpleExoPlayer uninitialized, while
     * setupViews runs in every case.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!nugget.isIsScorm) {
            loadVideoInfo()
            initializePlayer()
        }
        setupViews()
    }

    /**
     * A non-null source is passed to the player through P0, and the fragment is registered as a
     * listener so that onPlayerStateChanged receives events; a null source only shows a toast.
     */
    private fun setMediaSource(mediaSource: MediaSource?) {
        if (mediaSource != null) {
            simpleExoPlayer.P0(mediaSource)
            simpleExoPlayer.addListener(this)
        } else {
            showToast(StringRes.emtpy_video)
        }
    }

    private fun initializePlayer() {
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
            requireContext(),
            DefaultDataSourceFactory(requireContext()),
            DefaultTrackSelector(),
            c_2()
        )
        binding?.playerView?.player = simpleExoPlayer
        val defaultDataSourceFactory = DefaultDataSourceFactory(
            requireContext(),
            Util.getUserAgent(requireContext(), "MediaPlayerClient")
        )
        // The offline dialog shows once when there is no connection; the cached source is built
        // either way.
        if (!NetworkUtils.isConnected(requireContext()) && !offlineDialogShown) {
            offlineDialogShown = true
            showOfflineDialog()
        }
        // CacheDataSourceFactory serves data from the download cache when it is present and
        // otherwise fetches it through defaultDataSourceFactory.
        val cacheDataSourceFactory = CacheDataSourceFactory(
            MediaDownloader.getDownloadCache(requireContext(), cacheName), defaultDataSourceFactory
        )
        val mediaSource: ProgressiveMediaSource = ProgressiveMediaSource.Factory(cacheDataSourceFactory).a(Uri.parse(videoUrl))
        setMediaSource(mediaSource)
        // Taps anywhere on the overlay switch between play and pause through togglePlayback.
        binding?.touchOverlay?.setOnClickListener { togglePlayback() }
    }

    /**
     * Only the first entry of payload.video is used; an empty list makes the index access throw.
     */
    private fun loadVideoInfo() {
        videoFileName = (nugget.payload.video[0] as VideoItem).filename
        // Example: key "n42" with contentType "video/webm" gives "n42.webm", and an empty
        // contentType gives "n42.mp4". A type without "/" would throw at index 1.
        if (videoFileName != null && videoFileName == "") {
            val type = (nugget.payload.video[0] as VideoItem).contentType
            val extension = if (type == "") "mp4" else type.split("/").toTypedArray()[1]
            videoFileName = "${nugget.key}.$extension"
        }
        videoUrl = (nugget.payload.video[0] as VideoItem).url
    }

    // Method to toggle playback
    private fun togglePlayback() {
        simpleExoPlayer?.let {
            // When isPlaying is false, any tap calls startPlayback, including a tap made while the
            // player is paused or has stopped.
            if (it.isPlaying) {
                pausePlayback()
            } else {
                startPlayback()
            }
        }
    }


    /**
     * The event is sent only when the classification type is non-empty and the key is neither null
     * nor empty; the fragment is registered as the helper's interaction listener first.
     */
    private fun sendClassificationEvent() {
        classificationType = nugget.classificationType
        if (classificationType.isNotEmpty() && !nugget.key.isNullOrEmpty()) {
            val helper = AnnouncementHelper()
            helper.setInteractionListener(this)
            helper.addClassificationEvent(requireContext(), classificationType, nugget.key)
        }
    }

    private fun setupViews() {
        // A null name leaves the title view unchanged.
        mNugget.name?.let {
            binding?.titleView?.text = it
        }
        binding?.actions?.hiddenLayout?.visibility = View.GONE
        binding?.actions?.likeLayout?.setOnClickListener { handleLikeClick() }
        binding?.actions?.likeIcon?.let { applyIconState(it, true) }
        binding?.actions?.commentLayout?.setOnClickListener { handleCommentClick() }
        binding?.actions?.shareLayout?.setOnClickListener { handleShareClick() }
        setupInteractions()
        sendClassificationEvent()
    }

    // Ignores taps that come within 500 ms of the previous one
    fun handleLikeClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 500L) {
            return
        }
        // Updated only for accepted taps, so the 500 ms window is measured from the last tap that
        // got through.
        lastClickTime = SystemClock.elapsedRealtime()
        if (isLiked()) {
            setLiked(false)
            AnnouncementHelper.unlikeNugget(requireContext(), mNugget)
            binding?.actions?.likeIcon?.setImageResource(DrawableRes.icon_like)
            // The floor of 1 keeps the shown count from going below zero: "0" becomes 1 - 1 = 0.
            // Count text that is not an integer makes toInt throw.
            val likes = Math.max(1, binding?.actions?.likeCount?.text.toString().toInt())
            binding?.actions?.likeCount?.text = (likes - 1).toString()
            binding?.actions?.likeCount?.setTextColor(resources.getColor(ColorRes.DefaultTextColor))
        } else {
            setLiked(true)
            AnnouncementHelper.likeNugget(requireContext(), mNugget)
            binding?.actions?.likeIcon?.setImageResource(DrawableRes.icon_like_filled)
            // Example: "5" becomes "6".
            val likes = binding?.actions?.likeCount?.text.toString().toInt()
            binding?.actions?.likeCount?.text = (likes + 1).toString()
            binding?.actions?.likeCount?.setTextColor(resources.getColor(ColorRes.RedColor))
        }
    }

    private fun showOfflineDialog() {
        try {
            val activity: Activity? = activity
            // The dialog is skipped when the fragment is detached or its activity is finishing;
            // any exception from building it is only printed.
            if (activity != null && !activity.isFinishing) {
                AlertDialog.Builder(requireContext())
                    .setMessage(StringRes.dialog_body_1)
                    .setTitle(StringRes.no_internet)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes) { _, _ -> playbackReady = true }
                    .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The thumb stays invisible except while the user is dragging. This runs on every
     * startPlayback call, and each call replaces the previous listener.
     */
    private fun setupSeekBar() {
        binding?.seekBar?.thumb?.mutate()?.alpha = 0

        binding?.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Stops the loop so the periodic update does not overwrite the position the user
                // is dragging to.
                cancelProgressUpdates()
                binding?.seekBar?.thumb?.mutate()?.alpha = 225
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    // Progress is in milliseconds because startProgressUpdates sets max to the
                    // duration in milliseconds.
                    simpleExoPlayer.seekTo(seekBar.progress.toLong())
                }
                startProgressUpdates()
                binding?.seekBar?.thumb?.mutate()?.alpha = 0
            }
        })
    }
    /**
     * Any pending runnable is removed before a new one is posted, so only one loop runs at a time.
     */
    private fun startProgressUpdates() {
        cancelProgressUpdates()
        // Reset on every tick, so the max follows the player's current duration.
        binding?.seekBar?.max = simpleExoPlayer.duration.toInt()
        // Each run calls startProgressUpdates again, which reposts a fresh runnable 100 ms later
        // until the loop is cancelled.
        progressRunnable = Runnable {
            // Update SeekBar's current position
            binding?.seekBar?.progress = simpleExoPlayer.currentPosition.toInt()
            // Schedule the next update
            startProgressUpdates()
        }
        handler.postDelayed(progressRunnable!!, 100)
    }

    private fun cancelProgressUpdates() {
        // Removing only the latest runnable is enough, because each tick replaces progressRunnable
        // before posting it.
        progressRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun startPlayback() {
        if (!::simpleExoPlayer.isInitialized) return
        binding?.playIcon?.setImageDrawable(requireContext().resources.getDrawable(DrawableRes.icon_pause))
        binding?.playIcon?.visibility = View.GONE
        // Example: a duration of 125000 ms gives 125 s, so minutes = (125 % 3600) / 60 = 2 and
        // seconds = 125 % 60 = 5.
        val durationInMinutes = (simpleExoPlayer.duration / 1000 % 3600) / 60
        val durationInSeconds = (simpleExoPlayer.duration / 1000) % 60
        // With the same 125000 ms duration, timeMs is 5 * 60 = 300, the value passed to
        // Helper.recordMediaPlayEvent.
        val timeMs = durationInSeconds.toInt() * 60
        Helper.recordMediaPlayEvent(requireContext(), nugget.key, timeMs)
        String.format("%02d:%02d", durationInMinutes, durationInSeconds)

        // Compares in 100 ms steps: a position of 124950 gives 1249 against 1250 and keeps its
        // place, while 125000 matches and the video restarts from 0.
        if ((simpleExoPlayer.currentPosition.toInt() / 100).toLong() == simpleExoPlayer.duration / 100) {
            simpleExoPlayer.seekTo(0)
        }

        simpleExoPlayer.playWhenReady = true
        startProgressUpdates()
        setupSeekBar()
    }

    // Method to pause playback
    private fun pausePlayback() {
        // The loop is cancelled and the icon shown even when there is no player; only the player
        // calls are guarded.
        cancelProgressUpdates()
        binding?.playIcon?.setImageDrawable(requireContext().resources.getDrawable(DrawableRes.tutorial_play_icon))
        binding?.playIcon?.visibility = View.VISIBLE
        if (::simpleExoPlayer.isInitialized) {
            simpleExoPlayer.playWhenReady = false
            // Records the duration in whole seconds, so 125000 ms is sent as 125.
            Helper.recordMediaPauseEvent(requireContext(), nugget.key, (simpleExoPlayer.duration / 1000).toInt())
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        when (playbackState) {
            Player.STATE_READY -> {
                playbackReady = true
                // For a 90° or 270° rotation, the width and height are swapped into local values.
                if (simpleExoPlayer != null && simpleExoPlayer.videoFormat != null) {
                    val format = simpleExoPlayer.videoFormat!!
                    val videoWidth = format.width
                    val rotationDegrees = format.rotationDegrees
                    if (rotationDegrees == 90 || rotationDegrees == 270) {
                        val videoWidthUsed = simpleExoPlayer.videoFormat!!.height
                        val videoHeightUsed = simpleExoPlayer.videoFormat!!.width
                    }
                }
                if (!autoPlay) {
                    simpleExoPlayer.H()
                }
            }

            Player.STATE_ENDED -> {
                // Reaching the end seeks to 0 and keeps playWhenReady set, so the video loops.
                simpleExoPlayer.seekTo(0)
                simpleExoPlayer.playWhenReady = true
            }
        }
    }

    override fun setCountText(count: String) {
        binding?.actions?.commentCount?.text = count
        binding?.actions?.commentCount?.visibility = View.VISIBLE
    }

    override fun onCommentCountChanged(count: Double?) {
        // A null count throws here, before the try block. A positive count turns the comment count
        // text red.
        if (count!! > 0.0) {
            binding?.actions?.commentIcon?.setImageResource(DrawableRes.icon_comment_filled)
            binding?.actions?.commentCount?.setTextColor(requireContext().resources.getColor(ColorRes.RedColor))
        } else {
            binding?.actions?.commentIcon?.setImageResource(DrawableRes.icon_comment_filled)
        }
        try {
            // If a_2.b fails, the exception is swallowed and the previous text stays.
            val commentCountText = a_2.b(count).toString()
            binding?.actions?.commentCount?.text = commentCountText
        } catch (ignored: Exception) {

        }
    }

    override fun setButtonsEnabled(enabled: Boolean) {
        binding?.actionButton?.visibility = View.VISIBLE
        // The button is always made visible; disabled state shows it at 30% opacity and blocks
        // clicks.
        binding?.actionButton?.alpha = if (enabled) 1f else 0.3f
        binding?.actionButton?.isEnabled = enabled
        binding?.actionButton?.isClickable = enabled
        setActionEnabled(enabled)
    }

    override fun setBookmarked(isBookmarked: Boolean) {
        if (isBookmarked) binding?.actions?.bookmarkIcon?.setImageResource(DrawableRes.icon_bookmark_active)
        else binding?.actions?.bookmarkIcon?.setImageResource(DrawableRes.icon_bookmark)
    }

    /**
     * Stops the refresh loop so the handler does not keep touching the player and views after the
     * fragment is destroyed, and releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelProgressUpdates()
        if (::simpleExoPlayer.isInitialized) {
            // The listener is removed before release, so no state callbacks reach the fragment
            // during teardown.
            simpleExoPlayer.removeListener(this)
            simpleExoPlayer.release()
        }
    }
    override fun onLikeCountChanged(count: Double?) {
        // A count of 0.0 shows the outline icon whatever isLiked returns. A null count fails this
        // check, and the count!! below then throws inside the try block, so the text stays
        // unchanged.
        if(count == 0.0){
            binding?.actions?.likeIcon?.setImageResource(DrawableRes.icon_like)
        }else{
            if (isLiked()) {
                binding?.actions?.likeIcon?.setImageResource(DrawableRes.icon_like_filled)
                binding?.actions?.likeCount?.setTextColor(
                    requireContext().resources.getColor(
                        ColorRes.RedColor
                    )
                )
            } else {
                binding?.actions?.likeIcon?.setImageResource(DrawableRes.icon_like)
            }
        }

        try {
            val likeCountText = a_2.b(count!!).toString()
            binding?.actions?.likeCount?.text = likeCountText
        } catch (ignored: Exception) {}
    }

    override fun hideActionButton() {
        // GONE also removes the button's layout space, unlike the 0.3 alpha used when it is
        // disabled.
        binding?.actionButton?.visibility = View.GONE
    }

    override fun setActionButtonText() {
        binding?.actionButton?.setText(StringRes.post_comment)
    }
}
