/*
 * Turns a fully loaded page in the share screen's WebView into a PDF file. When the page finishes,
 * the client waits 500 ms, queues the work on the WebView's own message queue, and prints through
 * PdfPrinter, with PdfSaveCallback reporting back to the activity.
 */
package com.renrirel.knownuggetssdk.activities.form

import android.app.Activity
import android.os.Handler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renrirel.knownuggetssdk.utils.FileUtils
import com.renrirel.knownuggetssdk.utils.PdfPrinter
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PdfPageClient(private val activity: FormPdfShareActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val handler = Handler()
        handler.postDelayed({
            schedulePdfCreation(activity)
        }, 500)
    }

    companion object {
        private fun schedulePdfCreation(activity: FormPdfShareActivity) {
            activity.webView.post { createPdfFile(activity) }
        }

        private fun createPdfFile(activity: FormPdfShareActivity) {
            try {
                // Names follow PDF_yyyyMMdd_HHmmss.pdf in the device locale, so two prints within
                // the same second get the same name.
                val fileName =
                    "PDF_" + SimpleDateFormat(
                        "yyyyMMdd_HHmmss",
                        Locale.getDefault()
                    ).format(Date()) + ".pdf"

                // Only the parent folder of the file that FileUtils creates is used, and
                // PdfPrinter receives that folder and the name separately.
                PdfPrinter.printToPdf(
                    activity.hostActivity as Activity, activity.webView,
                    FileUtils.createPdfFile(
                        activity.hostActivity,
                        fileName
                    ).getParentFile(), fileName, PdfSaveCallback(activity)
                )
            } catch (e: Exception) {
                // An exception here is logged and dropped, so neither callback method runs for it.
                e.printStackTrace()
                LogInstrumentation.d("PDF", "exception")
            }
        }
    }
}
