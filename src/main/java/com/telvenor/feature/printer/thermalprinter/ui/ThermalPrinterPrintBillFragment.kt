/*
 * Drives a thermal-printer job from the host activity's intent. On view creation it picks a branch
 * by the "printType" extra, shows a waiting message and calls startPrint on a PrintBillViewModel
 * shared at activity scope. It then observes that view model's state LiveData. Progress shows the
 * progress layout, and any state other than progress or success shows the failure layout. Success
 * shows the printer name and finishes the activity after a delay. Skip ends the activity with
 * RESULT_CANCELED, success with RESULT_OK, and Retry reruns the same dispatch, with analytics
 * logged at each step.
 */
package com.telvenor.feature.printer.thermalprinter.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.swiggy.telvenor.R
import databinding.PrintBillBinding
import org.json.JSONObject
import printer.PrintAnalytics
import printer.PrintAnalytics.PrintType
import printer.PrintAnalytics.State
import viewmodel.PrintBillViewModel

class ThermalPrinterPrintBillFragment : Fragment() {

    /**
     * Assigned in onCreateView; every later use assumes the view has been inflated first.
     */
    private lateinit var binding: PrintBillBinding
    /**
     * Milliseconds the success message stays on screen before finishing, for every print type
     * except INSTA_BILLING_COPY.
     */
    private val defaultDelay = 4000L
    /**
     * Shorter success delay used only for INSTA_BILLING_COPY.
     */
    private val billingDelay = 1000L

    /**
     * Scoped to the host activity rather than the fragment, so any other user of the same activity
     * and factory gets this same instance.
     */
    private val viewModel: PrintBillViewModel by viewModels(
        ownerProducer = { requireActivity() },
        factoryProducer = { FactoryProviderHolder.createFactory() }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        binding = PrintBillBinding.inflate(inflater, container, false)
        return binding.root
    }

    override
    fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The print starts before the observer is registered. LiveData still hands the most recent
        // state to the observer once the view lifecycle is started.
        printBill()
        viewModel.stateLiveData().observe(viewLifecycleOwner, Observer {
            it.apply {
                // The observer can fire while the fragment is detached; with no activity, no
                // intent extras can be read or finished.
                if (activity == null) return@apply

                // Only PROGRESS_PRINTING and FINISH_SUCCESS are matched; every other state falls
                // to the failure branch below.
                if (it.state == State.PROGRESS_PRINTING) {
                    PrintAnalytics.trackState("PROGRESS_PRINTING")
                    binding.progressLayout.visibility = VISIBLE
                    binding.failureLayout.visibility = GONE
                } else if (it.state == State.FINISH_SUCCESS) {
                    PrintAnalytics.trackState("FINISH_SUCCESS")
                    binding.progressLayout.visibility = GONE
                    binding.failureLayout.visibility = GONE
                    val printType =
                        activity?.intent?.getStringExtra("printType")
                    // A null printerAddress throws from !! and is caught, giving "" so the name
                    // lookup below also yields "".
                    val printerIp = try {
                        it.printerAddress!!
                    } catch (e: Exception) {
                        ""
                    }
                    // The last octet of the printer address is shown as the printer's name
                    val printerName = try {
                        // Any value with fewer than four dot-separated parts, the empty fallback
                        // included, throws and becomes "". An empty name routes to the immediate
                        // finish without a message.
                        printerIp.split(".")[3]
                    } catch (e: Exception) {
                        ""
                    }
                    // GENERIC_PDF finishes at once with no message and no success event, even when
                    // a printer address is known.
                    if (printType == PrintType.GENERIC_PDF.name) {
                        finishSuccess(activity)
                    } else if (printerName != "") {
                        val orderId =
                            activity?.intent?.getStringExtra("invoiceNumber") ?: ""

                        val extraInstruction =
                            activity?.intent?.getStringExtra("billMeta")

                        // With a non-empty billMeta, both spans start at the same index and end at
                        // the current length. With extra "T4" and order "A1", they cover
                        // "T4\n\n(Order ID: A1)\n\n", indices 0 to 20. The exclusive end keeps
                        // collect_bill_from, appended afterwards, unstyled.
                        val spannableString =
                            if (TextUtils.isEmpty(extraInstruction).not()) {
                                SpannableStringBuilder().apply {
                                    val foregroundSpan =
                                        ForegroundColorSpan(
                                            resources.getColor(R.color.picker100)
                                        )
                                    val fromIndex = length
                                    val styleSpan =
                                        StyleSpan(Typeface.BOLD)
                                    val fromIndex1 = length
                                    this.append("${extraInstruction}\n\n")
                                    this.append("(Order ID: $orderId)\n\n")
                                    this.setSpan(
                                        styleSpan,
                                        fromIndex1,
                                        this.length,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                    )
                                    this.setSpan(
                                        foregroundSpan,
                                        fromIndex,
                                        this.length,
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                    )
                                    this.append(
                                        getString(R.string.collect_bill_from)
                                    )
                                }
                            } else {
                                SpannableStringBuilder().apply {
                                    this.append(
                                        getString(R.string.collect_bill_from)
                                    )
                                }
                            }
                        // SpannedString copies the builder, so the view holds an immutable text.
                        binding.messageText.text =
                            SpannedString(spannableString)

                        // The printer name reached here is never empty; the empty case finished
                        // above.
                        binding.printerText.text = "Printer $printerName"
                        binding.printerText.visibility = VISIBLE

                        // org.json drops a key whose value is null, so print_type is absent when
                        // the extra is missing. An empty extraInstruction is still written, since
                        // only null is excluded.
                        val jsonObject = JSONObject().apply {
                            put("order_id", orderId)
                            put("print_type", printType)
                            put("printer_ip", printerIp)
                            if (null != extraInstruction) {
                                put("extra_instruction", extraInstruction)
                            }
                        }
                        PrintAnalytics.trackEvent(
                            "THERMAL_PRINTER_PRINT_SUCCESS",
                            jsonObject.toString()
                        )

                        // The delayed finish runs on the main looper. The callback keeps the
                        // activity read at this point, and finishSuccess skips it if that is null.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            finishSuccess(activity)
                        }, if (printType == PrintType.INSTA_BILLING_COPY.name) billingDelay else defaultDelay)
                    } else {
                        finishSuccess(activity)
                    }
                } else {
                    // Reached for any state that is neither PROGRESS_PRINTING nor FINISH_SUCCESS;
                    // the Skip and Retry buttons sit in this layout.
                    binding.progressLayout.visibility = GONE
                    binding.failureLayout.visibility = VISIBLE

                    // The failure event carries order_id (possibly "") and print_type, but no
                    // printer address.
                    val orderId = activity?.intent?.getStringExtra("invoiceNumber") ?: ""
                    val printType = activity?.intent?.getStringExtra("printType")
                    val jsonObject = JSONObject()
                    jsonObject.put("order_id", orderId)
                    jsonObject.put("print_type", printType)

                    PrintAnalytics.trackEvent(
                        "THERMAL_PRINTER_PRINT_FAILED",
                        jsonObject.toString()
                    )
                }
            }
        })

        // Skip ends the flow as cancelled, while Retry stays on this screen and starts the print
        // again.
        binding.skipButton.setOnClickListener {
            skipPrinting(activity)
        }
        binding.retryButton.setOnClickListener {
            onRetryClicked()
        }
    }

    /**
     * Logs the skip, then sets RESULT_CANCELED before finish so the caller sees the cancellation.
     * It does nothing when no activity is attached. order_id is written only for a non-null
     * invoice number.
     */
    private fun skipPrinting(activity: Activity?) {
        activity?.apply {
            val printType = intent?.getStringExtra("printType")
            val invoiceNumber = intent?.getStringExtra("invoiceNumber")

            val jsonObject = JSONObject()
            jsonObject.put("print_type", printType)
            if (null != invoiceNumber) jsonObject.put("order_id", invoiceNumber)

            PrintAnalytics.trackEvent(
                "THERMAL_PRINTER_SKIP",
                jsonObject.toString()
            )
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Sets RESULT_OK before finishing; a null activity, possible in the delayed callback, makes
     * this a no-op.
     */
    private fun finishSuccess(activity: Activity?) {
        activity?.apply {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * printType defaults to "" so the print_type key is always present in the retry event. In
     * skipPrinting a missing extra drops the key.
     */
    private fun onRetryClicked() {
        val printType = activity?.intent?.getStringExtra("printType") ?: ""
        val invoiceNumber =
            activity?.intent?.getStringExtra("invoiceNumber")

        JSONObject().apply {
            put("print_type", printType)
            if (null != invoiceNumber) this.put("order_id", invoiceNumber)
            PrintAnalytics.trackEvent(
                "THERMAL_PRINTER_RETRY_BTN_CLICK",
                this.toString()
            )
        }
        // Reruns the intent-driven dispatch and startPrint; the state observer registered in
        // onViewCreated keeps serving the new attempt.
        printBill()
    }

    /**
     * Chooses a branch by the "printType" extra name. Each branch reads "timeoutInMilli" (default
     * 30000 ms) and passes it to startPrint as a Long. billMeta2 goes in the fourth argument for
     * GENERIC_PDF and in the fifth for INSTA_BILLING_COPY and both B2C types. Only the INSTA types
     * pass an invoice number in the sixth argument.
     */
    private fun printBill() {
        activity?.apply {
            // An unmatched or missing print type reaches the else branch and throws
            // IllegalArgumentException.
            when (intent.getStringExtra("printType")) {
                PrintType.INSTA_BILLING_COPY.name -> {
                    val invoiceNumber = intent.getStringExtra("invoiceNumber")

                    val billMeta = intent.getStringExtra("billMeta")
                    val billMeta2 = intent.getStringExtra("billMeta2")

                    // The wait message is always shown first. With a non-null billMeta, both spans
                    // start after it and cover only "\n\n" plus billMeta. With a 10-character wait
                    // text and billMeta "T3", they span indices 10 to 14.
                    val extraInstruction = getString(R.string.print_bill_wait)
                    val spannableString =
                        if (null != billMeta) {
                            SpannableStringBuilder().apply {
                                this.append(extraInstruction)
                                val foregroundSpan =
                                    ForegroundColorSpan(
                                        resources.getColor(R.color.picker100)
                                    )
                                val fromIndex = length
                                val styleSpan =
                                    StyleSpan(Typeface.BOLD)
                                val fromIndex1 = length
                                this.append("\n\n$billMeta")
                                this.setSpan(
                                    styleSpan,
                                    fromIndex1,
                                    this.length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                this.setSpan(
                                    foregroundSpan,
                                    fromIndex,
                                    this.length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        } else {
                            SpannableStringBuilder().apply {
                                this.append(extraInstruction)
                            }
                        }
                    binding.messageText.text = SpannedString(spannableString)

                    // The extra is read as an Int, so the timeout is limited to Int range before
                    // widening to Long.
                    val timeoutInMilli = intent.getIntExtra("timeoutInMilli", 30000)
                    val printType = PrintType.INSTA_BILLING_COPY
                    // This branch passes both billMeta2 and the invoice number; the fourth
                    // argument stays null.
                    viewModel.startPrint(
                        requireActivity(),
                        printType,
                        timeoutInMilli.toLong(),
                        null,
                        billMeta2,
                        invoiceNumber
                    )
                }

                // Builds the same message as INSTA_BILLING_COPY, but passes null where that branch
                // passes billMeta2.
                PrintType.INSTA_CUSTOMER_COPY.name -> {
                    val invoiceNumber = intent.getStringExtra("invoiceNumber")

                    val billMeta = intent.getStringExtra("billMeta")
                    val extraInstruction = getString(R.string.print_bill_wait)

                    val spannableString =
                        if (null != billMeta) {
                            SpannableStringBuilder().apply {
                                this.append(extraInstruction)
                                val foregroundSpan =
                                    ForegroundColorSpan(
                                        resources.getColor(R.color.picker100)
                                    )
                                val fromIndex = length
                                val styleSpan =
                                    StyleSpan(Typeface.BOLD)
                                val fromIndex1 = length
                                this.append("\n\n$billMeta")
                                this.setSpan(
                                    styleSpan,
                                    fromIndex1,
                                    this.length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                this.setSpan(
                                    foregroundSpan,
                                    fromIndex,
                                    this.length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        } else {
                            SpannableStringBuilder().apply {
                                this.append(extraInstruction)
                            }
                        }
                    binding.messageText.text = SpannedString(spannableString)

                    val timeoutInMilli = intent.getIntExtra("timeoutInMilli", 30000)
                    val printType = PrintType.INSTA_CUSTOMER_COPY
                    viewModel.startPrint(
                        requireActivity(),
                        printType,
                        timeoutInMilli.toLong(),
                        null,
                        null,
                        invoiceNumber
                    )
                }

                // No message is set here. With an empty or missing billMeta2, startPrint is not
                // called and the screen keeps its initial layouts until Skip or Retry.
                PrintType.B2CBILL_V2.name -> {
                    val billMeta = intent.getStringExtra("billMeta2")
                    val timeoutInMilli = intent.getIntExtra("timeoutInMilli", 30000)
                    if (!TextUtils.isEmpty(billMeta)) {
                        viewModel.startPrint(
                            requireActivity(),
                            PrintType.B2CBILL_V2,
                            timeoutInMilli.toLong(),
                            null,
                            billMeta,
                            null
                        )
                    }
                }

                // Same flow as B2CBILL_V2 apart from the print type passed on.
                PrintType.B2CBILL.name -> {
                    val billMeta = intent.getStringExtra("billMeta2")
                    val timeoutInMilli = intent.getIntExtra("timeoutInMilli", 30000)
                    if (!TextUtils.isEmpty(billMeta)) {
                        viewModel.startPrint(
                            requireActivity(),
                            PrintType.B2CBILL,
                            timeoutInMilli.toLong(),
                            null,
                            billMeta,
                            null
                        )
                    }
                }

                // The one branch that passes billMeta2 as the fourth argument instead of the
                // fifth. On success the observer finishes at once, with no delay.
                PrintType.GENERIC_PDF.name -> {
                    val billMeta = intent.getStringExtra("billMeta2")
                    val timeoutInMilli = intent.getIntExtra("timeoutInMilli", 30000)
                    if (!TextUtils.isEmpty(billMeta)) {
                        viewModel.startPrint(
                            requireActivity(),
                            PrintType.GENERIC_PDF,
                            timeoutInMilli.toLong(),
                            billMeta,
                            null,
                            null
                        )
                    }
                }

                else -> throw IllegalArgumentException("Unknown Print Type ${intent.getStringExtra("printType")}.name")
            }
        }
    }

}
