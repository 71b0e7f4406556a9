/*
 * Passes PdfPrinter's outcome to the share activity: both outcomes dismiss its progress indicator,
 * and only success hands the written file to onPdfReady.
 */
package com.renrirel.knownuggetssdk.activities.form

import com.renrirel.knownuggetssdk.utils.PdfPrinter
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.io.File

class PdfSaveCallback(private val activity: FormPdfShareActivity) : PdfPrinter.PrintCallback {
    override fun onSuccess(pdfFile: File) {
        activity.dismissProgress()
        activity.onPdfReady(pdfFile)
        LogInstrumentation.d("PDFcallback", "" + pdfFile.path)
    }

    override fun onFailure() {
        activity.dismissProgress()
        LogInstrumentation.d("PDFcallback", "failed")
    }
}
