/*
 * Supplies the ViewModelProvider factory that builds PrintBillViewModel from
 * BaseApplication.getInstance(), whatever class is requested; the print-bill fragment obtains it
 * through createFactory.
 */
package com.telvenor.feature.printer.thermalprinter.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.Factory
import app.BaseApplication
import viewmodel.PrintBillViewModel

internal object FactoryProviderHolder {

    val createFactory: () -> Factory =
        { PrintBillViewModelFactory() }

    class PrintBillViewModelFactory : Factory {
        override
        fun <T : ViewModel> create(aClass: Class<T>): T =
            PrintBillViewModel(BaseApplication.getInstance()) as T
    }

}
