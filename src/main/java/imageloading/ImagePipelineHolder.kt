/*
 * Two static-callable shortcuts that delegate straight to Fresco's own static entry points,
 * returning a new controller builder or the shared image pipeline on every call.
 */
package imageloading

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.imagepipeline.core.ImagePipeline

/** Hands out Fresco's image pipeline builders (Fresco is initialised by the app). */
object ImagePipelineHolder {
    @JvmStatic
    fun newDraweeControllerBuilder(): PipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()

    @JvmStatic
    fun getImagePipeline(): ImagePipeline = Fresco.getImagePipeline()
}
