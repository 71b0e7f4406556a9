/*
 * Builds an analytics request from flat field values, posts it through a lazily created API, and
 * records the outcome as a New Relic custom event. Any Exception from the post is caught and
 * turned into a null result, so callers get either the server response or null.
 */
package app.network

import android.content.Context

import com.newrelic.agent.android.NewRelic
import com.telvenor.model.AnalyticsAPIEvent
import com.telvenor.model.AnalyticsAPIHeader
import com.telvenor.model.AnalyticsAPIRequest
import com.telvenor.model.AnalyticsAPIResponse

/**
 * Sends analytics events to the data-pipeline server and reports the outcome to New Relic.
 * Creates the API lazily on first use.
 */
class AnalyticsReporter(private val appContext: Context) {

    /**
     * This is built on first access, so the HTTP client and its DNS resolver are not created until
     * the first event is sent. Kotlin's default lazy mode synchronizes that first creation.
     */
    private val apiService: AnalyticsApi by lazy { RetrofitClientFactory.createApi(appContext) }

    suspend fun trackEvent(
        schemaVersion: String,
        objectName: String,
        objectValue: String,
        objectPosition: Double,
        userId: String,
        storeId: String,
        sId: String,
        eventName: String,
        screenName: String,
        context: String,
        deviceId: String,
        appVersion: String
    ): AnalyticsAPIResponse? {
        // client_time_stamp, the field before the last one, keeps its default value
        val event = AnalyticsAPIEvent(
            objectName,
            objectValue,
            objectPosition,
            userId,
            storeId,
            sId,
            eventName,
            screenName,
            context,
            deviceId,
            app_version = appVersion
        )
        val header = AnalyticsAPIHeader(schemaVersion = schemaVersion)
        val body = AnalyticsAPIRequest(header, event)
        // Both outcomes share these attributes. The catch branch adds its error fields to this
        // same map before recording.
        val commonAttrs = hashMapOf<String, Any?>(
            "screen_name" to screenName,
            "object_name" to objectName,
            "context" to context
        )
        return try {
            val response = apiService.postEvent(body)
            NewRelic.recordCustomEvent(
                "im_retails_tasks_app_custom_metrics",
                "ANALYTICS_EVENT_SUCCESS", commonAttrs
            )
            response
        } catch (e: Exception) {
            commonAttrs["error_type"] = e.javaClass.simpleName
            commonAttrs["error_message"] = e.message ?: "Unknown error"
            // The stack trace is cut to its first 500 characters so the event attribute stays
            // bounded.
            commonAttrs["stack_trace"] = e.stackTraceToString().take(500)
            NewRelic.recordCustomEvent(
                "im_retails_tasks_app_custom_metrics",
                "ANALYTICS_EVENT_CATCH_ERROR", commonAttrs
            )
            null
        }
    }
}
