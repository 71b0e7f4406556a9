/*
 * Call it before the activity inflates its content, since setTheme does not restyle views already
 * created.
 */
package splash

import android.app.Activity

/**
 * Shows the splash theme (its window background) on the launcher activity until the React
 * content replaces it.
 */
object SplashScreen {

    @JvmStatic
    fun init(activity: Activity, themeResId: Int) {
        activity.setTheme(themeResId)
    }
}
