/*
 * Lets React Native JavaScript open the thermal printer screen for a print request, or the printer
 * settings screen. performPrint picks a PrintAnalytics print type by matching the given string
 * exactly, reads that type's fields from billMeta JSON and passes them to
 * ThermalPrinterHomeActivity.start. Each type reads a different set of keys. Neither bridge method
 * returns a result to JavaScript.
 */
package com.telvenor.rn_modules

import android.widget.Toast
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.newrelic.agent.android.instrumentation.Instrumented
import com.telvenor.feature.printer.common.PrinterSettingsActivity
import com.telvenor.feature.printer.thermalprinter.ui.ThermalPrinterHomeActivity
import org.json.JSONObject
import printer.PrintAnalytics

@Instrumented
class ThermalPrinterModule(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        return "ThermalPrinterModule"
    }

    @ReactMethod
    fun performPrint(printType: String, billMeta: String, timeoutInMilli: Int) {
        // Values below 1000 ms become 30000 ms: 500 gives 30000, 0 or a negative value gives
        // 30000, and 1000 stays 1000.
        val reactDefaultPrintTimeout = if (timeoutInMilli < 1000) 30 * 1000 else timeoutInMilli
        when (printType) {
            "INSTA_BILLING_COPY" -> {
                // With no current activity the request is dropped and nothing is reported back.
                val activity = context.currentActivity
                if (activity != null) {
                    // Malformed JSON or a missing key throws JSONException, which is not caught
                    // here.
                    val billMetaJson = JSONObject(billMeta)
                    val displayMsg = billMetaJson.getString("displayMsg")
                    val invoiceNumber = billMetaJson.getString("invoiceNumber")
                    val invoiceDetails = billMetaJson.getString("invoiceDetails")
                    ThermalPrinterHomeActivity.start(
                        activity, false,
                        PrintAnalytics.PrintType.INSTA_BILLING_COPY, reactDefaultPrintTimeout,
                        displayMsg, invoiceDetails,
                        invoiceNumber
                    )
                }
            }

            "B2CBILL" -> {
                val activity = context.currentActivity
                if (activity != null) {
                    val billMetaJson = JSONObject(billMeta)
                    val displayMsg = billMetaJson.getString("displayMsg")
                    // B2CBILL reads the nested object under invoiceDetail, takes order_id from it
                    // and passes the object again as compact JSON text.
                    val invoiceDetails = billMetaJson.getJSONObject("invoiceDetail")
                    val orderId = invoiceDetails.getString("order_id")
                    ThermalPrinterHomeActivity.start(
                        activity, true,
                        PrintAnalytics.PrintType.B2CBILL, reactDefaultPrintTimeout,
                        displayMsg, invoiceDetails.toString(),
                        orderId
                    )
                }
            }

            "B2CBILL_V2" -> {
                val activity = context.currentActivity
                if (activity != null) {
                    val billMetaJson = JSONObject(billMeta)
                    val displayMsg = billMetaJson.getString("displayMsg")
                    // B2CBILL_V2 reads payloadData as a plain string and orderId from the top
                    // level, unlike B2CBILL.
                    val payloadData = billMetaJson.getString("payloadData")
                    val orderId = billMetaJson.getString("orderId")
                    ThermalPrinterHomeActivity.start(
                        activity, true,
                        PrintAnalytics.PrintType.B2CBILL_V2, reactDefaultPrintTimeout,
                        displayMsg, payloadData, orderId
                    )
                }
            }

            "INSTA_CUSTOMER_COPY" -> {
                val activity = context.currentActivity
                if (activity != null) {
                    val billMetaJson = JSONObject(billMeta)
                    val displayMsg = billMetaJson.getString("displayMsg")
                    val invoiceNumber = billMetaJson.getString("invoiceNumber")
                    // The customer copy reads no details and passes null in their place.
                    ThermalPrinterHomeActivity.start(
                        activity, false,
                        PrintAnalytics.PrintType.INSTA_CUSTOMER_COPY, reactDefaultPrintTimeout,
                        displayMsg, null,
                        invoiceNumber
                    )
                }
            }

            else -> {
                // Any other string, including one that differs only in case, shows a long toast
                // naming the type.
                Toast.makeText(context, "Unknown print type: $printType", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    @ReactMethod
    fun performPrinterSetup(promise: Promise) {
        // The promise is not used; the settings screen is started from the React context.
        PrinterSettingsActivity.Companion.start(context)
    }
}
