/*
 * Exposes one JavaScript-callable method that forwards an analytics event to
 * AnalyticsReporter.trackEvent on a background coroutine. Each call passes its twelve arguments
 * through unchanged and in the same order. Nothing is returned to JavaScript, so the caller cannot
 * observe whether the event was sent.
 */
package com.telvenor.rn_modules

import app.network.AnalyticsReporter
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AnalyticsModule(private var reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * SupervisorJob keeps a failed coroutine from cancelling the scope, so later events can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun getName() = "AnalyticsModule"
    /**
     * Built on the first event and then reused, with the application context rather than an
     * activity.
     */
    private val api by lazy { AnalyticsReporter(reactContext.applicationContext) }
    @ReactMethod
    fun LogEventV2(
        schemaVersion: String,
        object_name: String,
        object_value: String,
        value: Double,
        user_id: String,
        store_id: String,
        s_id: String,
        event: String,
        screen_name: String,
        context: String,
        device_id: String,
        app_version: String
    ) {

        // The bridge call returns as soon as the coroutine is launched, and the request runs on
        // the IO dispatcher.
        scope.launch {
            val response = api.trackEvent(
                schemaVersion,
                object_name,
                object_value,
                value,
                user_id,
                store_id,
                s_id,
                event,
                screen_name,
                context,
                device_id,
                app_version,
            )

        }

    }

}
