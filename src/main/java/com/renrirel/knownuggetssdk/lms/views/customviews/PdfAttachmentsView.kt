package com.renrirel.knownuggetssdk.lms.views.customviews

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import app.adapter.PdfBottomSheetAdapter
import app.databinding.PdfAttachmentsBinding
import carddata.CardDataAccessor
import com.google.android.exoplayer2.Player
import com.renrirel.knownuggetssdk.activities.PdfRenderActivity

class PdfAttachmentsView(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), Player.d_2 {
    private lateinit var pdfAdapter: PdfBottomSheetAdapter
    private lateinit var binding: PdfAttachmentsBinding
    private var pdfList: List<Any>? = null
    private var pdfAttachmentListener:PdfAttachmentListener? = null

    init {
        initView(context, null)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        binding = PdfAttachmentsBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * A new adapter is built on every call. expanded is captured here and passed to each PDF that
     * gets opened.
     */
    fun showPdfs(pdfList: List<Any>, expanded: Boolean) {
        this.pdfList = pdfList
        pdfAdapter = PdfBottomSheetAdapter()
        pdfAdapter.setItems(pdfList)
        binding.recyclerView.adapter = pdfAdapter
        pdfAdapter.setOnPdfClickListener(object : PdfBottomSheetAdapter.OnPdfClickListener {
            override fun onPdfClick(map: HashMap<String, String>?) {
                // Entries without a "url" key are ignored: neither the listener nor the activity
                // is triggered for them.
                if (map.isNullOrEmpty().not() && map!!.containsKey("url")) {
                    val url: String = CardDataAccessor.getString(map, "url")
                    // The listener is notified before the activity starts. Starting the activity
                    // from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which is not set
                    // here.
                    pdfAttachmentListener?.onPdfLaunched(url)

                    val intent = Intent(context, PdfRenderActivity::class.java).apply {
                        putExtra("url", url)
                        putExtra(PdfRenderActivity.EXTRA_FLAG, expanded)
                    }
                    context.startActivity(intent)
                }
            }
        })
    }

    fun getPdfAttachmentListener(): PdfAttachmentListener? {
        return pdfAttachmentListener
    }

    fun setPdfAttachmentListener(pdfAttachmentListener: PdfAttachmentListener?) {
        this.pdfAttachmentListener = pdfAttachmentListener
    }

    interface PdfAttachmentListener{
        fun onPdfLaunched(url :String)
    }
}
