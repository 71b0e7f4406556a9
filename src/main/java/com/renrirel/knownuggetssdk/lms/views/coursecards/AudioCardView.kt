/*
 * Plays the audio attached to a course card and keeps a play/pause/loading icon, a seek bar and a
 * time label in step with it. setCardData reads the card's payload, finds an audio URL and builds
 * an ExoPlayer for it. Player callbacks switch the icons and can start playback once on READY. A
 * 100 ms loop between ProgressUpdater and AudioCardHandler moves the seek bar and time text,
 * reports progress and detects the end of the track. stopAndRelease cancels that loop and frees
 * the player, and each new player restarts the loop.
 */
package com.renrirel.knownuggetssdk.lms.views.coursecards

import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver
import com.renrirel.knownuggetssdk.utils.PrefsStore
import carddata.CardDataAccessor
import java.lang.ref.WeakReference
import java.util.Locale

class AudioCardView(context: Context) : CourseCardBaseView(context), Player.Listener, View.OnClickListener {

    //views
    private var audioLayout: RelativeLayout? = null
    private var playImage: ImageView? = null
    private var pauseImage: ImageView? = null
    private var audioSection: View? = null
    private var seekBar: SeekBar? = null
    private var timeText: TextView? = null
    private var progressBar: ProgressBar? = null

    //vars
    private var player: ExoPlayer? = null
    /**
     * Length in milliseconds, copied from the player only once startPlayback sees a positive
     * duration; null until then.
     */
    private var duration: Long? = null
    /**
     * First set from the "autoplay_video" preference in bindViews, then replaced by the card's
     * "autoPlayAudio" value (default false) whenever a player is built, and cleared after the
     * first READY state starts playback, so auto-start happens at most once per player.
     */
    private var autoPlay = true
    private val handler = AudioCardHandler(this)

    init {
        initView(context, null)
    }

    private fun showLoadingIcon() {
        progressBar?.visibility = View.VISIBLE
        playImage?.visibility = View.GONE
        pauseImage?.visibility = View.GONE
    }

    private fun showPlayIcon() {
        progressBar?.visibility = View.GONE
        playImage?.visibility = View.VISIBLE
        pauseImage?.visibility = View.GONE
    }

    private fun showPauseIcon() {
        progressBar?.visibility = View.GONE
        playImage?.visibility = View.GONE
        pauseImage?.visibility = View.VISIBLE
    }

    /**
     * Ends in the same state as showPlayIcon: the play icon is the one left visible.
     */
    private fun hideLoadingIcon() {
        progressBar?.visibility = View.GONE
        playImage?.visibility = View.VISIBLE
        pauseImage?.visibility = View.GONE
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(ResourceIds2.audio_card_view, this, true)
        bindViews(view)
    }

    /**
     * Each item with a String "url" builds a new player, and setExoplayer releases the previous
     * one first, so with several such items only the last URL stays loaded.
     */
    private fun setAudioPlayerAfterPayloadResolve(it: ArrayList<HashMap<String, Any>>) {
        for (item in it) {
            if (item.containsKey("url") && item["url"] is String) {
                // Resets this card's consumption flag so that reaching the end of the new track
                // can mark it consumed again.
                this.mConsumptionMap[audioKey] = false
                val url = CardDataAccessor.getString(item, "url")

                setExoplayer(MediaUrlResolver.rewriteUrl(url))
            }
        }

    }


    private fun setExoplayer(
        url: String?
    ) {
        // Cancels pending progress ticks and frees any earlier player; setupControls below
        // restarts the ticks, so the loop always reads the current player field.
        stopAndRelease()
        player = SimpleExoPlayer.Builder(context).build()
        val dataSourceFactory =
            DefaultDataSourceFactory(context, Util.getUserAgent(context, "KnowNuggetsSDK"))

        val mediaFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        val mediaItem: MediaItem = MediaItem.fromUri(Uri.parse(url))
        val mediaSource = mediaFactory.createMediaSource(mediaItem)
        player?.setMediaSource(mediaSource)
        player?.prepare()

        // The listener is attached after prepare, and its state callbacks drive the icons and the
        // one-time auto-start.
        player?.addListener(this)
        autoPlay = if (mCardData != null) {
            CardDataAccessor.getBoolean(mCardData!!, "autoPlayAudio", false)
        } else {
            false
        }
        setupControls()
    }


    private fun bindViews(view: View) {
        audioLayout = view.findViewById(ResourceIds.audio_layout)
        playImage = view.findViewById(ResourceIds.play_image)
        pauseImage = view.findViewById(ResourceIds.pause_image)
        audioSection = view.findViewById(ResourceIds.audio_section)
        seekBar = view.findViewById(ResourceIds.seek_bar)
        // mutate keeps the alpha change on this bar's own drawable; with the thumb hidden and the
        // bar disabled, the bar only displays progress.
        seekBar?.thumb?.mutate()?.alpha = 0
        seekBar?.isEnabled = false
        timeText = view.findViewById(ResourceIds.time_text)
        progressBar = view.findViewById(ResourceIds.progress_bar)
        autoPlay =
            PrefsStore.getBooleanPref(context, "Knownuggets", "autoplay_video", true)
        initBaseView(view)
    }

    /**
     * While playing, the loading icon is shown here, and the next progress tick replaces it with
     * the pause icon within about 100 ms.
     */
    private fun onPlayingStateChanged(isPlaying: Boolean) {
        if (!isPlaying) {
            if (player != null) {
                if (player!!.isPlaying) {
                    showPauseIcon()
                } else {
                    showPlayIcon()
                }
            } else {
                showPlayIcon()
            }
            // hideLoadingIcon leaves the play icon visible, so when playback stops the final icon
            // is always play, whichever branch ran above.
            hideLoadingIcon()
        } else {
            showLoadingIcon()
        }
    }

    /**
     * Ticks are cancelled first, and this view stops listening before release so no more callbacks
     * reach it; a second call finds the field null and only cancels ticks.
     */
    fun stopAndRelease() {
        cancelProgressUpdates()
        val exoPlayer = player
        if (exoPlayer != null) {
            exoPlayer.stop()
            exoPlayer.removeListener(this)
            exoPlayer.release()
            player = null
        }
    }

    fun pauseAndShowPlayIcon() {
        showPlayIcon()
        player?.playWhenReady = false
    }


    private fun startPlayback() {
        // Works on whole seconds of the length: 125000 ms gives 125 s, so the first value is 125 %
        // 3600 / 60 = 2 and the second is 125 % 60 = 5, shown as "02:05".
        val hour: Long = player!!.duration / 1000 % 3600 / 60
        val duration = player!!.duration / 1000
        val minute: Long = duration % 3600 % 60

        showLoadingIcon()
        // The start gate needs a known, positive length in milliseconds. A length that is not yet
        // known is negative and does not start.
        if (player!!.duration > 0) {
            val s = String.format("%02d:%02d", hour, minute)
            seekBar?.max = player!!.duration.toInt()
            this.duration = player!!.duration
            timeText?.text = s
            showPauseIcon()
            //check for completion
            if (player!!.currentPosition / 100 == player!!.duration / 100) {
                player?.seekTo(0)
            }
            player?.playWhenReady = true
        }
    }


    private fun setupControls() {
        playImage?.setOnClickListener(this)
        pauseImage?.setOnClickListener(this)

        // The first tick runs after 100 ms; each tick then reschedules itself through the handler.
        handler.postDelayed(progressRunnable, 100)
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (player != null) {
                    if (fromUser) {
                        player!!.seekTo(progress.toLong())
                    }
                }
                // Percent of the track reached: progress 198500 of a 200000 ms track gives 99.25,
                // which passes the check below.
                val progress = (progress.toDouble() / player?.duration!! * 100)
                if (progress > 99) {
                    //check consumption
                    if (this@AudioCardView.mConsumptionMap[audioKey] != true) {
                        this@AudioCardView.mConsumptionMap[audioKey] = true
                        checkAndConsumeCard()
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    override fun onClick(v: View?) {
        // Dispatch is by view id, so only the two icons bound in setupControls reach either
        // branch.
        super.onClick(v)
        when (v?.id) {
            ResourceIds.play_image -> {
                startPlayback()
            }

            ResourceIds.pause_image -> {
                pausePlayback()
            }
        }
    }

    private fun cancelProgressUpdates() {
        // A null token removes every pending callback and message, both the posted runnable and
        // message 1, which ends the tick loop.
        handler.removeCallbacksAndMessages(null)
    }

    private fun pausePlayback() {
        showPlayIcon()
        player?.playWhenReady = false
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        onPlaybackStateChanged(playWhenReady, playbackState)
    }

    private fun onPlaybackStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> {

            }

            Player.STATE_BUFFERING -> {
                showLoadingIcon()
            }

            Player.STATE_READY -> {
                hideLoadingIcon()
                if (autoPlay) {
                    // Playback starts here only on the first READY state; later READY states, for
                    // example after seeking, only refresh the icon.
                    startPlayback()
                    autoPlay = false
                } else {
                    if (player != null) {
                        if (player!!.isPlaying) {
                            showPauseIcon()
                        } else {
                            showPlayIcon()
                        }
                    } else {
                        showPlayIcon()
                    }
                }
            }

            Player.STATE_ENDED -> {

            }

            else -> {

            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        onPlayingStateChanged(isPlaying)
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
    }

    private fun loadAudioFromPayload() {
        // "audio" takes priority over "audios"; if neither is a list, the audio views are left as
        // they are and no player is built.
        if (mCardData != null && mCardData!!.containsKey("payload")) {
            val payload = mCardData!!["payload"] as? HashMap<String, Any>
            if (payload != null) {
                if (payload.containsKey("audio") && payload["audio"] is ArrayList<*>) {
                    audioLayout?.visibility = View.VISIBLE
                    audioSection?.visibility = View.VISIBLE
                    setAudioPlayerAfterPayloadResolve(payload["audio"] as ArrayList<HashMap<String, Any>>)
                } else if (payload.containsKey("audios") && payload["audios"] is ArrayList<*>) {
                    audioLayout?.visibility = View.VISIBLE
                    audioSection?.visibility = View.VISIBLE
                    setAudioPlayerAfterPayloadResolve(payload["audios"] as ArrayList<HashMap<String, Any>>)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This releases the player when the view leaves the window, and its cancelled ticks stop
        // touching the view.
        stopAndRelease()
        releasePlayer()
    }

    override fun setCardData(cardData: HashMap<String, Any>) {
        // The base class must store the card data first, because loadAudioFromPayload reads
        // mCardData.
        super.setCardData(cardData)
        loadAudioFromPayload()
        setImage(true)
        checkAndConsumeCard()

        // Reports zero progress for a freshly bound card before any tick runs.
        mVideAudioCallback?.onAudioProgress(0)
    }

    private class ProgressUpdater(audioCardView: AudioCardView) : Runnable {
        /**
         * The weak reference lets a pending tick outlive the view without holding it; once the
         * view is gone, run does nothing and does not reschedule, so the loop ends.
         */
        private val cardRef = WeakReference(audioCardView)

        override fun run() {
            val card = cardRef.get()
            if (card != null) {
                try {
                    val exoPlayer = card.player
                    if (exoPlayer != null && card.seekBar != null) {
                        if (exoPlayer.isPlaying) {
                            val hour: Long =
                                exoPlayer.currentPosition / 1000 % 3600 / 60
                            var min: Long =
                                exoPlayer.currentPosition / 1000 % 3600 % 60
                            // A position of 65000 ms gives 1 and 5 for the label, "01:05", and 65
                            // seconds reported to the callback.
                            val current: Long = exoPlayer.currentPosition / 1000
                            card.mVideAudioCallback?.onAudioProgress(current)
                            if (min > 0) {
                                val s = String.format(Locale.getDefault(), "%02d:%02d", hour, min)
                                card.timeText?.text = s
                            } else {
                                card.timeText?.text = "00:00"
                            }
                            card.seekBar?.progress = exoPlayer.currentPosition.toInt()
                            card.showPauseIcon()
                            // Same 100 ms step comparison as in startPlayback; a match pauses the
                            // player, shows the play icon and, if autoNext is set, asks the
                            // listener to move on.
                            val mediaPosition = (exoPlayer.currentPosition.toInt() / 100).toLong()
                            val mediaDuration = (exoPlayer.duration / 100)
                            if (mediaPosition == mediaDuration) {
                                card.showPlayIcon()
                                exoPlayer.playWhenReady = false
                                if (card.autoNext) {
                                    card.mCardConsumptionListener?.moveToNextCard(card.autoNext)
                                }
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } finally {
                    // Message 1 comes back to AudioCardHandler after 100 ms, and it posts this
                    // runnable again.
                    card.handler.sendEmptyMessageDelayed(1, 100)
                }
            }
        }
    }

    private class AudioCardHandler(activity: AudioCardView) : Handler(Looper.getMainLooper()) {

        private val activityRef: WeakReference<AudioCardView> = WeakReference(activity)

        /**
         * Any message posts the progress runnable again, as long as the view is still reachable.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get()
            activity?.progressRunnable?.let { this.post(it) }
        }
    }

    /**
     * Initialized after the init block has run, so code reached from init must not post or use
     * this runnable.
     */
    private val progressRunnable = ProgressUpdater(this)

}
