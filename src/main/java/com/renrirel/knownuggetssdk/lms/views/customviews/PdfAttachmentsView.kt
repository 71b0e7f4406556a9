/*
 * Lists PDF attachments in a RecyclerView and opens one in PdfRenderActivity when it is tapped.
 * showPdfs builds a fresh adapter each call and wires the click handler. A tapped item must be a
 * map containing "url": the listener gets the URL first, then the viewer starts with that URL and
 * a download-disable flag taken from expanded. Items without a "url" key do nothing.
 */
package com.renrirel.knownuggetssdk.lms.views.customviews

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import attachments.PdfAttachmentAdapter
import app.databinding.PdfAttachmentsBinding
import carddata.CardDataAccessor
import com.google.android.exoplayer2.Player
import com.renrirel.knownuggetssdk.activities.PdfRenderActivity

class PdfAttachmentsView(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), Player.EventListener {
    private lateinit var pdfAdapter: PdfAttachmentAdapter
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
     * The expanded value is passed on as the viewer's disable-download extra. For example,
     * showPdfs(list, true) opens PDFs with download disabled.
     */
    fun showPdfs(pdfList: List<Any>, expanded: Boolean) {
        this.pdfList = pdfList
        pdfAdapter = PdfAttachmentAdapter()
        pdfAdapter.setItems(pdfList)
        binding.recyclerView.adapter = pdfAdapter
        pdfAdapter.setOnItemClickListener(object : PdfAttachmentAdapter.OnItemClickListener {
            override fun onItemClick(map: HashMap<*, *>?) {
                // Null, empty or url-less maps are ignored, so neither the listener nor the viewer
                // is reached.
                if (map.isNullOrEmpty().not() && map!!.containsKey("url")) {
                    val url: String = CardDataAccessor.getString(map, "url")!!
                    // Called before the activity starts, and skipped when no listener is set.
                    pdfAttachmentListener?.onPdfLaunched(url)

                    val intent = Intent(context, PdfRenderActivity::class.java).apply {
                        putExtra("url", url)
                        // The extra is captured at the time showPdfs is called, not read when the
                        // item is clicked.
                        putExtra(PdfRenderActivity.disableDownloadKey, expanded)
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
