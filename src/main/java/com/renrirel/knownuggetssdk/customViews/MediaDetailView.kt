/*
 * Media preview view that inflates its layout on construction and shows a list of media through a
 * MediaAdapter in preview mode. The selected item appears as an image, or for videos as a
 * thumbnail that starts a looping player when tapped. selectedPosition is shared by list clicks,
 * deletion and the first display. Callers set mediaList, and optionally selectedPosition, before
 * calling initMediaList. Add, close and delete taps go to the listener.
 */
package com.renrirel.knownuggetssdk.customViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.databinding.MediaListBinding
import app.video.VideoPlayerController
import com.renrirel.knownuggetssdk.modelClasses.Media
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import adapter.MediaAdapter
import java.util.ArrayList

class MediaDetailView constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Stays null until initView inflates the layout; every use goes through safe calls.
     */
    private var binding: MediaListBinding?= null
    var mediaList: ArrayList<Media>? = null
    /**
     * A new controller is built for each playback; showMedia and the close tap release it.
     */
    var videoPlayerHelper: VideoPlayerController? = null
    /**
     * Index into mediaList, which initMediaList reads without a bounds check.
     */
    var selectedPosition = 0
    var mediaDetailListeners: MediaDetailListener? = null

    interface MediaDetailListener {
        fun onAddItem()
        fun onBackPressed()
        fun onItemDelete(path: String?)
    }

    /**
     * Inflates with attachToRoot true, so the layout becomes this view's child. The right icon
     * closes, the badge icon deletes and the left icon adds.
     */
    fun initView(context: Context, attrs: AttributeSet?) {
        binding = MediaListBinding.inflate(LayoutInflater.from(context), this, true)
        binding?.rightIcon?.setOnClickListener { onCloseClicked(this) }
        binding?.badgeIcon?.setOnClickListener { onDeleteClicked(this) }
        binding?.leftIcon?.setOnClickListener { onAddClicked(this) }
    }

    private fun onAddClicked(mediaDetailView: MediaDetailView) {
        notifyAddItem()
    }

    private fun notifyAddItem() {
        mediaDetailListeners?.onAddItem()
    }

    private fun onCloseClicked(mediaDetailView: MediaDetailView) {
        videoPlayerHelper?.release()
        mediaDetailListeners?.onBackPressed()
        // The player is hidden only after its controller is released and the listener is told.
        binding?.videoPlayer?.visibility = GONE
    }

    private fun onDeleteClicked(mediaDetailView: MediaDetailView) {
        deleteSelectedItem()
    }

    /**
     * The listener receives the path before removal. With 3 items and index 2, item 2 is removed
     * and the index drops to 1, which is shown. With 1 item, the index stays 0, 0 < 0 fails, and
     * back is signalled.
     */
    private fun deleteSelectedItem() {
        if (selectedPosition >= 0) {
            if (mediaDetailListeners != null) {
                mediaDetailListeners!!.onItemDelete(mediaList?.get(selectedPosition)?.uri?.path)
            }
            mediaList?.removeAt(selectedPosition)
            binding?.recyclerView?.adapter?.notifyDataSetChanged()
            // Stepping back shows the previous item; at index 0 the new first item is shown
            // instead.
            if (selectedPosition != 0) {
                selectedPosition--
            }
            if (selectedPosition < mediaList!!.size) {
                showMedia(mediaList!![selectedPosition])
            } else {
                mediaDetailListeners?.onBackPressed()
            }
        }
    }
    /**
     * Always resets to the image state and releases any player first. Exceptions are printed and
     * swallowed.
     */
    fun showMedia(media: Media) {
        try {
            videoPlayerHelper?.release()
            binding?.avatarView?.visibility = View.VISIBLE
            binding?.videoPlayer?.visibility = View.GONE
            ImageLoaderUtils.loadUri(media.uri, binding?.avatarView)
            // The "video" match ignores case; any other type is treated as an image.
            if (media.mediaType.equals("video", ignoreCase = true)) {
                binding?.statusIcon?.visibility = View.VISIBLE
                binding?.avatarView?.setOnClickListener { onVideoThumbnailClicked(this, media) }
            } else {
                binding?.statusIcon?.visibility = View.GONE
                binding?.videoPlayer?.visibility = View.GONE
                binding?.avatarView?.visibility = View.VISIBLE
                // Clears a listener a previous video may have set.
                binding?.avatarView?.setOnClickListener(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Swaps the thumbnail and play icon for the player, then plays the media's uri.
     */
    private fun onVideoThumbnailClicked(mediaDetailView: MediaDetailView, media: Media) {
        binding?.avatarView?.visibility = View.GONE
        binding?.statusIcon?.visibility = View.GONE
        binding?.videoPlayer?.visibility = View.VISIBLE
        val mediaUrl: String = media.uri.toString()
        playVideo(mediaUrl)
    }

    private fun playVideo(videoUrl: String) {
        videoPlayerHelper = VideoPlayerController(binding?.videoPlayer, videoUrl, context, false)
        videoPlayerHelper!!.setNeedsStart(true)
        videoPlayerHelper?.setLooping(true)
        videoPlayerHelper?.prepare()

        binding?.videoPlayer?.setOnClickListener { onPlayerClicked(this) }
    }

    private fun onPlayerClicked(mediaDetailView: MediaDetailView) {
        // When the controller is ready, a tap resumes playback; otherwise it stops and shows the
        // play icon.
        if (videoPlayerHelper != null && videoPlayerHelper!!.isReady) {
            videoPlayerHelper?.resume()
            binding?.statusIcon?.visibility = View.GONE
        } else {
            videoPlayerHelper?.stopPlayback(false)
            binding?.statusIcon?.visibility = View.VISIBLE
        }
    }

    /**
     * The adapter listener updates selectedPosition before showing the clicked item, so a later
     * delete removes that item.
     */
    fun initMediaList() {
        val adapter = MediaAdapter()
        adapter.setMediaList(mediaList)
        adapter.setPreviewMode(true)
        binding?.recyclerView?.adapter = adapter
        adapter.setListener(object : MediaAdapter.Listener {
            override fun onMediaItemClicked(media: Media?, position: Int) {
                selectedPosition = position
                if (media != null) {
                    showMedia(media)
                }
            }

            // Remove and edit clicks are ignored here.
            override fun onMediaRemoveEditClicked(media: Media?, position: Int) {}
        })
        if (mediaList != null && mediaList!!.size > 0) {
            // Shows the item at selectedPosition, the first item unless the caller changed it.
            val media: Media? = mediaList!![selectedPosition]
            if (media != null) {
                showMedia(media)
            }
        }
    }

    /**
     * Placed after the property declarations because initializers run in order; an earlier init
     * would have its inflated binding reset to null.
     */
    init {
        initView(context, attrs)
    }
}
