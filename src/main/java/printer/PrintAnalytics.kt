/*
 * Gives the printer code one place to log events to Logcat and record them as custom analytics
 * events under one event type. It also holds fixed print-type and state names and the cache
 * location of the PDF file.
 */
package printer

import android.content.Context
import android.util.Log
import com.newrelic.agent.android.NewRelic
import org.json.JSONObject
import java.io.File

/**
 * The print types and states of the thermal-printer screens, their analytics events, and where
 * the sample PDF is kept.
 */
object PrintAnalytics {

    private const val TAG = "PrintAnalytics"
    private const val EVENT_TYPE = "im_retails_tasks_app_custom_metrics"

    enum class PrintType { INSTA_BILLING_COPY, INSTA_CUSTOMER_COPY, B2CBILL, B2CBILL_V2, GENERIC_PDF }

    enum class State { PROGRESS_PRINTING, FINISH_SUCCESS, FINISH_FAILURE }

    /**
     * Records [name] with the fields of the JSON object [json] (kept whole under "data" when it is
     * not a JSON object).
     */
    @JvmStatic
    fun trackEvent(name: String, json: String) {
        Log.i(TAG, "$name $json")
        val attributes = HashMap<String, Any>()
        try {
            val obj = JSONObject(json)
            // Every value is stored as its string form, so {"copies":2,"meta":{"a":1}} records
            // copies as "2" and meta as its JSON text. Input that is not a JSON object, such as an
            // array, lands whole under data.
            obj.keys().forEach { key -> attributes[key] = obj.get(key).toString() }
        } catch (e: Exception) {
            attributes["data"] = json
        }
        NewRelic.recordCustomEvent(EVENT_TYPE, name, attributes)
    }

    @JvmStatic
    fun logEvent(name: String, json: String) = trackEvent(name, json)

    @JvmStatic
    fun trackState(state: String) = trackEvent("THERMAL_PRINTER_STATE", JSONObject().put("state", state).toString())

    @JvmStatic
    fun getDownloadedPdfFile(context: Context): File = File(File(context.cacheDir, "print"), "downloaded.pdf")
}
