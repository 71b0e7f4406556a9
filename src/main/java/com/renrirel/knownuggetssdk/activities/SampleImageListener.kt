/*
 * Listens to Fresco controller events and resizes a SimpleDraweeView once its final image is set.
 * The view is given the parent's full width and the image's pixel height. Its drawee hierarchy is
 * given one of two scale types, depending on whether the image is wider than it is tall.
 * Intermediate images go to an empty hook, and failure, release and submit events are ignored.
 */
package com.renrirel.knownuggetssdk.activities

import android.graphics.drawable.Animatable
import android.widget.FrameLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.imagepipeline.image.ImageInfo

class SampleImageListener(private val view: SimpleDraweeView) : ControllerListener {
    fun onIntermediateImageAvailable(id: String, imageInfo: ImageInfo?) {
    }

    override fun onIntermediateImageFailed(id: String, throwable: Throwable) {
    }

    override fun onIntermediateImageSet(id: String, imageInfo: Any?) {
        onIntermediateImageAvailable(id, imageInfo as ImageInfo?)
    }

    override fun onFailure(id: String, @Suppress("UNUSED_PARAMETER") throwable: Throwable) {
    }

    override fun onFinalImageSet(id: String, imageInfo: Any?, animatable: Animatable?) {
        // The cast throws ClassCastException if the info is not an ImageInfo; a null passes
        // through.
        adjustImageLayout(id, imageInfo as ImageInfo?, animatable)
    }

    override fun onRelease(id: String) {
    }

    override fun onSubmit(id: String?, callerContext: Any?) {
    }

    /**
     * Requires non-null imageInfo, since the !! below throws NullPointerException otherwise.
     */
    fun adjustImageLayout(@Suppress("UNUSED_PARAMETER") id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
        // Match the view height to the image height
        val newHeight = imageInfo!!.height
        // Replaces the view's layout params with FrameLayout params, so its parent must accept
        // that type.
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            newHeight
        )
        view.layoutParams = layoutParams

        // A 1200x800 image takes the first branch; a square or tall image, such as 800x800, takes
        // the second.
        if (imageInfo.width > imageInfo.height) {
            val hierarchy = view.hierarchy as GenericDraweeHierarchy
            hierarchy.u(ScalingUtils.ScaleType.i)
        } else {
            val hierarchy = view.hierarchy as GenericDraweeHierarchy
            hierarchy.u(ScalingUtils.ScaleType.e)
        }
    }
}
