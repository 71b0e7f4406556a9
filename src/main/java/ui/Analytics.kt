/*
 * getInstance builds a new instance on every call around the application context; log passes the
 * event text unchanged to the breadcrumb recorder.
 */
package ui

import android.content.Context
import com.newrelic.agent.android.NewRelic

/**
 * Marks app moments (a screen starting to load, ...) as breadcrumbs in the crash and
 * performance reports.
 */
class Analytics private constructor(private val context: Context) {

    fun log(event: String) {
        NewRelic.recordBreadcrumb(event)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): Analytics = Analytics(context.applicationContext)
    }
}
