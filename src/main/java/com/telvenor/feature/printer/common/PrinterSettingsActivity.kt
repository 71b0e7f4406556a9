/*
 * Builds a demo screen for printing. Each button either launches ThermalPrinterHomeActivity with a
 * fixed print type, the value 30000 and sample payloads, or asks PrinterViewModel to check printer
 * status or download a sample PDF. The view model comes from a private factory that passes in the
 * application instance. Its three LiveData streams are handled by small private classes: snackbar
 * messages, a loading flag that enables or disables the demo buttons, and a PDF status that hands
 * the downloaded file to the system PrintManager on "SUCCESS". Failures in the B2C demo and in
 * printing are logged through PrintAnalytics.logEvent and shown to the user.
 */
package com.telvenor.feature.printer.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.swiggy.telvenor.R
import app.BaseApplication
import com.telvenor.feature.printer.thermalprinter.ui.ThermalPrinterHomeActivity
import org.json.JSONObject
import printer.PrintAnalytics
import databinding.ActivityPrinterSettingsBinding
import unnamed.PdfPrintAdapter
import viewmodel.PrinterViewModel

class PrinterSettingsActivity : AppCompatActivity() {

    /**
     * viewModels calls ViewModelFactoryProvider only on first access, and the resulting view model
     * survives configuration changes.
     */
    private val viewModel: PrinterViewModel by viewModels(factoryProducer = ViewModelFactoryProvider())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding: ActivityPrinterSettingsBinding = DataBindingUtil.setContentView(this, R.layout.activity_printer_settings)
        binding.vm = viewModel
        binding.activity = this
        binding.demoPrinterStatus.setOnClickListener {
            viewModel.checkPrinterStatus()
        }
        binding.demoPdfButton.setOnClickListener {
            val pdfUrl = binding.demoPdfUrlInput.text.toString()
            // Falls back to a sample PDF when the entered URL is not https
            ThermalPrinterHomeActivity.start(
                this@PrinterSettingsActivity,
                false,
                PrintAnalytics.PrintType.GENERIC_PDF,
                30000,
                null,
                if (pdfUrl.startsWith("https:")) pdfUrl else "https://www.w3.org/WAI/ER/tests/xhtml/testfiles/resources/pdf/dummy.pdf",
                null
            );
        }

        binding.demoB2cPrinter.setOnClickListener {
            try {
                // JSONObject throws on malformed text and getString throws when order_id is
                // absent; either case lands in the catch below.
                val ordersJsonObject = JSONObject("{\"order_id\":\"109591109755\",\"invoice_number\":\"220221IMitn00003\",\"s3_url\":\"https://invoice-files.example/renderedTemplate/220221IMitn00003_630d11d4-b308-4332-a9d0-d7779b8801ea.pdf?X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Credential=YOUR_AWS_ACCESS_KEY_ID%2F20220221%2Fap-southeast-1%2Fs3%2Faws4_request&X-Amz-Date=20220221T085041Z&X-Amz-Expires=86400&X-Amz-SignedHeaders=host&X-Amz-Signature=YOUR_AWS_SIGNATURE\",\"paper_type\":\"80mm\",\"order_category\":\"INSANELYGOOD\",\"invoice_data\":{\"orderItems\":[{\"itemName\":\"Dettol Cool 300G Pouch\",\"itemPrice\":\"90.00\",\"itemQty\":\"2\"}],\"itemBill\":\"180.00\",\"carryBagCharge\":\"40.00\",\"deliveryPartnerFee\":\"12.00\",\"grandTotal\":\"232.00\",\"taxInvoiceLink\":\"http://dashboard-staging.example/invoice/109591109755\",\"orderID\":\"109591109755\",\"discount\":\"0.00\"}}");
                val data = ordersJsonObject.getString("order_id")
                // The same JSON text is passed again as a raw string, with the parsed order_id as
                // the last argument.
                ThermalPrinterHomeActivity.start(
                    this@PrinterSettingsActivity,
                    false,
                    PrintAnalytics.PrintType.B2CBILL,
                    30000,
                    "Order has less than 6 Items, please use a carry bag for picking",
                    "{\"order_id\":\"109591109755\",\"invoice_number\":\"220221IMitn00003\",\"s3_url\":\"https://invoice-files.example/renderedTemplate/220221IMitn00003_630d11d4-b308-4332-a9d0-d7779b8801ea.pdf?X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Credential=YOUR_AWS_ACCESS_KEY_ID%2F20220221%2Fap-southeast-1%2Fs3%2Faws4_request&X-Amz-Date=20220221T085041Z&X-Amz-Expires=86400&X-Amz-SignedHeaders=host&X-Amz-Signature=YOUR_AWS_SIGNATURE\",\"paper_type\":\"80mm\",\"order_category\":\"INSANELYGOOD\",\"invoice_data\":{\"orderItems\":[{\"itemName\":\"Dettol Cool 300G Pouch\",\"itemPrice\":\"90.00\",\"itemQty\":\"2\"}],\"itemBill\":\"180.00\",\"carryBagCharge\":\"40.00\",\"deliveryPartnerFee\":\"12.00\",\"grandTotal\":\"232.00\",\"taxInvoiceLink\":\"http://dashboard-staging.example/invoice/109591109755\",\"orderID\":\"109591109755\",\"discount\":\"0.00\"}}",
                    data,
                );

            } catch (e: Exception) {
                // The exception text is wrapped in a JSON object so logEvent receives a string
                // payload, then a long toast tells the user.
                val logMap = JSONObject()
                logMap.put("demo_exception", e.toString())
                PrintAnalytics.logEvent("THERMAL_PRINTER_DEMO", logMap.toString())
                Toast.makeText(this@PrinterSettingsActivity, "Something went wrong", Toast.LENGTH_LONG).show()
            }
        }

        binding.demoInstabillingCopy.setOnClickListener {
            // Unlike the B2C demo, this one passes an empty string instead of a message, and its
            // payload is a JSON array.
            ThermalPrinterHomeActivity.start(
                this@PrinterSettingsActivity,
                false,
                PrintAnalytics.PrintType.INSTA_BILLING_COPY,
                30000,
                "",
                "[{\"itemData\":{\"name\":\"Britannia\",\"quantity\":5,\"type\":\"structure\",\"itemId\":\"02UURJ19ZT\",\"storePrice\":100,\"perishable\":false,\"availableQuantity\":0,\"imageIds\":[],\"barcode\":[],\"description\":\"\",\"variant\":\"\",\"itemIdORG\":\"02UURJ19ZT\",\"locationId\":\"Others\",\"locationQRCode\":\"\"},\"itemId\":\"02UURJ19ZT\",\"state\":\"REMOVED\",\"itemProccessed\":true}]",
                "302178934002517",
            )
        }

        // Method references bind each handler to this binding, and observing with the activity as
        // owner stops delivery once it is destroyed.
        viewModel.snackbarMessage().observe(
            this, Observer(SnackbarMessageHandler(binding)::showMessage)
        )

        // While loading is true, four demo buttons are disabled; demoPdfSample is handled
        // separately by PdfStatusObserver.
        viewModel.isLoading().observe(
            this, Observer(ButtonsLoadingObserver(binding)::updateButtonsForLoading)
        )

        binding.demoPdfSample.setOnClickListener {

            // This call only starts the download; printing happens later, when pdfDownloadStatus
            // reports SUCCESS.
            viewModel.downloadPdf("https://www.learningcontainer.com/download/sample-pdf-file-for-testing/?wpdmdl=1566")
        }

        viewModel.pdfDownloadStatus().observe(
            this, Observer(PdfStatusObserver(binding, this)::onPdfStatusChanged)

        )

    }

    /**
     * Takes a View to fit the click-handler signature and simply finishes the screen.
     */
    fun onDismiss(view: View) {
        finish()
    }

    /**
     * Implements the function type that viewModels expects for factoryProducer; each invocation
     * returns a new factory.
     */
    private class ViewModelFactoryProvider : () -> ViewModelProvider.Factory {
        private class PrinterViewModelFactory : ViewModelProvider.Factory {
            /**
             * modelClass is not consulted, and the result is always a PrinterViewModel cast to T,
             * so this factory suits only requests for PrinterViewModel.
             */
            override fun <T : ViewModel> create(modelClass: Class<T>) = PrinterViewModel(BaseApplication.getInstance()) as T
        }

        override fun invoke(): ViewModelProvider.Factory = PrinterViewModelFactory()
    }

    private class SnackbarMessageHandler(private val binding: ActivityPrinterSettingsBinding) {
        fun showMessage(message: String?) {
            // Null and empty messages are skipped, which is what makes the !! below hold; 1000 is
            // the duration in milliseconds.
            if (!TextUtils.isEmpty(message)) {
                Snackbar.make(binding.root, message!!, 1000).show()
            }
        }
    }

    private class ButtonsLoadingObserver(private val binding: ActivityPrinterSettingsBinding) {
        fun updateButtonsForLoading(buttonLoadingState: Boolean) {
            binding.demoPrinterStatus.isEnabled = !buttonLoadingState
            binding.demoPdfButton.isEnabled = !buttonLoadingState
            binding.demoB2cPrinter.isEnabled = !buttonLoadingState
            binding.demoInstabillingCopy.isEnabled = !buttonLoadingState
        }
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context, such as the
         * application.
         */
        fun start(context: Context) {
            val intent = Intent(context, PrinterSettingsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private class PdfStatusObserver(
        private val binding: ActivityPrinterSettingsBinding,
        private val activity: PrinterSettingsActivity,
    ) {
        fun onPdfStatusChanged(pdfStatus: String) {
            // The button is disabled only while the status is "LOADING"; every other status
            // enables it again.
            binding.demoPdfSample.isEnabled = pdfStatus != "LOADING"
            if (pdfStatus == "SUCCESS") {
                // Only SUCCESS reaches this point; every other status only updates the button.
                val file = PrintAnalytics.getDownloadedPdfFile(activity)

                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val documentName = "Document"

                try {
                    // Building the adapter and calling print share one try, so a failure in either
                    // is logged under THERMAL_PRINTER_PDF_DOWNLOAD_STATUS and shown as "Unable to
                    // print".
                    val printAdapter = PdfPrintAdapter(file)
                    printManager.print(documentName, printAdapter, PrintAttributes.Builder().build())
                } catch (e: Exception) {
                    val logMap = org.json.JSONObject()
                    logMap.put("pdf_download_status", e.toString())
                    PrintAnalytics.logEvent("THERMAL_PRINTER_PDF_DOWNLOAD_STATUS", logMap.toString())
                    Snackbar.make(binding.root, "Unable to print", 1000).show()
                }
            }
        }
    }

}
