/*
 * Both actions run one at a time on a single background thread, set loading or pdfStatus at once
 * from the calling thread, and post their results back; checkPrinterStatus reuses
 * PrintBillViewModel's printer lookup and socket send.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import okhttp3.OkHttpClient
import okhttp3.Request
import printer.PrintAnalytics
import java.util.concurrent.Executors

/**
 * Printer settings: checks that the set-up printer answers, and downloads a sample PDF for the
 * system print dialog. pdfDownloadStatus goes LOADING, then SUCCESS or FAILED.
 */
class PrinterViewModel(application: Application) : AndroidViewModel(application) {

    private val snackbar = MutableLiveData<String>()
    private val loading = MutableLiveData(false)
    private val pdfStatus = MutableLiveData<String>()
    private val executor = Executors.newSingleThreadExecutor()

    fun snackbarMessage(): LiveData<String> = snackbar
    fun isLoading(): LiveData<Boolean> = loading
    fun pdfDownloadStatus(): LiveData<String> = pdfStatus

    /**
     * Asks the printer for its status (ESC/POS DLE EOT 1); reachable means online.
     */
    fun checkPrinterStatus() {
        loading.value = true
        executor.execute {
            val printer = PrintBillViewModel.configuredPrinter()
            val message = if (printer == null) "No printer is set up" else try {
                // The three bytes go out with a 5-second connect and read timeout; success means
                // the write went through, and no reply is read.
                PrintBillViewModel.send(printer, byteArrayOf(0x10, 0x04, 0x01), 5000)
                "Printer ${printer.name} (${printer.ipAddress}) is online"
            } catch (e: Exception) {
                "Printer ${printer.name} is not reachable: ${e.message}"
            }
            snackbar.postValue(message)
            // loading goes back to false whatever the outcome, after the message.
            loading.postValue(false)
        }
    }

    fun downloadPdf(url: String) {
        pdfStatus.value = "LOADING"
        executor.execute {
            val status = try {
                val file = PrintAnalytics.getDownloadedPdfFile(getApplication())
                // Creates the target's folders first so the output stream can open; an existing
                // file is overwritten.
                file.parentFile?.mkdirs()
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                }
                "SUCCESS"
            } catch (e: Exception) {
                // A failure also posts a snackbar with its reason, e.g. "PDF download failed: HTTP
                // 404".
                snackbar.postValue("PDF download failed: ${e.message}")
                "FAILED"
            }
            pdfStatus.postValue(status)
        }
    }

    override fun onCleared() {
        executor.shutdown()
    }
}
