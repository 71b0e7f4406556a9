/*
 * startPrint publishes PROGRESS_PRINTING at once, then on one background thread finds the printer,
 * gets the bytes (a downloaded PDF for GENERIC_PDF, rendered text otherwise), sends them over one
 * socket and posts the outcome. Prints queue on that thread, so a second request waits for the
 * first. PrinterViewModel reuses configuredPrinter and send.
 */
package viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telvenor.feature.printer.thermalprinter.model.Printer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import printer.PrintAnalytics.PrintType
import printer.PrintAnalytics.State
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Prints one bill on the LAN thermal printer (raw ESC/POS over TCP) and publishes the progress.
 * The printer's address is a setting: the system property [PRINTER_ADDRESS] ("host:port").
 */
class PrintBillViewModel(application: Application) : AndroidViewModel(application) {

    data class PrintState(val state: State, val printerAddress: String? = null, val error: String? = null)

    private val state = MutableLiveData<PrintState>()
    private val executor = Executors.newSingleThreadExecutor()

    fun stateLiveData(): LiveData<PrintState> = state

    fun startPrint(
        activity: Activity, printType: PrintType, timeoutInMilli: Long,
        pdfUrl: String?, billData: String?, invoiceNumber: String?
    ) {
        // setValue, so startPrint must be called on the main thread; the background result uses
        // postValue instead.
        state.value = PrintState(State.PROGRESS_PRINTING)
        executor.execute {
            state.postValue(
                try {
                    val printer = configuredPrinter() ?: throw IllegalStateException("No printer is set up")
                    // GENERIC_PDF needs pdfUrl; the PDF bytes go to the printer as downloaded,
                    // with no ESC/POS framing, and other types ignore pdfUrl.
                    val bytes = if (printType == PrintType.GENERIC_PDF) download(pdfUrl!!, timeoutInMilli)
                    else render(printType, billData, invoiceNumber)
                    send(printer, bytes, timeoutInMilli.toInt())
                    PrintState(State.FINISH_SUCCESS, printer.ipAddress)
                } catch (e: Exception) {
                    // Every failure, from a missing printer to bad bill JSON, ends here; an
                    // exception without a message is reported by its class name.
                    PrintState(State.FINISH_FAILURE, error = e.message ?: e.javaClass.simpleName)
                }
            )
        }
    }

    override fun onCleared() {
        executor.shutdown()
    }

    companion object {
        const val PRINTER_ADDRESS = "telvenor.printer.address"
        private val INIT = byteArrayOf(0x1B, 0x40)
        private val FEED_AND_CUT = byteArrayOf(0x1D, 0x56, 0x42, 0x00)

        /**
         * The printer that the setting names, or null when none is set up.
         */
        @JvmStatic
        fun configuredPrinter(): Printer? {
            val address = System.getProperty(PRINTER_ADDRESS)?.trim().orEmpty()
            if (address.isEmpty()) return null
            val host = address.substringBeforeLast(':')
            val port = address.substringAfterLast(':', "9100")
            // The first argument is the host's last dot-separated part, "50" in that example.
            return Printer(host.substringAfterLast('.'), host, port)
        }

        @JvmStatic
        fun send(printer: Printer, bytes: ByteArray, timeoutInMilli: Int) {
            Socket().use { socket ->
                socket.soTimeout = timeoutInMilli
                socket.connect(InetSocketAddress(printer.ipAddress, printer.port.toInt()), timeoutInMilli)
                socket.getOutputStream().apply { write(bytes); flush() }
            }
        }

        private fun download(url: String, timeoutInMilli: Long): ByteArray {
            val client = OkHttpClient.Builder().callTimeout(timeoutInMilli, TimeUnit.MILLISECONDS).build()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("PDF download failed: ${response.code}")
                return response.body!!.bytes()
            }
        }

        /**
         * The receipt as ESC/POS: the title, the invoice, the lines of the bill and a cut.
         * Bill data that is not the JSON the type expects throws, which fails the print.
         */
        @JvmStatic
        fun render(printType: PrintType, billData: String?, invoiceNumber: String?): ByteArray {
            // The title is the type name with spaces, e.g. INSTA_BILLING_COPY prints "INSTA
            // BILLING COPY".
            val lines = mutableListOf(printType.name.replace('_', ' '))
            when (printType) {
                PrintType.INSTA_BILLING_COPY -> {
                    lines += "Invoice: ${invoiceNumber.orEmpty()}"
                    // No bill data means no item lines; each item prints as name, quantity, price
                    // and state, e.g. "Tea x2 40 PAID", with missing fields blank or 0.
                    val items = JSONArray(billData ?: "[]")
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val data = item.optJSONObject("itemData") ?: JSONObject()
                        lines += "${data.optString("name")} x${data.optInt("quantity")} ${data.optString("storePrice")} ${item.optString("state")}"
                    }
                }
                PrintType.INSTA_CUSTOMER_COPY -> lines += "Invoice: ${invoiceNumber.orEmpty()}"
                PrintType.B2CBILL -> {
                    // Here order_id, invoice_data and every item field are required and throw when
                    // absent, while invoice_number prints empty when missing.
                    val bill = JSONObject(billData!!)
                    lines += "Order: ${bill.getString("order_id")}"
                    lines += "Invoice: ${bill.optString("invoice_number")}"
                    val invoice = bill.getJSONObject("invoice_data")
                    val items = invoice.getJSONArray("orderItems")
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        lines += "${item.getString("itemName")} x${item.getString("itemQty")} ${item.getString("itemPrice")}"
                    }
                    // Only the totals present are printed, in this fixed order and labelled by
                    // key, e.g. "grandTotal: 250".
                    for (key in listOf("itemBill", "carryBagCharge", "deliveryPartnerFee", "discount", "grandTotal")) {
                        if (invoice.has(key)) lines += "$key: ${invoice.getString(key)}"
                    }
                }
                // The bill data is already printable text; each of its lines becomes a line of the
                // receipt.
                PrintType.B2CBILL_V2 -> lines += billData!!.lines()
                PrintType.GENERIC_PDF -> Unit
            }
            // The postfix ends the last line and adds two empty lines before the cut; toByteArray
            // encodes the text as UTF-8.
            return INIT + (lines.joinToString("\n", postfix = "\n\n\n")).toByteArray() + FEED_AND_CUT
        }
    }
}
