/*
 * Shows a nugget's images in a swipeable carousel, with a title and like, comment and favorite
 * buttons below it. onViewCreated first runs loadImages, which turns the payload into three
 * index-aligned lists and passes them to setupCarousel. It then runs setupViews, which wires the
 * buttons and, when the nugget has a classification and key, starts a NuggetLikeTracker. The
 * tracker pushes counts back through onLikeCountChanged, while toggleLike updates the shown count
 * at once, before any callback. The tracker is detached in onDestroyView.
 */
package com.renrirel.knownuggetssdk.announcementsnew

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.facebook.drawee.view.SimpleDraweeView
import app.databinding.NuggetBannerBinding
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.customViews.fresco.FrescoImageView
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker
import com.renrirel.knownuggetssdk.utils.VideoCacheManager
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener
import kotlin.math.max
import kotlin.math.roundToInt

class BannerImageFragment(mNugget: Nugget) : BaseNuggetFragment<NuggetBannerBinding>(mNugget),NuggetLikeTracker.LikeCountListener{
    /**
     * Kept separately from the constructor parameter so the image and like code can reach the
     * nugget.
     */
    private val nugget: Nugget = mNugget

    /**
     * Nothing shown here sets this, so isScorm() reports false unless another member changes it.
     */
    private var scorm:Boolean = false

    override fun inflateBinding(): NuggetBannerBinding {
        return NuggetBannerBinding.inflate(layoutInflater)
    }


    /**
     * With no images, it reports the error and closes the host activity instead of showing an
     * empty carousel.
     */
    private fun loadImages() {
        val images = nugget.payload?.images
        if(images==null || images.isEmpty()){
            onError(ResourceIds3.noImagesError)

            activity?.finish()
            return
        }
        val imageUrls = ArrayList<String>()
        val audioUrls = ArrayList<String>()
        val hotspotsList = ArrayList<Any>()

        // Each image adds exactly one entry to every list, so index i means the same image in all
        // three. An empty string or an empty list keeps the place when the image has no audio or
        // hotspots.
        nugget.payload?.images?.forEach {
            imageUrls.add(it.url)
            if(it.audioUrl!=null && it.audioUrl.isNotEmpty()){
                audioUrls.add(it.audioUrl)
                // Audio is prefetched now so it is cached before the page is shown.
                VideoCacheManager.prefetchVideo(it.audioUrl, context?.applicationContext,"courseScormData")
            }
            else
                audioUrls.add("")
            if(it.hotspots!=null)
                hotspotsList.add(it.hotspots)
            else
                hotspotsList.add(ArrayList<Any>() as Any)
        }

        setupCarousel(imageUrls,hotspotsList,audioUrls)
    }

    fun isScorm():Boolean{
        return scorm
    }

    private fun setupViews() {


        // Set title
        nugget.name?.let {
            getBinding()?.titleText?.text = it
        }

       getBinding()?.actions?.actionsContainer?.visibility= View.VISIBLE
        setupActionButtons()
       // Runs after the click listeners are set, so live counts arrive once the buttons are ready.
       loadClassification()

        getBinding()?.actions?.favoriteButton?.setOnClickListener {
            toggleFavorite()
        }





    }

    /**
     * Filled by loadClassification from the nugget data and passed to the tracker.
     */
    private var classificationType: String = ""
    /**
     * Time of the last accepted like tap, in elapsedRealtime milliseconds, used to debounce
     * toggleLike.
     */
    private var lastClickTime = 0L
    private var likeTracker: NuggetLikeTracker? = null

    /**
     * Without a classification type and a non-empty key, no tracker is started, so the like and
     * comment counts get no live updates.
     */
    private fun loadClassification() {
        classificationType = getNuggetData().classificationType

        if (classificationType.isEmpty()) return

        if (getNuggetData().key.isNullOrEmpty()) return

        // Create a LikeTracker instance and set the listener
        likeTracker = NuggetLikeTracker()
        likeTracker?.setListener(this)
        likeTracker?.startListening(requireContext(), classificationType, getNuggetData().key)
    }

    private fun toggleLike() {
        val now = SystemClock.elapsedRealtime()
        // Taps less than 500 ms apart are ignored. With the last tap at 10000, a tap at 10300 is
        // dropped and one at 10600 toggles.
        if (now - lastClickTime < 500) return

        lastClickTime = SystemClock.elapsedRealtime()

        if (isLiked()) {
            setLiked(false)

            NuggetLikeTracker.requestUnlike(requireContext(), nugget)
            getBinding()?.actions?.likeIcon?.setImageResource(DrawableIds.likeOutline)
            val oldLikeCount= getBinding()?.actions?.likeCount?.text.toString().toInt()
            // Clamping to at least 1 before subtracting keeps the count from going negative: 0
            // stays 0, and 5 becomes 4.
            var likeCount= max(1,oldLikeCount)
            likeCount-=1
            getBinding()?.actions?.likeCount?.text=likeCount.toString()
            getBinding()?.actions?.likeCount?.setTextColor(resources.getColor(ColorIds.inactiveText))


        } else{
            setLiked(true)

            NuggetLikeTracker.requestLike(requireContext(), nugget)
            getBinding()?.actions?.likeIcon?.setImageResource(DrawableIds.likeFilled)
            // Updates the count on screen at once, without waiting for the tracker to report the
            // new value.
            val oldLikeCount= getBinding()?.actions?.likeCount?.text.toString().toInt()
            var likeCount= oldLikeCount
            likeCount+=1
            getBinding()?.actions?.likeCount?.text=likeCount.toString()
            getBinding()?.actions?.likeCount?.setTextColor(resources.getColor(ColorIds.activeText))

        }

    }

    private fun setupActionButtons() {
        getBinding()?.actions?.likeButton?.setOnClickListener {
            toggleLike()
        }
        getBinding()?.actions?.likeIcon?.let { bindActionIcon(it, true) }

        getBinding()?.actions?.commentButton?.setOnClickListener {
            openComments()
        }
    }

    private var currentImageUrl: String? = null

    private fun setupCarousel(imageUrls: ArrayList<String>?, hotspotsList: ArrayList<Any>, audioUrls: ArrayList<String>) {
        if (imageUrls == null) return

        // Builds each carousel page from the lists for that position.
        val imageListener = object : ImageListener {
            override fun setImageForPosition(
                position: Int,
                imageView: ImageView,
                viewGroup: FrameLayout
            ) {
                if(isScorm() && hotspotsList!=null ){
                    val draweeView = imageView as SimpleDraweeView

                    ImageLoaderUtils.loadWithQualityLog(draweeView,imageUrls[position])


                }
                else {
                    val draweeImageView = imageView as FrescoImageView

                    ImageLoaderUtils.loadFrescoWithLogging(draweeImageView,imageUrls[position])

                    // Reaching the last index calls onLastPageReached. With 3 images, that happens
                    // when position 2 is bound.
                    try{
                        @Suppress("KotlinConstantConditions")
                        if((imageUrls.size-1)==position)
                            onLastPageReached()
                    }
                    catch (e:Exception){
                        e.printStackTrace()
                    }

                }
                // Remembers the URL of the page bound most recently.
                if(imageUrls?.size?.let { it > position } == true){
                    setCurrentImageUrl(imageUrls[position])
                }
            }

            override fun downloadImage(position: Int, imageView: ImageView) {

            }

            override fun rotateImage(position: Int,degree:Float, imageView: ImageView) {

            }
        }
        // The second argument is the negation of the scorm flag, matching the view-type choice
        // made in setImageForPosition.
        getBinding()?.imageCarousel?.setImageListener(imageListener, !isScorm())
        getBinding()?.imageCarousel?.isScorm(isScorm())
        getBinding()?.imageCarousel?.setPageCount(imageUrls.size, 0)
        getBinding()?.imageCarousel?.setHideRotateTool(true)
    }

    private fun setCurrentImageUrl(url: String) {
        currentImageUrl = url
    }

    override fun setPlaceholderText() {
        getBinding()?.actionButton?.setText(ResourceIds3.placeholderText)
    }

    override fun setCommentCount(count: String) {
        getBinding()?.actions?.commentCount?.text = count
        getBinding()?.actions?.commentCount?.visibility = View.VISIBLE
    }

    override fun setFavoriteState(isFavorite: Boolean) {
        if (isFavorite) {
            getBinding()?.actions?.favoriteIcon?.setImageResource(DrawableIds.favoriteFilled)
        } else {
            getBinding()?.actions?.favoriteIcon?.setImageResource(DrawableIds.favoriteOutline)
        }
    }

    override fun setActionsEnabled(enabled: Boolean) {

        getBinding()?.actionButton?.visibility = View.VISIBLE

        // Disabled actions stay visible but dim to 30% opacity and stop taking clicks.
        val alpha = if (enabled) 1f else 0.3f

        getBinding()?.actionButton?.alpha = alpha

        getBinding()?.actionButton?.isEnabled = enabled
        getBinding()?.actionButton?.isClickable = enabled

        updateActionsEnabled(enabled)
    }

    override fun hideActions() {
        getBinding()?.actionButton?.visibility = View.GONE
    }

    override fun onCommentCountChanged(count: Double?) {
        // Set the appropriate image resource for the comment button based on the comment count
        if (count!! > 0) {
            getBinding()?.actions?.commentIcon?.setImageResource(DrawableIds.comment)
            getBinding()?.actions?.commentCount?.setTextColor(requireContext().resources.getColor(ColorIds.activeText))
        } else {
            getBinding()?.actions?.commentIcon?.setImageResource(DrawableIds.comment)
        }
        try {
            // roundToInt rounds halves upward, so 2.5 is shown as "3". A count it cannot round
            // leaves the text unchanged.
            val commentCount = count.roundToInt().toString()
            getBinding()?.actions?.commentCount?.text = commentCount
        } catch (e: Exception) {
        }
    }

    override fun onLikeCountChanged(count: Double?) {
        // Set the appropriate image resource for the like button based on the like count
        if (count == 0.0) {
            getBinding()?.actions?.likeIcon?.setImageResource(DrawableIds.likeOutline)
        } else {
            if (isLiked()) {
                getBinding()?.actions?.likeIcon?.setImageResource(DrawableIds.likeFilled)
                getBinding()?.actions?.likeCount?.setTextColor(requireContext().resources.getColor(ColorIds.activeText))
            } else {
                getBinding()?.actions?.likeIcon?.setImageResource(DrawableIds.likeOutline)
            }
        }
        try {
            // A null count or one that cannot be rounded is caught here, so the old text stays. A
            // count of 3.6 is shown as "4".
            val likeCount = count!!.roundToInt().toString()
            getBinding()?.actions?.likeCount?.text = likeCount
        } catch (e: Exception) {
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The carousel is set up before the title and action buttons.
        loadImages()

        setupViews()
    }

    // The tracker started in loadClassification stops with the view, so it no longer calls back.
    override fun onDestroyView() {
        likeTracker?.removeListeners()
        likeTracker = null
        super.onDestroyView()
    }

}
