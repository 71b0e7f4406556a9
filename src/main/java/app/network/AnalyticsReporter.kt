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
     * Lazy, so the HTTP client and its DNS cache directory are built on the first event rather
     * than at construction. Default lazy initialization is synchronized, so one instance is
     * shared.
     */
    private val apiService: AnalyticsApi by lazy { RetrofitClientFactory.createApi(appContext) }

    suspend fun trackEvent(
        app: String?,
        objectName: String?,
        objectLabel: String?,
        objectValue: Double,
        actionName: String?,
        deviceId: String?,
        sourceUrl: String?,
        url: String?,
        screenName: String?,
        context: String?,
        actor: String?,
        origin: String?
    ): AnalyticsAPIResponse? {
        // The event's timestamp-like field before the last one keeps its default value
        val event = AnalyticsAPIEvent(
            objectName,
            objectLabel,
            objectValue,
            actionName,
            deviceId,
            sourceUrl,
            url,
            screenName,
            context,
            actor,
            origin = origin
        )
        val header = AnalyticsAPIHeader(app = app)
        val body = AnalyticsAPIRequest(header, event)
        // Mutable so the failure path can add error fields before reporting.
        val commonAttrs = hashMapOf<String, Any?>(
            "screen_name" to screenName,
            "object_name" to objectName,
            "context" to context
        )
        // Failures never reach the caller. Any exception becomes a null result after being
        // reported.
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
            // The stack trace is capped at 500 characters to keep the custom event attribute
            // small.
            commonAttrs["stack_trace"] = e.stackTraceToString().take(500)
            NewRelic.recordCustomEvent(
                "im_retails_tasks_app_custom_metrics",
                "ANALYTICS_EVENT_CATCH_ERROR", commonAttrs
            )
            null
        }
    }
}
