/*
 * Shows one nugget as a media announcement, with a header, tags, notes and images, and for audio
 * nuggets an ExoPlayer with play, pause and a seek bar. onViewCreated runs setupViews, and its
 * order matters: setupByType fills mediaUrl only for audio types, and setupPlayer needs mediaUrl,
 * so only those types get a player. ProgressTicker polls the player on the main thread every 100
 * ms through FragmentHandler, updating the time label and seek bar and calling onMediaConsumed at
 * most once, guarded by triggerEnabled. A separate mainHandler holds a 10-second load timeout that
 * showPlayingState cancels and hideControlsTimeout handles when it fires. Text types record
 * consumption as soon as they are laid out.
 */
package com.renrirel.knownuggetssdk.announcementsnew

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.activities.CarouselActivity
import com.renrirel.knownuggetssdk.activities.TextNotesActivity
import com.renrirel.knownuggetssdk.activities.nuggetDetail.MediaNuggetActivity
import com.renrirel.knownuggetssdk.modelClasses.HotwordCollection
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.utils.LikeHelper
import com.renrirel.knownuggetssdk.utils.LogUtils
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.renrirel.knownuggetssdk.utils.OfflineMediaCache
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener
import databinding.FragmentMediaAnnouncementBinding
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class MediaAnnouncementFragment(mNugget: Nugget) :
    BaseNuggetFragment<FragmentMediaAnnouncementBinding>(mNugget), Player.d_2 {
    /**
     * Created by createOfflineCache before setupPlayer runs; setupPlayer only asks it for a cached
     * path when there is no network.
     */
    private var offlineCache: OfflineMediaCache? = null
    /**
     * Time of the last accepted like tap, from SystemClock.elapsedRealtime(), used to drop taps
     * less than 500 ms apart.
     */
    private var lastClickTime: Long = 0
    private var player: SimpleExoPlayer? = null
    val nugget: Nugget = mNugget
    /**
     * audioUrl, fileName and fileExtension are filled only by setupAudioLayout and stay empty for
     * text types.
     */
    private var audioUrl = ""
    private val placeholder = ""
    private var fileName = ""
    private var fileExtension = ""
    /**
     * Set only by setupAudioLayout; setupPlayer builds no player while it is empty, so non-audio
     * nuggets never get one.
     */
    private var mediaUrl = ""
    /**
     * Guards onMediaConsumed: every path that calls it then sets this to false, so it fires at
     * most once per fragment, whether from the ticker's checks or a seek-bar release.
     */
    private var triggerEnabled = true
    /**
     * Holds only the 10-second load timeout; stopProgressUpdates clears everything queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val logTag: String = "MediaAnnouncementFragment"
    /**
     * Drives the ticker loop and is cleared in onDestroyView. Both handlers use the main looper,
     * so the ticker touches views on the UI thread.
     */
    private val fragmentHandler = FragmentHandler(this)
    private val progressTicker = ProgressTicker(this)

    /**
     * Turns any message, whatever its what value, into a post of the fragment's progressTicker;
     * the weak reference lets a pending message outlive the fragment without holding it.
     */
    private class FragmentHandler(fragment: MediaAnnouncementFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef = WeakReference(fragment)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val fragment = fragmentRef.get() ?: return
            post(fragment.progressTicker)
        }
    }

    /**
     * Runs about every 100 ms. The finally block queues message 1, and FragmentHandler turns that
     * into another run. The loop ends when onDestroyView clears fragmentHandler, or when the weak
     * reference is cleared, because that return happens before the try and so skips the finally.
     */
    private class ProgressTicker(fragment: MediaAnnouncementFragment) : Runnable {
        private val fragmentRef = WeakReference(fragment)
        override fun run() {
            val fragment = fragmentRef.get() ?: return
            try {
                // Nothing is updated until a player and the seek bar both exist, but the finally
                // block still queues the next tick.
                if (fragment.player != null && fragment.binding?.seekBar != null) {
                    if (fragment.player?.z() == true) {
                        // Milliseconds from Z(), truncated to Int; the checks below compare whole
                        // seconds.
                        val currentPosition = fragment.player?.Z()?.toInt() ?: 0

                        // Handle 75% trigger logic
                        if (fragment.triggerEnabled) {
                            // Additional safety: trigger if we're very close to the end for short videos
                            if (fragment.player!!.duration / 1000 < 30) {
                                // For durations under 30 s, such as 20000 ms, this fires once
                                // currentPosition / 1000 reaches 20 - 2 = 18.
                                if (currentPosition / 1000 >= fragment.player!!.duration / 1000 - 2) {
                                    fragment.onMediaConsumed()
                                    fragment.triggerEnabled = false
                                }
                            }

                            // Whole seconds times 0.75, truncated: a 200000 ms track gives 200 *
                            // 0.75 = 150, so consumption fires at 150 s; a 9000 ms track gives 6.
                            val triggerValue = (fragment.player!!.duration / 1000 * 0.75).toInt()
                            Log.d("triggerValue", "total " + fragment.player!!.duration)
                            Log.d("triggerValue", "" + triggerValue)

                            if (currentPosition / 1000 >= triggerValue && fragment.triggerEnabled) {
                                Log.d("triggerValue", "triggered")
                                fragment.onMediaConsumed()
                                fragment.triggerEnabled = false
                            }
                        }

                        // Update time display
                        val cleanSeconds = fragment.player!!.Z() / 1000 % 3600
                        // With Z() at 125000 ms, cleanSeconds is 125, hours is 125 / 60 = 2 and
                        // minutes is 125 % 60 = 5, giving 02:05; when the % 60 part is zero, as at
                        // 120000 ms, the else branch shows 00:00.
                        val hours = cleanSeconds / 60
                        val minutes = fragment.player!!.Z() / 1000 % 60
                        if (minutes > 0) {
                            val timeLbl = String.format(Locale.getDefault(), "%02d:%02d", hours, minutes)
                            fragment.binding?.tvCurrentTime?.text = timeLbl
                        } else {
                            fragment.binding?.tvCurrentTime?.text = "00:00"
                        }

                        // Update the progress bar
                        fragment.binding?.seekBar?.progress = fragment.player!!.Z().toInt()

                        // Each tick in this branch shows the pause button and hides the loader.
                        fragment.showPlayButtonState()

                        // Check if the current position is very close to the end of the track
                        if ((fragment.player!!.Z().toInt() / 100).toLong() == fragment.player!!.duration / 100) {
                            // The end test compares 100 ms buckets: with a duration of 61234, any
                            // Z() from 61200 to 61299 gives 612 on both sides. On a match the play
                            // button returns, the load timeout is cancelled and k(false) is
                            // called.
                            fragment.showPlayingState()
                            fragment.player!!.k(false)

                            // Trigger the completion logic if not already triggered
                            if (fragment.triggerEnabled) {
                                // Reached only if neither earlier check fired; this path also
                                // stamps feedConsumedAt and records the consumption event.
                                fragment.onMediaConsumed()
                                fragment.nugget.feedConsumedAt = Date().time
                                Helper.recordConsumptionEvent(
                                    fragment.requireContext().applicationContext,
                                    fragment.nugget
                                )
                                fragment.triggerEnabled = false
                            }
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                // IllegalStateException, for example from requireContext on a detached fragment,
                // is printed and the loop goes on through the finally block.
                e.printStackTrace()
            } finally {
                fragment.fragmentHandler.sendEmptyMessageDelayed(1, 100)
            }
        }
    }

    override fun inflateBinding(): FragmentMediaAnnouncementBinding {
        return FragmentMediaAnnouncementBinding.inflate(layoutInflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All view setup runs here, once the view exists.
        setupViews()
    }

    /**
     * The player, its ticker and the load timeout were started for this view, so they end with it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        fragmentHandler.removeCallbacksAndMessages(null)
        stopProgressUpdates()
        player?.release()
        player = null
    }

    /**
     * Order matters: createOfflineCache and setupByType must run before setupPlayer, which reads
     * offlineCache and the mediaUrl that setupAudioLayout sets. setupPlayer in turn wires the
     * play, pause and seek listeners through startMedia.
     */
    private fun setupViews() {
        setupHeader()
        createOfflineCache()
        setupByType()
        setupCommonViews()
        bindClickListeners()
        setupPlayer()

        setActionsEnabled_layout(binding?.layoutActions?.layoutShare, binding?.layoutActions?.layoutGallery)
        setLayoutHelpers(binding?.layoutActions?.ivExtraAction, binding?.layoutActions?.layoutExtraAction)
    }

    private fun bindClickListeners() {
        binding?.layoutActions?.layoutNotes?.setOnClickListener(View.OnClickListener { view: View? ->
            openNotes()
        })

        binding?.layoutActions?.layoutComments?.setOnClickListener(View.OnClickListener { view: View? ->
            openComments()
        })

        binding?.layoutActions?.layoutLike?.setOnClickListener(View.OnClickListener { view: View? ->
            onLikeClicked()
        })

        binding?.layoutActions?.layoutShare?.setOnClickListener(View.OnClickListener { view: View? ->
            openShare()
        })
    }

    private fun createOfflineCache() {
        offlineCache = OfflineMediaCache(requireContext())
    }

    /**
     * text-only and image-text share the text layout, and audio-only and image-audio share the
     * audio layout. Any other type gets no type-specific setup here and so leaves mediaUrl empty.
     */
    private fun setupByType() {
        val type = nugget.type
        if (type.length > 0) {
            when (type) {
                "text-only" -> setupImageTextLayout(type)
                "image-text" -> setupImageTextLayout(type)
                "audio-only" -> setupAudioLayout(type)
                "image-audio" -> setupAudioLayout(type)
                else -> type.equals("VID", ignoreCase = true)
            }
        } else {
            LogUtils.log(logTag, "type is null or empty")
        }
    }

    /**
     * The title is ellipsized at the end, so a tap shows the full name in a dialog; an empty
     * author name falls back to R.string.someone.
     */
    private fun setupHeader() {
        binding?.tvTitle?.text = nugget.name
        binding?.tvTitle?.setOnClickListener(View.OnClickListener { _ ->
            showMessage(nugget.name)
        })
        binding?.tvTitle?.ellipsize = TextUtils.TruncateAt.END

        if (nugget.authorName.length > 0) {
            binding?.tvAuthor?.text = nugget.authorName
        } else {
            binding?.tvAuthor?.setText(R.string.someone)
        }
        setupTimestamp()
    }

    /**
     * Prefers feedCreatedAt when it is positive, otherwise uses createdAt.
     */
    private fun setupTimestamp() {
        if (nugget.feedCreatedAt > 0) {
            binding?.tvTimeAgo?.text = TimeAgo.getTimeAgo(
                    requireContext(),
                    nugget.feedCreatedAt
            )
        } else {
            binding?.tvTimeAgo?.text = TimeAgo.getTimeAgo(requireContext(), nugget.createdAt)
        }
    }

    /**
     * Reads audio[0] for the name and URL, so the payload must hold at least one audio entry or
     * indexing throws. The screen is locked to portrait.
     */
    private fun setupAudioLayout(type: String) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding?.ivNuggetType?.setImageResource(R.drawable.ic_audio_nugget)
        binding?.ivAudioHeader?.setImageResource(R.drawable.audio_header_icon)
        binding?.ivAudioBadge?.setImageResource(R.drawable.audio_badge_icon)
        binding?.ivThumbnail?.visibility = View.VISIBLE

        if (nugget.tags != null && nugget.tags.size > 0) {
            binding?.tagsContainer?.visibility = View.VISIBLE
            binding?.audioTagGroup?.visibility = View.VISIBLE
            binding?.audioTagGroup?.setTags(nugget.tags)
        } else {
            binding?.tagsContainer?.visibility = View.GONE
        }

        fileName = nugget.payload.audio[0].filename
        audioUrl = nugget.payload.audio[0].url
        fileExtension = ".mp3"

        // Example: key k1 with an empty filename gives k1.mp3.
        if (fileName == "") fileName = nugget.key + fileExtension
        mediaUrl = nugget.payload.audio[0].url

        // The notes button appears only when notes are non-null and non-empty.
        if (nugget.notes != null && nugget.notes.length > 0) {
            binding?.layoutActions?.layoutNotes?.visibility = View.VISIBLE
        } else {
            binding?.layoutActions?.layoutNotes?.visibility = View.GONE
        }

        // Only image-audio with at least one image gets the carousel; audio-only, or image-audio
        // without images, loads the thumbnail.
        if (type == "image-audio" && nugget.payload.images != null && nugget.payload.images.isNotEmpty()) {
            setupImageCarouselFull()
        } else {
            loadThumbnail()
        }
    }

    /**
     * Hides every audio control and shows the notes, since text types never get a player.
     */
    private fun setupImageTextLayout(type: String) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding?.seekBar?.visibility = View.GONE
        binding?.audioControls?.visibility = View.GONE
        binding?.audioInfoLayout?.visibility = View.GONE
        binding?.layoutActions?.layoutNotes?.visibility = View.GONE
        binding?.audioDurationLayout?.visibility = View.GONE
        binding?.notesContainer?.visibility = View.VISIBLE
        binding?.tvNotes?.visibility = View.VISIBLE
        binding?.ivNuggetType?.setImageResource(R.drawable.ic_text_nugget)

        // text-only skips this block, so its thumbnail visibility is left unchanged here.
        if (type == "image-text") {
            if (nugget.payload.images != null && nugget.payload.images.isNotEmpty()) {
                setupImageCarouselFull()
                binding?.ivThumbnail?.visibility = View.GONE
                binding?.layoutActions?.layoutGallery?.visibility = View.VISIBLE
            } else {
                binding?.ivThumbnail?.visibility = View.VISIBLE
                loadThumbnail()
            }
        }
        // Text counts as consumed as soon as it is laid out: feedConsumedAt is stamped with the
        // current time and the event is recorded right away, with no 75% rule.
        onTextContentShown()
        nugget.feedConsumedAt = Date().time
        Helper.recordConsumptionEvent(requireContext().applicationContext, nugget)

        if (nugget.tags != null && nugget.tags.size > 0) {
            binding?.tagsContainer?.visibility = View.VISIBLE
            binding?.textTagGroup?.visibility = View.VISIBLE
            binding?.textTagGroup?.setTags(nugget.tags)
        } else {
            binding?.tagsContainer?.visibility = View.GONE
        }

        setupNotes()
    }

    /**
     * The duration label comes from the payload length before the player reports one; the play
     * listener later overwrites it.
     */
    private fun setupAudioProgress() {
        binding?.seekBar?.setPadding(0, 0, 0, 0)
        binding?.seekBar?.progressDrawable =
                ContextCompat.getDrawable(requireContext(), R.drawable.audio_progress_drawable)
        binding?.tvDuration?.text = TimeAgo.getDuration(nugget.payload.audio[0].length)
    }

    /**
     * Reads video[0].length, so a video payload needs at least one entry.
     */
    private fun setupVideoView() {
        binding?.seekBar?.setPadding(0, 0, 0, 0)
        binding?.tvDuration?.text = TimeAgo.getDuration(nugget.payload.video[0].length)
    }

    /**
     * Builds a player only for audio-only and image-audio with a non-empty mediaUrl. The loader is
     * shown and the 10-second timeout started before any media is given, so if neither branch
     * below starts media, hideControlsTimeout later disables the controls.
     */
    private fun setupPlayer() {
        val type = nugget.type
        if (!mediaUrl.isNullOrEmpty() && type.length > 0) {
            if (type != "audio-only" && type != "image-audio") {
                return
            }
            player = SimpleExoPlayer.Builder(requireContext()).a()
            binding?.playerView?.player = player
            scheduleControlsHide()
            binding?.progressLoader?.visibility = View.VISIBLE
            binding?.btnPlay?.visibility = View.GONE
            val dataSourceFactory = com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(
                requireContext(),
                Util.getUserAgent(requireContext(), "KnowNuggetsSDK")
            )
            // With a network, the media comes from mediaUrl through a progressive source.
            if (NetworkUtils.isNetworkAvailable(requireContext())) {
                val mediaItem = MediaItem.fromUri(Uri.parse(mediaUrl))
                val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).b(mediaItem)
                startMedia(mediaSource)
                return
            }
            // Without a connection, playback only starts if the media is available offline
            val cachedPath = offlineCache?.getCachedPath(nugget.key)
            if (!cachedPath.isNullOrEmpty()) {
                val mediaItem = MediaItem.fromUri(Uri.parse(mediaUrl))
                val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).b(mediaItem)
                startMedia(mediaSource)
            }
        }
    }

    /**
     * Notes are rendered at once and, if the nugget lists hotwords, rendered again after the
     * hotwords are fetched.
     */
    private fun setupNotes() {
        var notes = ""
        try {
            notes = nugget.notes
            // <del> tags are rewritten to <strike> before HTML rendering. Any exception is
            // printed, and rendering goes on with the text reached so far.
            notes = notes.replace("<del>", "<strike>")
            notes = notes.replace("</del>", "</strike>")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        binding?.tvNotes?.text = Html.fromHtml(notes, Html.FROM_HTML_MODE_LEGACY)

        // A progress dialog covers the fetch and is dismissed whether or not a HotwordCollection
        // comes back.
        if (nugget.hotwords.size > 0) {
            val pd = ProgressDialog(requireContext())
            pd.setMessage(getString(R.string.loading))
            pd.show()
            Helper.getHotWords(requireContext(), nugget.key).i { task ->
                val hotwords = task.s() as? HotwordCollection
                if (hotwords == null) {
                    pd.dismiss()
                    return@i null
                }
                // Maps every hotword listed on the nugget to its value from the fetched
                // collection.
                val hashMap = HashMap<String, String>()
                for (tag in nugget.hotwords) {
                    hashMap[tag] = hotwords.getValueByKey(tag)
                }

                // Replace each {hotword} placeholder in the notes with its value
                val matcher = Pattern.compile("\\{([^\\}]+)\\}").matcher(nugget.notes)
                // Example: notes "Score {score}" with score mapped to 42 become "Score 42". A
                // placeholder with no entry in the map stays as written, and String.replace swaps
                // every occurrence of a matched placeholder at once.
                var fullText = nugget.notes
                while (matcher.find()) {
                    val text = matcher.group()
                    val key = text.replace("{", "").replace("}", "")
                    hashMap[key]?.let { fullText = fullText.replace(matcher.group(), it) }
                }
                binding?.tvNotes?.text = Html.fromHtml(fullText, Html.FROM_HTML_MODE_LEGACY)
                pd.dismiss()
                null
            }
        }

        // LinkMovementMethod makes links in the rendered HTML respond to taps.
        if (binding?.tvNotes != null) binding?.tvNotes?.movementMethod =
                LinkMovementMethod.getInstance()
    }

    /**
     * Taps within 500 ms of the last accepted one are ignored. The count is read back from the
     * text of tvLikeCount, so that text must parse as an integer or toInt() throws.
     */
    fun onLikeClicked() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (isLiked()) {
            setLikedState(false)
            LikeHelper.unlikeNugget(requireContext(), nugget)
            binding?.layoutActions?.ivLike?.setImageResource(R.drawable.ic_like_outline)
            var likeCount = binding?.layoutActions?.tvLikeCount?.text.toString().toInt()
            // The count is clamped to at least 1 before subtracting, so a shown 0 stays 0 instead
            // of becoming -1.
            likeCount = Math.max(1, likeCount)
            binding?.layoutActions?.tvLikeCount?.text = Integer.toString(likeCount - 1)
            binding?.layoutActions?.tvLikeCount?.setTextColor(
                resources.getColor(
                    R.color.like_count_default
                )
            )
        } else {
            setLikedState(true)
            LikeHelper.likeNugget(requireContext(), nugget)
            binding?.layoutActions?.ivLike?.setImageResource(R.drawable.ic_like_filled)
            val likeCount = binding?.layoutActions?.tvLikeCount?.text.toString().toInt()
            binding?.layoutActions?.tvLikeCount?.text = Integer.toString(likeCount + 1)
            binding?.layoutActions?.tvLikeCount?.setTextColor(resources.getColor(R.color.like_count_active))
        }
    }

    /**
     * Sets ivLikeState, a different view from the ivLike that onLikeClicked changes.
     */
    override fun setLikedIcon(liked: Boolean) {
        if (liked) {
            binding?.layoutActions?.ivLikeState?.setImageResource(R.drawable.ic_like_active)
        } else {
            binding?.layoutActions?.ivLikeState?.setImageResource(R.drawable.ic_like_inactive)
        }
    }

    /**
     * Writes to tvCount, not to the tvLikeCount that onLikeClicked parses.
     */
    override fun setLikeCount(count: String) {
        binding?.layoutActions?.tvCount?.text = count
        binding?.layoutActions?.tvCount?.visibility = View.VISIBLE
    }

    override fun hideActionButton() {
        binding?.btnAction?.visibility = View.GONE
    }

    /**
     * Only the first image's contentType is checked. If it contains gif after lowercasing with the
     * default locale, just that first image plays in the GIF view; otherwise the carousel pages
     * through every image.
     */
    fun setupImageCarouselFull() {
        if (nugget.payload.images != null && !nugget.payload.images[0].contentType.lowercase(Locale.getDefault()).contains("gif")) { // jpeg
            binding?.imageCarousel?.visibility = View.VISIBLE
            val imageListener: ImageListener = object : ImageListener {
                override fun setImageForPosition(
                    position: Int,
                    imageView: ImageView,
                    container: FrameLayout
                ) {
                    try {
                        ImageLoaderUtils.loadImage(
                            imageView as SimpleDraweeView,
                            nugget.payload.images[position].url
                        )
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageView.adjustViewBounds = true
                    imageView.setOnClickListener { view: View? ->
                        val mPlayer: SimpleExoPlayer? = player
                        // Passes the player's duration in whole seconds as the time spent, or 0
                        // when there is no player.
                        val timeSpent = if (mPlayer != null) (mPlayer.duration / 1000).toInt() else 0
                        Helper.recordSlideshowOpenEvent(
                            requireContext().applicationContext,
                            nugget.key,
                            timeSpent
                        )
                        val intent = Intent(
                            requireContext(),
                            CarouselActivity::class.java
                        )
                        // CarouselActivity gets the nugget key, the tapped position under POS,
                        // every image URL and the download flag.
                        intent.putExtra("nuggetId", nugget.key)
                        val urls = ArrayList<String>()
                        for (image in nugget.payload.images) {
                            urls.add(image.url)
                        }
                        intent.putExtra("POS", position)
                        intent.putStringArrayListExtra("urls", urls)
                        intent.putExtra("disableDownload", nugget.isDisableDownload)
                        startActivity(intent)
                    }
                }

                // The rotation and download callbacks do nothing; the rotate tool is hidden below.
                override fun rotateImage(position: Int, rotation: Float, imageView: ImageView) {}
                override fun downloadImage(position: Int, imageView: ImageView) {}
            }
            binding?.imageCarousel?.setHideRotateTool(true)
            binding?.imageCarousel?.setImageListener(imageListener)
            binding?.imageCarousel?.hideDownLoad(nugget.isDisableDownload)
            // The page count is the number of images, starting at page 0.
            binding?.imageCarousel?.setPageCount(nugget.payload.images.size, 0)
        } else {
            binding?.imageCarousel?.visibility = View.GONE
            binding?.gifImageView?.visibility = View.VISIBLE
            binding?.gifImageView?.loadGif(nugget.payload.images[0].url, requireActivity())
        }
    }

    /**
     * Disabled actions stay visible but are dimmed to 30% alpha and stop taking taps; the same
     * flag is passed to setScrollLocked.
     */
    override fun setActionsEnabled(isActionsEnabled: Boolean) {
        binding?.btnAction?.visibility = View.VISIBLE
        binding?.btnAction?.alpha = if (isActionsEnabled) 1f else 0.3f
        binding?.btnAction?.isEnabled = isActionsEnabled
        binding?.btnAction?.isClickable = isActionsEnabled
        setScrollLocked(isActionsEnabled)
    }

    fun loadThumbnail() {
        val thumbnail = nugget.thumbnail
        ImageLoaderUtils.loadImage(binding?.ivThumbnail, thumbnail)
    }

    override fun setPlaceholderText() {
        binding?.btnAction?.setText(R.string.placeholder_text)
    }

    /**
     * Used after the load timeout: shows the play button but disables it and the seek bar, and
     * dims the audio header.
     */
    private fun disableControls() {
        showPlayingState()
        binding?.btnPlay?.isEnabled = false
        binding?.seekBar?.isEnabled = false
        binding?.ivAudioHeader?.alpha = 0.4f
    }

    /**
     * Not cancelable; OK finishes the host activity.
     */
    private fun AlertDialog_error() {
        AlertDialog.Builder(requireContext()).setTitle("Player Error").setMessage("Couldn't Play Video")
                .setPositiveButton(R.string.ok) { _, _ -> activity?.finish() }
                .setCancelable(false).show()
    }

    /**
     * Passes the source to I() and this fragment to M(), then wires the listeners, which also
     * starts the ticker. video-only only gets its duration label; other types call d(null) and
     * style the audio seek bar. A null source shows the error dialog instead.
     */
    private fun startMedia(live: MediaSource?) {
        if (live != null) {
            player!!.I(live)
            player!!.M(this)
            setupPlayerListeners()
            val type = nugget.type
            if (type.length > 0) {
                if (type == "video-only") {
                    setupVideoView()
                    return
                }
                player!!.d(null)
                setupAudioProgress()
            }
        } else {
            AlertDialog_error()
        }
    }

    private fun setupPlayerListeners() {
        binding?.btnPlay?.setOnClickListener(View.OnClickListener { _ ->
            val duration = player!!.duration
            // Example: a duration of 185000 ms gives 185 s, minutes 185 % 3600 / 60 = 3 and
            // seconds 185 % 60 = 5, so the label reads 03:05 and the play event gets 5 * 60 = 300.
            val minutes = duration / 1000 % 3600 / 60
            val seconds = player!!.duration / 1000 % 60
            showIncompleteState()
            // Everything below runs only when the duration is known and positive.
            if (duration > 0) {
                Helper.recordMediaPlayEvent(
                        requireContext().applicationContext,
                        nugget.key,
                        seconds.toInt() * 60
                )
                val timeLbl = String.format("%02d:%02d", minutes, seconds)
                // The seek bar max is in milliseconds, which matches the progress the ticker
                // writes from Z().
                binding?.seekBar?.max = player!!.duration.toInt()
                binding?.tvDuration?.text = timeLbl
                showPlayingState()
                // Restart from the beginning when the track has already finished
                if ((player!!.Z().toInt() / 100).toLong() == player!!.duration / 100) {
                    // Uses the same 100 ms bucket test as the ticker; J(0L) is called after the
                    // restart notice.
                    MediaNuggetActivity.notifyMediaRestart(requireContext())
                    player!!.J(0L)
                }
                player!!.k(true)
            }
        })
        binding?.btnPause?.setOnClickListener(View.OnClickListener { _ ->
            showPlayingState()
            player!!.k(false)
            // The pause event gets the duration in whole seconds.
            Helper.recordMediaPauseEvent(
                    requireContext().applicationContext,
                    nugget.key,
                    (player!!.duration / 1000).toInt()
            )
        })
        // Starts the ticker loop; from here it queues itself again every 100 ms until
        // onDestroyView.
        fragmentHandler.postDelayed(progressTicker, 100)
        if (binding?.seekBar != null) {
            // When the media content does not allow seeking, the bar is made inert, but the
            // listener below is still attached.
            if (!getMediaContent().isCanSeek) {
                if (binding?.seekBar != null) {
                    binding?.seekBar?.isClickable = false
                    binding?.seekBar?.isEnabled = false
                }
            }
            binding?.seekBar?.setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (player != null && fromUser) {
                        // Only user drags pass the bar value, in milliseconds, to J(); the
                        // ticker's own progress updates are ignored.
                        player!!.J(progress.toLong())
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                // Releasing the bar at or past 75% counts as consumption: a 200000 ms track is
                // consumed if it is released at 150 s or later.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    if (triggerEnabled) {
                        val twentyNinePercent = player!!.Z().toInt() / 1000
                        val triggerValue = (player!!.duration / 1000 * 0.75).toInt()
                        Log.d("triggerValue", "total " + player!!.duration)
                        Log.d("triggerValue", "" + triggerValue)
                        if (twentyNinePercent >= triggerValue) {
                            Log.d("triggerValue", "triggered")
                            onMediaConsumed()
                            triggerEnabled = false
                        }
                    }
                }
            })
        }
    }

    /**
     * Only the loader is left visible while the play tap is handled.
     */
    private fun showIncompleteState() {
        binding?.btnPlay?.visibility = View.GONE
        binding?.btnPause?.visibility = View.GONE
        binding?.progressLoader?.visibility = View.VISIBLE
    }

    private fun pausePlayback() {
        player?.k(false)
    }

    /**
     * Runs when the 10-second timeout fires: hides the loader, disables the controls, pauses,
     * clears mainHandler and shows a toast.
     */
    private fun hideControlsTimeout() {
        if (binding?.progressLoader != null) {
            binding?.progressLoader?.visibility = View.GONE
        }
        disableControls()
        pausePlayback()
        stopProgressUpdates()
        showToast(R.string.media_load_timeout)
    }

    /**
     * Clears mainHandler, which holds only the load timeout; the ticker on fragmentHandler keeps
     * running.
     */
    private fun stopProgressUpdates() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    // Disables the controls after 10 seconds unless stopProgressUpdates() cancels it first
    private fun scheduleControlsHide() {
        mainHandler.postDelayed({ hideControlsTimeout() }, 10000)
    }

    /**
     * Shows the play button and hides the pause button and loader; every call also cancels the
     * load timeout.
     */
    private fun showPlayingState() {
        binding?.btnPlay?.visibility = View.VISIBLE
        binding?.btnPause?.visibility = View.GONE
        binding?.progressLoader?.visibility = View.GONE
        stopProgressUpdates()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Ready media that is not playing shows the play button, which also cancels the load
        // timeout.
        if (playbackState == Player.STATE_READY && !playWhenReady) {
            showPlayingState()
        }
    }

    /**
     * Shows the pause button; the ticker calls this on each tick while the player's z() is true.
     */
    private fun showPlayButtonState() {
        binding?.btnPlay?.visibility = View.GONE
        binding?.btnPause?.visibility = View.VISIBLE
        binding?.progressLoader?.visibility = View.GONE
    }

    /**
     * Passes the whole nugget as a Serializable extra under the key nugget.
     */
    private fun openNotes() {
        val intent = Intent(
            requireContext(),
            TextNotesActivity::class.java
        )
        val b = Bundle()
        b.putSerializable("nugget", nugget)
        intent.putExtras(b)
        startActivity(intent)
    }

    /**
     * Skipped while the activity is finishing; any exception, such as requireActivity on a
     * detached fragment, is swallowed.
     */
    private fun showMessage(msg: String) {
        try {
            if (!requireActivity().isFinishing) {
                AlertDialogHelper.showMessageDialog(requireContext(), msg)
            }
        } catch (ignored: Exception) {
        }
    }
}
