package app.contexts

import android.content.Context
import android.content.ContextWrapper

/**
 * Returns the first context in the ContextWrapper chain that is an instance of clazz, or null if
 * none is.
 */
object ContextUnwrapper {
  // Walks down the ContextWrapper chain until a context of the requested class is found.
  @JvmStatic
  fun findContextOf(context: Context?, clazz: Class<*>): Any? {
    var localContext: Context? = context

    while (true) {
      if (clazz.isInstance(localContext)) {
        return localContext
      }
      if (localContext is ContextWrapper) {
        val baseContext: Context? = localContext.baseContext
        // A wrapper whose base is itself would loop forever, so the walk stops with null there.
        if (localContext === baseContext) {
          return null
        }
        localContext = baseContext
        continue
      }
      // Reached for a null context or a non-wrapper that failed the class check.
      return null
    }
  }
}
