/*
 * Shows a nugget's first PDF attachment in a pager page, marks the activity window secure while it
 * is shown, and wires the like, open, close and download controls. onViewCreated loads the PDF,
 * binds the listeners, passes the close and download layouts to setLayouts, and then sets up the
 * attachment controls. The like flag read by isLiked and written by setLikedState is kept in step
 * with the like icon and the likeCount text. The fragment locks the pager's scrolling through the
 * ScrollLockListener on pause and unlocks it on resume.
 */
package com.renrirel.knownuggetssdk.announcementsnew

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.modelClasses.Nugget
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker
import databinding.FragmentPdfNuggetBinding
import java.util.HashMap

/**
 * Takes the nugget to display and the listener that toggles the pager's scroll lock in onPause and
 * onResume.
 */
class PdfNuggetFragment(
    nugget: Nugget,
    private val scrollControl: FeedPagerAdapter.ScrollLockListener
) :
    BaseNuggetFragment(nugget) {

    override fun createBinding(): FragmentPdfNuggetBinding = FragmentPdfNuggetBinding.inflate(layoutInflater)

    /**
     * Left empty, so counts passed to this override are not shown; toggleLike edits the likeCount
     * text directly instead.
     */
    override fun setLikeCount(count: String) {
    }

    /**
     * Time of the last accepted like tap from elapsedRealtime; it starts at 0, so the first tap
     * passes once the device has been up more than 500 ms.
     */
    private var lastClickTime: Long = 0

    /**
     * Runs from the download layout's click listener and asks pdfView to download the document.
     */
    private fun stopPdfRender() {
        binding?.pdfView?.downloadPdf()
    }

    /**
     * Sets the filled or the plain like image together with the matching likeStatus text colour.
     */
    override fun updateLikeState(liked: Boolean) {
        if (liked) {
            binding?.controls?.likeImage?.setImageResource(DrawableIds.likedImage)
            binding?.controls?.likeStatus?.setTextColor(requireContext().resources.getColor(ColorIds.likedColor))
        } else {
            binding?.controls?.likeImage?.setImageResource(DrawableIds.likeImage)
            binding?.controls?.likeStatus?.setTextColor(requireContext().resources.getColor(ColorIds.defaultColor))
        }
    }

    override fun onNuggetClosed() {
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }

    override fun onNuggetLoaded() {
    }

    override fun onPause() {
        super.onPause()
        scrollControl.lockScroll()
    }

    override fun onResume() {
        super.onResume()
        scrollControl.unlockScroll()
    }

    /**
     * setLayouts receives the close and download layouts before showPdfAttachments may make the
     * download layout visible.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadFirstPdf()
        bindClickListeners()
        setLayouts(binding?.controls?.closeLayout, binding?.controls?.downloadLayout)
        showPdfAttachments()
    }

    private fun bindClickListeners() {

        binding?.controls?.likeArea?.setOnClickListener { toggleLike() }

        binding?.controls?.openButton?.setOnClickListener { openPdfFullscreen() }

        binding?.controls?.closeLayout?.setOnClickListener { closePdf() }

        binding?.controls?.likeIcon?.let { bindLikeButton(it) }

    }

    private fun loadFirstPdf() {
        nugget.payload?.pdfAttachment?.let { attachments ->
            if (attachments.isNotEmpty()) {
                // The first entry must be a HashMap holding a String under "url", or the casts
                // throw; a null or empty list loads nothing.
                val url = (attachments[0] as HashMap<*, *>)["url"] as String
                loadPdfUrl(url, true)
            }
        }
    }

    private fun loadPdfUrl(url: String, show: Boolean) {
        binding?.pdfView?.loadPdf(url, show)
        // With show set to false, only loadPdf runs and the window flags stay unchanged.
        if (show) {
            setSecureWindow(requireActivity().window)
        }
    }

    // Blocks screenshots and screen recording while the PDF is shown
    protected fun setSecureWindow(window: Window?) {
        // A failure in setFlags is printed and swallowed, so the page still opens, just without
        // FLAG_SECURE.
        try {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showPdfAttachments() {
        nugget.payload?.pdfAttachment?.let { attachments ->
            if (attachments.size > 0) {
                val url = (attachments[0] as HashMap<*, *>)["url"] as String
                loadPdfUrl(url, true)

                // For example, three attachments make this layout visible and set the text to "PDF
                // Attachments (3)"; a single attachment leaves the layout as the XML sets it.
                if (attachments.size > 1) {
                    binding?.controls?.attachmentsLayout?.visibility = View.VISIBLE
                }

                // The download control is shown and wired only when the nugget does not disable
                // downloads.
                if (!nugget.isDisableDownload) {
                    binding?.controls?.downloadLayout?.visibility = View.VISIBLE
                    binding?.controls?.downloadLayout?.setOnClickListener { view -> stopPdfRender() }
                }

                binding?.attachmentsText?.text =
                    "PDF Attachments (" + attachments.size + ")"

            }
        }
    }

    fun bindLikeButton(likeButton: ImageView) {

        // The check is asynchronous; when it completes, task.result is cast to Boolean and sets
        // both the flag and the icon.
        NuggetLikeTracker.checkIfLiked(requireContext(), nugget).onComplete { task ->

            if (task.result as Boolean) {
                setLikedState(true)
                likeButton.setImageResource(DrawableIds.likedIcon)
            } else {
                setLikedState(false)
                likeButton.setImageResource(DrawableIds.likeIcon)
            }
        }
    }

    fun toggleLike() {

        val now = SystemClock.elapsedRealtime()

        // Ignore taps that come within 500 ms of the previous one
        if (now - lastClickTime < 500) return
        lastClickTime = now

        // The flag and the UI change right after the request is sent, without waiting for its
        // result.
        if (isLiked()) {

            setLikedState(false)

            NuggetLikeTracker.requestUnlike(requireContext(), nugget)

            binding?.controls?.likeIcon?.setImageResource(DrawableIds.likeIcon)

            // The count never drops below zero: "5" becomes 4, and "0" gives max(1, 0) - 1 = 0;
            // the text must parse as an Int.
            val likeCountValue =
                maxOf(
                    1,
                    binding?.controls?.likeCount?.text.toString().toInt()
                ) - 1

            binding?.controls?.likeCount?.setText(likeCountValue.toString())
            binding?.controls?.likeCount?.setTextColor(resources.getColor(ColorIds.likeCountColor))
            binding?.controls?.likeLabel?.setTextColor(resources.getColor(ColorIds.defaultColor))

        } else {
            setLikedState(true)

            NuggetLikeTracker.requestLike(requireContext(), nugget)

            binding?.controls?.likeIcon?.setImageResource(DrawableIds.likedIcon)

            // For example, "4" becomes 5, and the count and the label both switch to the liked
            // colour.
            val likeCountValue =
                binding?.controls?.likeCount?.text.toString().toInt() + 1

            binding?.controls?.likeCount?.setText(likeCountValue.toString())
            binding?.controls?.likeCount?.setTextColor(resources.getColor(ColorIds.likedColor))
            binding?.controls?.likeLabel?.setTextColor(resources.getColor(ColorIds.likedColor))

        }
    }
}
