/*
 * Translation setup entry points; both method bodies are empty, so calls have no effect.
 */
package app.translation

import android.app.Activity
import android.content.Context

object TranslationInitializer {
    fun initTranslation(context: Context, apiKeyForTranslation: String) {}

    fun attachActivity(activity: Activity) {}
}
