package imageloading

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder

/** Hands out Fresco's image pipeline builders (Fresco is initialised by the app). */
object ImagePipelineHolder {
    @JvmStatic
    fun newDraweeControllerBuilder(): PipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
}
