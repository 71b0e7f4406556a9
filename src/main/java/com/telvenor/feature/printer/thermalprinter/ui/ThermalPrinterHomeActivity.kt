/*
 * Packs one print job into intent extras and opens this activity, either plainly or for a result
 * under REQUEST_PRINT. On its first creation, onCreate fills the window's content area with
 * ThermalPrinterPrintBillFragment.
 */
package com.telvenor.feature.printer.thermalprinter.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import printer.PrintAnalytics.PrintType

/**
 * Hosts the print screen ([ThermalPrinterPrintBillFragment]) for one print job described by its
 * extras: printType, timeoutInMilli, billMeta (the message shown), billMeta2 (the bill data or
 * PDF address) and invoiceNumber.
 */
class ThermalPrinterHomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a first creation. After recreation the fragment manager restores the
        // existing fragment, so replacing it here again would throw away the restored print
        // screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ThermalPrinterPrintBillFragment())
                .commit()
        }
    }

    companion object {
        const val REQUEST_PRINT = 4

        /**
         * With [forResult] the caller receives RESULT_OK when the bill printed and
         * RESULT_CANCELED when the user skipped it.
         */
        @JvmStatic
        fun start(
            activity: Activity, forResult: Boolean, printType: PrintType, timeoutInMilli: Int,
            billMeta: String?, billMeta2: String?, invoiceNumber: String?
        ) {
            // printType is stored as the enum constant's name string, not as the enum itself. Null
            // billMeta, billMeta2 or invoiceNumber are put as null extras.
            val intent = Intent(activity, ThermalPrinterHomeActivity::class.java)
                .putExtra("printType", printType.name)
                .putExtra("timeoutInMilli", timeoutInMilli)
                .putExtra("billMeta", billMeta)
                .putExtra("billMeta2", billMeta2)
                .putExtra("invoiceNumber", invoiceNumber)
            // The caller's onActivityResult hears back only when forResult is true, and then under
            // request code REQUEST_PRINT (4).
            if (forResult) activity.startActivityForResult(intent, REQUEST_PRINT) else activity.startActivity(intent)
        }
    }
}
