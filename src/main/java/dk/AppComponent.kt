package dk

import android.app.Application
import app.BaseApplication

/**
 * The app-wide objects that screens without their own reach ask for: the running Application.
 */
object AppComponent {
    val instance: Application
        get() = BaseApplication.getInstance()
}
