/*
 * A ConstraintLayout shows one nugget's media inside a social feed. It can show a single image, a
 * horizontal image carousel, a directly played video, or a YouTube player inflated from a stub.
 * Callers first store data with setImages, setVideoItems or setVideo, then call showImages,
 * showVideo/playVideo or showThumbnail to pick which child views are visible. A companion-held
 * INSTANCE names the view whose media was last registered as active, and starting playback calls
 * stopMedia on it first. Image taps open CarouselActivity, and video completion or reaching the
 * consumption time is reported through ConsumptionListener.
 */
package com.renrirel.knownuggetssdk.socialfeed.views

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.activities.CarouselActivity
import com.renrirel.knownuggetssdk.customViews.VideoPlayerViewDynamicSize
import com.renrirel.knownuggetssdk.lms.views.customviews.AudioPlayProgressBorderView
import com.renrirel.knownuggetssdk.modelClasses.ImageItem
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.VideoItem
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.utils.PrefsStore
import com.renrirel.knownuggetssdk.views.carouselView.HorizontalImageView
import com.renrirel.knownuggetssdk.youtubePlayer.YoutubePlayerIFrameView
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import app.databinding.CarouselBaseBinding

@Instrumented
class SocialFeedMultiMediaView : ConstraintLayout {

    private var imageItems: List<ImageItem>? = null
    private var binding: CarouselBaseBinding? = null
    private var nugget: Nugget? = null
    private var videoItems: List<VideoItem>? = null
    private var youtubePlayer: YoutubePlayerIFrameView? = null
    /**
     * Non-zero only while the video player is in full-screen height; it holds the height to
     * restore on the next toggle.
     */
    private var savedHeight = 0
    /**
     * Decides what a seek on the video player does: toggle full screen when true, hand off to
     * MediaListener.launchDetails when false.
     */
    var fromActivity: Boolean = false
    private var videoId: String? = null

    companion object {
        /**
         * Shared by every instance of this view; playVideo, showThumbnail and setAudioView call
         * stopMedia on it before taking over.
         */
        private var INSTANCE: SocialFeedMultiMediaView? = null

        fun getInstance(): SocialFeedMultiMediaView? {
            return INSTANCE
        }

        fun setInstance(instance: SocialFeedMultiMediaView?) {
            INSTANCE = instance
        }
    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context, attrs)
    }

    private fun inflateLayout(context: Context, attrs: AttributeSet) {
        binding = CarouselBaseBinding.inflate(LayoutInflater.from(context), this, true)
    }

    private var audioView: AudioPlayProgressBorderView? = null

    /**
     * Registers this view as INSTANCE at once, after stopping the previous one. From then on
     * stopMedia only pauses the audio and leaves the video views untouched.
     */
    fun setAudioView(audioPlayProgressBorderView: AudioPlayProgressBorderView) {
        audioView = audioPlayProgressBorderView
        INSTANCE?.stopMedia()
        INSTANCE = this
    }

    /**
     * Requires imageItems to be set, because of the non-null assertion. Passes every image URL in
     * list order plus the tapped index as "POS". The slideshow event is recorded with 0 whatever
     * the selected position is.
     */
    private fun openCarousel(selectedPos: Int = 0) {
        Helper.recordSlideshowOpenEvent(context, nugget?.key, 0)
        val intent = Intent(context, CarouselActivity::class.java)
        intent.putExtra("nuggetId", nugget?.key)
        intent.putExtra("hideRotateTool", true)

        val imageUrls = arrayListOf<String?>()
        imageItems!!.forEach {
            imageUrls.add(it.url)
        }

        intent.putExtra("POS", selectedPos)
        intent.putStringArrayListExtra("urls", imageUrls)
        intent.putExtra("disableDownload", nugget?.isDisableDownload)
        context.startActivity(intent)
    }

    /**
     * Only stores the YouTube id and nugget. Nothing is shown until showThumbnail sets up the
     * player.
     */
    fun setVideo(videoId: String, nugget: Nugget) {
        this.videoId = videoId
        LogInstrumentation.d("YOUTUBE_CHECK", videoId)
        this.nugget = nugget
    }

    fun setImages(imageItems: List<ImageItem>, nugget: Nugget) {
        this.imageItems = imageItems
        this.nugget = nugget
    }

    fun resetView() {
        ImageLoaderUtils.clearImage(binding?.thumbnailView)
        stopMedia()
    }

    /**
     * A fromVideo of -1 only shows the thumbnail and play icon. Any other value starts playback
     * immediately and toggles full screen. The play icon passes -1, so tapping it plays inline.
     */
    fun showVideo(
        socialFeedMediaListener: MediaListener,
        fromVideo: Long,
        socialFeedConsumptionListener: ConsumptionListener
    ) {
        binding?.thumbnailView?.visibility = View.VISIBLE
        binding?.playIcon?.visibility = View.VISIBLE
        binding?.videoPlayer?.visibility = View.GONE
        binding?.carouselView?.visibility = View.GONE
        ImageLoaderUtils.loadResolvedImage(binding?.thumbnailView, this.nugget?.thumbnail)
        binding?.playIcon?.setOnClickListener {
            playVideo(
                socialFeedMediaListener,
                -1,
                socialFeedConsumptionListener
            )
        }
        if (fromVideo != -1L) {
            playVideo(socialFeedMediaListener, fromVideo, socialFeedConsumptionListener)
        }
    }

    fun setVideoItems(it: List<VideoItem>, nugget: Nugget) {
        this.videoItems = it
        this.nugget = nugget
    }

    /**
     * Pauses every player that exists but, unlike stopMedia, keeps the current views visible.
     */
    fun pauseMedia() {
        youtubePlayer?.pauseVideo()
        binding?.videoPlayer?.pause()
        audioView?.pausePlayback()
    }

    fun stopMedia() {
        if (audioView != null) {
            audioView?.pausePlayback()
        } else
        {
            // Without an audio view, resets the video side to its idle state: the player is
            // released and the thumbnail and play icon come back.
            youtubePlayer?.pauseVideo()
            binding?.videoPlayer?.release()
            binding?.thumbnailView?.visibility = View.VISIBLE
            binding?.playIcon?.visibility = View.VISIBLE
            binding?.videoPlayer?.visibility = View.GONE
            youtubePlayer?.visibility = View.GONE
            ImageLoaderUtils.loadResolvedImage(binding?.thumbnailView, this.nugget?.thumbnail)
        }

    }

    fun showImages() {
        // Exactly one image uses the thumbnail view. Any other count, including zero or unset
        // items, goes to the carousel, which renders nothing when imageItems is null.
        if (imageItems?.size == 1) {
            binding?.thumbnailView?.visibility = View.VISIBLE
            binding?.carouselView?.visibility = View.GONE
            binding?.playIcon?.visibility = View.GONE

            val item = imageItems!![0]

            item.w
            item.h

            // The ratio is applied only when both sizes are positive. For example, 1200 by 800
            // gives 1.5, while a zero height skips it and avoids a division by zero.
            if (item.w > 0 && item.h > 0) {
                binding?.thumbnailView?.setAspectRatio(item.w.toFloat() / item.h.toFloat())
            }
            ImageLoaderUtils.loadWithOptionalSize(binding?.thumbnailView, item.url, item.w, item.h)
            binding?.thumbnailView?.setOnClickListener {
                openCarousel()
            }
        } else {
            binding?.thumbnailView?.visibility = View.GONE
            binding?.carouselView?.visibility = View.VISIBLE
            binding?.playIcon?.visibility = View.GONE

            binding?.carouselView?.horizontalImageClickListener = object :
                HorizontalImageView.HorizontalImageClickListener {
                override fun onImageClick(adapterPosition: Int) {
                    openCarousel(adapterPosition)
                }

            }

            imageItems?.let {
                binding?.carouselView?.renderImage(it)
            }
        }
    }

    /**
     * Toggles between the full screen height and the saved height.
     */
    fun setVideoFullScreen(duration: Long) {
        val height = Resources.getSystem().displayMetrics.heightPixels.toFloat()
        val layoutParams = binding?.videoPlayer?.layoutParams
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT

        // Example: a 540 px player on a 2000 px screen becomes 2000 with savedHeight 540; the next
        // call restores 540 and resets savedHeight to 0. If the player has no laid-out height yet,
        // 700 is saved instead.
        if (savedHeight == 0) {
            savedHeight = binding?.videoPlayer?.height ?: 0
            if (savedHeight == 0) {
                savedHeight = 700
            }
            layoutParams?.height = height.toInt()
        } else {
            layoutParams?.height = savedHeight
            savedHeight = 0
        }
        // Each toggle passes the duration argument to the player before the new layout params are
        // applied.
        binding?.videoPlayer?.setDuration(duration)
        binding?.videoPlayer?.layoutParams = layoutParams
        binding?.videoPlayer?.requestFocus()

    }

    /**
     * On the first tap, inflates the YouTube stub and configures the player. Later taps reuse the
     * same player, resuming when the id is unchanged or reloading a new id.
     */
    fun showThumbnail(socialFeedConsumptionListener: ConsumptionListener) {
        binding?.thumbnailView?.visibility = View.VISIBLE
        binding?.playIcon?.visibility = View.VISIBLE

        ImageLoaderUtils.loadResolvedImage(binding?.thumbnailView, this.nugget?.thumbnail)
        binding?.playIcon?.setOnClickListener {
            INSTANCE?.stopMedia()

            binding?.thumbnailView?.visibility = View.GONE
            binding?.playIcon?.visibility = View.GONE

            if (binding?.videoStub?.isInflated == false) {
                youtubePlayer =
                    binding?.videoStub?.viewStub?.inflate()?.findViewById(R.id.youtubePlayerView)

                youtubePlayer?.videoId = videoId
                videoId?.let { vId ->
                    LogInstrumentation.d("YOUTUBE_CHECK_01", vId)
                }

                val consumptionTime = nugget?.consumeTime
                // Stays null when the nugget or its consume time is missing, in which case the
                // player's consumption time is not set. Example: a consume time of 45 gives 45,
                // and 30 gives the stored preference, which defaults to 0.
                var consumptionTimeInSec: Long? = 0

                // a consume time of 30 is replaced by the stored social media consume time
                if (consumptionTime == 30L) {
                    consumptionTimeInSec =
                        PrefsStore.getLongPrefOrDefault(context, "Knownuggets", "kn_social_media_consume", 0)
                } else {
                    consumptionTimeInSec = consumptionTime
                }

                consumptionTimeInSec?.let { consumeTimeInSec ->
                    youtubePlayer?.consumptionTimeInSec = consumeTimeInSec.toInt()
                }

                // This view becomes INSTANCE only once the player reports it is ready, not at the
                // moment of the tap.
                youtubePlayer?.youtubeVideoListener = object : YoutubePlayerIFrameView.YoutubeVideoListener{
                    override fun onVideoReady() {
                        setInstance(this@SocialFeedMultiMediaView)
                    }
                }

                // Both reaching the consumption time and the video ending report consumption, so
                // one viewing can call consumeNugget from each callback.
                youtubePlayer?.consumptionTimeReachedCallBack = object : YoutubePlayerIFrameView.ConsumptionTimeReachedCallBack {
                    override fun OnConsumptionTimeReached() {
                        socialFeedConsumptionListener.consumeNugget()
                    }

                    override fun OnVideoEnded() {
                        socialFeedConsumptionListener.consumeNugget()
                    }
                }

            } else {
                // The stub is already inflated here, so youtubePlayer holds the player created on
                // the earlier tap.
                youtubePlayer?.visibility = View.VISIBLE

                if (youtubePlayer?.videoId == videoId) {
                    youtubePlayer?.playVideo()
                } else {
                    videoId?.let { it -> youtubePlayer?.reloadVideo(it) }
                }

                videoId?.let { vId ->
                    LogInstrumentation.d("YOUTUBE_CHECK_02", vId)
                }
                youtubePlayer?.let { player ->
                    player.videoId?.let { vId ->
                        LogInstrumentation.d("YOUTUBE_CHECK_03", vId)
                    }
                }
            }
        }
    }

    /**
     * Stops the registered instance and switches to the video player. Loading only happens when
     * videoItems has at least one entry, and only the first item is played.
     */
    fun playVideo(
        socialFeedMediaListener: MediaListener,
        fromVideo: Long,
        socialFeedConsumptionListener: ConsumptionListener
    ) {
        INSTANCE?.stopMedia()

        binding?.thumbnailView?.visibility = View.GONE
        binding?.playIcon?.visibility = View.GONE
        binding?.carouselView?.visibility = View.GONE
        binding?.videoPlayer?.visibility = View.VISIBLE

        videoItems?.firstOrNull()?.let { item ->
            val videoLength: Double = item.length

            binding?.videoPlayer?.loadVideo(videoItems?.get(0)?.url, videoLength)
            binding?.videoPlayer?.listener = object : VideoPlayerViewDynamicSize.PlaybackListener {
                // The seek position is used either as the full-screen duration or as the start
                // point for the details screen, after stopping the active instance.
                override fun onSeek(position: Long) {
                    if (fromActivity) {
                        setVideoFullScreen(position)
                    } else {
                        getInstance()?.stopMedia()
                        socialFeedMediaListener.launchDetails(position)
                    }
                }

                override fun onVideoReady() {
                    setInstance(this@SocialFeedMultiMediaView)
                }

                override fun onVideoFinished() {
                    socialFeedConsumptionListener.consumeNugget()
                }

            }

            // Passes the nugget's consume time to the player as its seconds limit when it is set.
            nugget?.consumeTime?.let {
                binding?.videoPlayer?.limitSeconds = it
            }

            // Any value other than -1 toggles full screen straight away, passing fromVideo as the
            // duration.
            if (fromVideo != -1L) {
                setVideoFullScreen(fromVideo)
            }
        }
    }

    /**
     * Implemented by the host, which receives consumeNugget when a player reports enough viewing
     * or the end of the video.
     */
    interface ConsumptionListener {
        fun consumeNugget()
    }

    /**
     * Implemented by the host, which gets the seek position when playback moves from the feed to a
     * details screen.
     */
    interface MediaListener {
        fun launchDetails(position: Long)
    }
}
