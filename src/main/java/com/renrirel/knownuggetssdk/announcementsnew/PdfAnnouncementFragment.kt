/*
 * Shows a PDF announcement for one Nugget. After the view is created it renders the first
 * attachment in the nugget's payload, wires the like, secondary, tertiary and download taps, and
 * shows the extra-attachment and download controls. The like state lives in the base class through
 * isLiked and setLiked: fetchLikeState seeds it and the icon from AnnouncementHelper, and
 * toggleLike flips it and adjusts the visible count. A fullscreen PDF load also marks the activity
 * window secure, and the ScrollGate passed in is told when the fragment pauses or resumes.
 */
package com.renrirel.knownuggetssdk.announcementsnew

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import cm.ColorRes
import cm.DrawableRes
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.utils.AnnouncementHelper
import fp.PdfAnnouncementBinding
import java.util.HashMap

open class PdfAnnouncementFragment(nugget: Nugget, private val disableScroll: ScrollAware.ScrollGate):BaseAnnouncementFragment<PdfAnnouncementBinding>(nugget) {

    /**
     * Time of the last accepted like tap, from SystemClock.elapsedRealtime; it starts at 0 and is
     * used only by toggleLike's 500 ms guard.
     */
    private var lastClickTime: Long = 0

    /**
     * These base-class hooks do nothing here; the like and highlight views are updated by the
     * methods below.
     */
    override fun onDataCleared() {}

    override fun onFlagChanged(isImportant: Boolean) {
    }

    override fun onCountUpdated(count: String) {

    }

    override fun onContentReady() {

    }

    private fun bindClickListeners() {
        getBinding()?.announcementContent?.likeLayout?.setOnClickListener { onToggleClicked() }
        getBinding()?.announcementContent?.secondaryActionLayout?.setOnClickListener { onSecondaryClicked() }
        getBinding()?.announcementContent?.tertiaryActionLayout?.setOnClickListener { onTertiaryClicked() }
        // Seeds the like state and icon before the first tap, so toggleLike starts from the stored
        // status.
        getBinding()?.announcementContent?.likeButton?.let { fetchLikeState(it) }
    }

    private fun loadFirstPdf() {
        if (getNugget().payload != null && getNugget().payload.pdfAttachment != null
            && getNugget().payload.pdfAttachment.isNotEmpty()) {
            // The first attachment must be a HashMap with a non-null "url" entry, or the cast or
            // the !! throws.
            val firstPdf = getNugget().payload.pdfAttachment[0] as HashMap<*, *>
            val pdfUrl = firstPdf["url"] as String?
            loadPdf(pdfUrl!!, true)
        }
    }

    private fun setupPdfViews() {
        if (getNugget().payload != null && getNugget().payload.pdfAttachment != null
            && getNugget().payload.pdfAttachment.size > 0) {
            // Repeats the same first-attachment load as loadFirstPdf, so with attachments
            // onViewCreated loads the URL twice.
            val firstPdf = getNugget().payload.pdfAttachment[0] as HashMap<*, *>
            val pdfUrl = firstPdf["url"] as String?
            loadPdf(pdfUrl!!, true)
            if (getNugget().payload.pdfAttachment.size > 1) {
                // The layout is made visible only with two or more attachments and is never hidden
                // here; for example, three attachments show it and set the title to "PDF
                // Attachments (3)".
                getBinding()?.announcementContent?.moreAttachmentsLayout?.visibility = View.VISIBLE
            }
            // The download row is shown and gets its click listener only when the nugget allows
            // downloads.
            if (!getNugget().isDisableDownload)
            {
                getBinding()?.announcementContent?.downloadLayout?.visibility = View.VISIBLE
                getBinding()?.announcementContent?.downloadLayout?.setOnClickListener { onDownloadClicked() }
            }
            getBinding()?.pdfAttachmentsTitle?.text = "PDF Attachments (${getNugget().payload.pdfAttachment.size})"
        }
    }

    private fun loadPdf(url: String, fullscreen: Boolean) {
        getBinding()?.pdfRenderView?.load(url, fullscreen)
        if (fullscreen){
            // requireActivity throws if the fragment is no longer attached to an activity.
            keepScreenOn(requireActivity().window)
        }
    }

    fun fetchLikeState(likeButton : ImageView) {
        AnnouncementHelper.getLikeStatus(requireContext(), getNugget()).i {
            // The callback casts its value to Boolean, so any other type throws here; the liked
            // flag and icon are then set to match it.
            if (it.r() as Boolean){
                setLiked(true)
                likeButton.setImageResource(DrawableRes.likedIcon)
            }else{
                setLiked(false)
                likeButton.setImageResource(DrawableRes.unlikedIcon)
            }
        }
    }

    fun toggleLike() {
        // Ignore taps within 500 ms of the previous one
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) return
        lastClickTime = SystemClock.elapsedRealtime()

        if (isLiked()) {
            setLiked(false)
            AnnouncementHelper.unlikeNugget(requireContext(), getNugget())
            getBinding()?.announcementContent?.likeButton?.setImageResource(DrawableRes.unlikedIcon)
            val crtVal: CharSequence? = getBinding()?.announcementContent?.likeCount?.text
            // Flooring at 1 keeps the count from going negative: "0" becomes 0 and "5" becomes 4.
            // toInt throws if the text is not an integer.
            val test = Math.max(1, crtVal.toString().toInt())
            getBinding()?.announcementContent?.likeCount?.text = (test - 1).toString()
            getBinding()?.announcementContent?.likeCount?.setTextColor(resources.getColor(ColorRes.inactiveCountColor))
            getBinding()?.announcementContent?.likeLabel?.setTextColor(resources.getColor(ColorRes.inactiveColor))
        } else {
            setLiked(true)
            AnnouncementHelper.likeNugget(requireContext(), getNugget())
            getBinding()?.announcementContent?.likeButton?.setImageResource(DrawableRes.likedIcon)
            val crtVal: CharSequence? = getBinding()?.announcementContent?.likeCount?.text
            // No floor is needed when liking; "4" becomes 5.
            val test = crtVal.toString().toInt()
            getBinding()?.announcementContent?.likeCount?.text = (test + 1).toString()
            getBinding()?.announcementContent?.likeCount?.setTextColor(resources.getColor(ColorRes.activeColor))
            getBinding()?.announcementContent?.likeLabel?.setTextColor(resources.getColor(ColorRes.activeColor))
        }
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume are passed to the ScrollGate after the base-class handling.
        disableScroll.onFragmentPaused()
    }

    override fun onResume() {
        super.onResume()
        disableScroll.onFragmentResumed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads the first PDF before the listeners and action views are set up.
        loadFirstPdf()
        bindClickListeners()
        // Passes the tertiary and download layouts to the base class, which decides how they are
        // used.
        setupActionViews(
            getBinding()?.announcementContent?.tertiaryActionLayout,
            getBinding()?.announcementContent?.downloadLayout
        )
        setupPdfViews()
    }

    override fun applyHighlight(isImportant: Boolean) {
        if (isImportant) {
            // The important state swaps both the icon and the label colour, so the two stay in
            // step.
            getBinding()?.announcementContent?.highlightIcon?.setImageResource(DrawableRes.highlightedIcon)
            getBinding()?.announcementContent?.highlightLabel?.setTextColor(requireContext().resources.getColor(ColorRes.activeColor))
        } else {
            getBinding()?.announcementContent?.highlightIcon?.setImageResource(DrawableRes.unhighlightedIcon)
            getBinding()?.announcementContent?.highlightLabel?.setTextColor(requireContext().resources.getColor(ColorRes.inactiveColor))
        }
    }

    protected fun keepScreenOn(window: Window?) {
        try {
            // Blocks screenshots and screen recording of the window
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onToggleClicked() {
        this.toggleLike()
    }

    private fun onSecondaryClicked() {
        this.onSecondaryAction()
    }

    private fun onTertiaryClicked() {
        this.onTertiaryAction()
    }

    private fun onDownloadClicked() {
        // Download taps go through here to the render view's downloadPdf.
        this.releasePdfRenderer()
    }

    private fun releasePdfRenderer() {
        getBinding()?.pdfRenderView?.downloadPdf()
    }

    override fun createBinding(): PdfAnnouncementBinding {
        // Inflated with the fragment's layoutInflater; the base class is expected to keep the
        // binding and return it from getBinding.
        return PdfAnnouncementBinding.inflate(layoutInflater)
    }

}
