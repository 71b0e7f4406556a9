/*
 * Shows an announcement nugget as an image carousel with like, comment, bookmark and audio
 * controls. On view creation, loadImages turns the nugget's images into three parallel lists:
 * image URLs, audio URLs ("" when there is none) and hotspots (an empty list when there are none).
 * It starts a download for each non-empty audio URL and passes the lists to setupCarousel; with no
 * images it shows an error and finishes the activity. setupViews then fills the title and wires
 * the like, comment and audio buttons. When a classification type and key exist, it also asks an
 * AnnouncementHelper to load the classification, with this fragment as its listener. Like and
 * comment counts live in the on-screen text, which toggleLike reads back and the count callbacks
 * overwrite.
 */
package com.renrirel.knownuggetssdk.announcementsnew

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import cm.ColorRes
import cm.DrawableRes
import cm.StringRes
import com.facebook.drawee.view.SimpleDraweeView
import com.renrirel.knownuggetssdk.customViews.fresco.FrescoImageView
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.utils.AnnouncementHelper
import com.renrirel.knownuggetssdk.utils.ImageLoader
import com.renrirel.knownuggetssdk.utils.MediaDownloader
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener
import fp.FragmentAnnouncementBinding
import kotlin.math.roundToInt

class ImageAnnouncementFragment(private val mNugget: Nugget) :
    BaseAnnouncementFragment<FragmentAnnouncementBinding>(mNugget),
    AnnouncementHelper.InteractionListener {
    /**
     * Copied from nugget in fetchClassification; an empty value means no classification is
     * requested.
     */
    private var classificationType = ""
    /**
     * Read through isScorm() to pick the view type images are loaded into and to configure the
     * carousel.
     */
    private var scorm = false
    /**
     * Time of the last accepted like tap on the elapsedRealtime clock; toggleLike drops taps
     * closer than 500 ms to it.
     */
    private var lastClickTime: Long = 0
    /**
     * URL of the image most recently bound by the carousel listener.
     */
    private var currentImageUrl: String? = null

    /**
     * Flips the liked state, reports it to AnnouncementHelper and updates icon, color and count in
     * place. The count is parsed from the likeCount text, so that text must hold an integer or
     * toInt throws.
     */
    fun toggleLike() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot break the debounce.
        val now = SystemClock.elapsedRealtime()

        // Ignore repeated taps within half a second
        if (now - lastClickTime < 500L) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        if (isLiked()) {
            setLiked(false)
            AnnouncementHelper.removeLike(requireContext(), mNugget)
            val b = currentBinding()
            b?.contentBinding?.likeIcon?.setImageResource(DrawableRes.LIKE_INACTIVE)
            val currentCount = b?.contentBinding?.likeCount?.text.toString().toInt()
            // Floors at zero before subtracting: a shown 0 stays 0, and 5 becomes 4.
            val newCount = currentCount.coerceAtLeast(1) - 1
            b?.contentBinding?.likeCount?.text = newCount.toString()
            b?.contentBinding?.likeCount?.setTextColor(resources.getColor(ColorRes.INACTIVE))
        } else {
            setLiked(true)
            AnnouncementHelper.addLike(requireContext(), mNugget)
            val b = currentBinding()
            b?.contentBinding?.likeIcon?.setImageResource(DrawableRes.LIKE_ACTIVE)
            val currentCount = b?.contentBinding?.likeCount?.text.toString().toInt()
            val newCount = currentCount + 1
            b?.contentBinding?.likeCount?.text = newCount.toString()
            b?.contentBinding?.likeCount?.setTextColor(resources.getColor(ColorRes.ACTIVE))
        }
    }

    override fun setButtonText() {
        currentBinding()?.actionButton?.setText(StringRes.BUTTON_TEXT)
    }

    /**
     * The button is made visible even when disabled. A disabled button is drawn at 30% opacity,
     * and setInteractionEnabled(false) is called as well.
     */
    override fun setButtonEnabled(enabled: Boolean) {
        val binding = currentBinding()
        binding?.actionButton?.visibility = View.VISIBLE
        binding?.actionButton?.alpha = if (enabled) 1.0f else 0.3f
        binding?.actionButton?.isEnabled = enabled
        binding?.actionButton?.isClickable = enabled
        setInteractionEnabled(enabled)
    }


    override fun setBookmarkIcon(bookmarked: Boolean) {
        if (bookmarked) {
            currentBinding()?.contentBinding?.bookmarkIcon?.setImageResource(DrawableRes.BOOKMARK_ACTIVE)
        } else {
            currentBinding()?.contentBinding?.bookmarkIcon?.setImageResource(DrawableRes.BOOKMARK_INACTIVE)
        }
    }

    override fun inflateBinding(): FragmentAnnouncementBinding {
        return FragmentAnnouncementBinding.inflate(layoutInflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // loadImages may call activity?.finish() when there are no images; setupViews still runs
        // afterwards on this view.
        loadImages()
        setupViews()
    }

    private fun loadImages() {
        // A null list fails both checks, and isNullOrEmpty also sends an empty list to the error
        // branch.
        if (mNugget.payload?.images != null && !mNugget.payload.images.isNullOrEmpty()) {
            val images: ArrayList<String> = ArrayList()
            val imageAudios: ArrayList<String> = ArrayList()
            val imageRecordings: ArrayList<Any> = ArrayList()

            mNugget.payload.images.let {
                it?.forEach { image ->
                    images.add(image.url)
                    // Each image adds exactly one entry to every list, so index i refers to the
                    // same image in all three lists.
                    if (image.audioUrl != null) {
                        if (image.audioUrl.isNotEmpty()) {
                            imageAudios.add(image.audioUrl)

                            // Passes the "courseScormData" name and the application context, which
                            // is null if the fragment is detached.
                            MediaDownloader.download(
                                image.audioUrl,
                                context?.applicationContext,
                                "courseScormData"
                            )
                        } else {
                            imageAudios.add("")
                        }
                    } else {
                        imageAudios.add("")
                    }

                    image.hotspots?.let { hotspots ->
                        imageRecordings.add(hotspots)
                    } ?: run {
                        imageRecordings.add(ArrayList<Any>())
                    }
                }
            }

            setupCarousel(images, imageRecordings, imageAudios)
        } else {
            showError(StringRes.NO_IMAGES)
            activity?.finish()
        }
    }

    private fun setupViews() {
        mNugget.name?.let { name ->
            currentBinding()?.titleText?.text = name
        }
        currentBinding()?.contentBinding?.audioContainer?.visibility = View.VISIBLE

        setupClickListeners()
        fetchClassification()

        currentBinding()?.contentBinding?.audioButton?.setOnClickListener {
            playAudio()
        }
    }

    /**
     * The request is made only when both type and key are non-empty. A new AnnouncementHelper is
     * created per call and reports back through this fragment's InteractionListener methods.
     */
    private fun fetchClassification() {
        classificationType = nugget.classificationType
        if (!classificationType.isEmpty() && !nugget.key.isNullOrEmpty()) {
            val ah = AnnouncementHelper()
            ah.setInteractionListener(this)
            ah.loadClassification(
                requireContext(),
                classificationType,
                nugget.key
            )
        }
    }

    /**
     * The carousel calls setImageForPosition for each page it binds; the listener loads the URL at
     * that index and remembers it as currentImageUrl.
     */
    fun setupCarousel(
        images: ArrayList<String>?,
        hotspotsList: ArrayList<Any>,
        audioUrls: ArrayList<String>
    ) {
        images?.let { stringUrls ->
            val imageListener: ImageListener = object : ImageListener {
                override fun setImageForPosition(
                    position: Int,
                    imageView: ImageView,
                    frameLayout: FrameLayout
                ) {
                    // In SCORM mode the ImageView must be a SimpleDraweeView, otherwise a
                    // FrescoImageView; any other view type throws ClassCastException.
                    if (isScorm() && hotspotsList != null) {
                        ImageLoader.loadImage(imageView as SimpleDraweeView, stringUrls[position])
                    } else {
                        ImageLoader.loadImage(imageView as FrescoImageView, stringUrls[position])
                        try {
                            // Fires onLastImageLoaded when the final index is bound, e.g. position
                            // 3 of 4 URLs; only the non-SCORM path does this.
                            if (stringUrls.size - 1 == position) {
                                onLastImageLoaded()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    if (images != null && images.size > position) {
                        currentImageUrl = stringUrls.get(position)
                    }
                }

                override fun downloadImage(position: Int, imageView: ImageView) {}
                override fun rotateImage(position: Int, angle: Float, imageView: ImageView) {}
            }

            currentBinding()?.carousel?.let {
                it.setImageListener(imageListener, !isScorm())
                it.isScorm(isScorm())
                // One page per URL, starting at page 0.
                it.setPageCount(stringUrls.size, 0)
                it.setHideRotateTool(true)
            }
        }
    }

    /**
     * Only likeButton toggles the like; likeIcon is only passed to setIconClickable.
     */
    fun setupClickListeners() {
        currentBinding()?.contentBinding?.likeButton?.setOnClickListener {
            toggleLike()
        }

        currentBinding()?.contentBinding?.likeIcon?.let {
            setIconClickable(it, true)
        }

        currentBinding()?.contentBinding?.commentButton?.setOnClickListener {
            openComments()
        }
    }

    override fun showCommentCount(count: String) {
        currentBinding()?.contentBinding?.commentCount?.text = count
        currentBinding()?.contentBinding?.commentCount?.visibility = View.VISIBLE
    }

    /**
     * commentCount must be non-null, because !! throws before anything is updated. A positive
     * count turns the count text to the active color, while the icon is the same in both branches.
     */
    override fun onCommentCountChanged(commentCount: Double?) {
        val binding = currentBinding()

        if (commentCount!! > 0) {
            binding?.contentBinding?.commentIcon?.setImageResource(DrawableRes.COMMENT)
            binding?.contentBinding?.commentCount?.setTextColor(
                requireContext().resources.getColor(
                    ColorRes.ACTIVE
                )
            )
        } else {
            binding?.contentBinding?.commentIcon?.setImageResource(DrawableRes.COMMENT)
        }

        // roundToInt rounds ties up, so 2.5 shows 3. It throws for NaN, and the empty catch then
        // leaves the old text in place.
        try {
            binding?.contentBinding?.commentCount?.text = commentCount.roundToInt().toString()
        } catch (e: Exception) {
        }
    }

    override fun onLikeCountChanged(likeCount: Double?) {
        val binding = currentBinding()

        // A zero count shows the inactive icon regardless of isLiked(); otherwise the icon follows
        // isLiked(), and only the liked branch sets the text color.
        if (likeCount == 0.0) {
            binding?.contentBinding?.likeIcon?.setImageResource(DrawableRes.LIKE_INACTIVE)
        } else if (isLiked()) {
            binding?.contentBinding?.likeIcon?.setImageResource(DrawableRes.LIKE_ACTIVE)
            binding?.contentBinding?.likeCount?.setTextColor(requireContext().resources.getColor(ColorRes.ACTIVE))
        } else {
            binding?.contentBinding?.likeIcon?.setImageResource(DrawableRes.LIKE_INACTIVE)
        }

        // A null likeCount fails the zero check above and then throws at !! here; the catch leaves
        // the previous count text.
        try {
            binding?.contentBinding?.likeCount?.text = likeCount!!.roundToInt().toString()
        } catch (e: Exception) {
        }
    }

    fun isScorm(): Boolean {
        return scorm
    }

    override fun hideButton() {
        // GONE also releases the button's layout space, unlike INVISIBLE.
        currentBinding()?.actionButton?.visibility = View.GONE
    }
}
