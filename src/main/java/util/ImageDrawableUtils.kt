/*
 * AppCompatResources also loads vector drawables on older platform versions; @JvmStatic lets Java
 * call it as a plain static method.
 */
package util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources

/** A drawable resource of the app's resources, loaded for the given context's theme. */
object ImageDrawableUtils {

    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable? = AppCompatResources.getDrawable(context, resId)
}
