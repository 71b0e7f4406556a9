/*
 * Turns a CloseableImage into a Drawable only when it is an e_2, by calling its buildDrawable; any
 * other image yields null.
 */
package app.drawable

import android.graphics.drawable.Drawable
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.e_2
import drawable.DrawableFactory

class ImageDrawableFactory : DrawableFactory {

    override fun createDrawable(image: CloseableImage): Drawable? {
        return if (supportsImageType(image)) {
            (image as e_2).buildDrawable()
        } else null
    }

    override fun supportsImageType(image: CloseableImage): Boolean {
        return image is e_2
    }
}
