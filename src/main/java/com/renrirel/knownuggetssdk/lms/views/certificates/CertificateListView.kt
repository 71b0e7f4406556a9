/*
 * Shows certificates in a RecyclerView. On construction it inflates its layout and asks
 * CertificateRepository for the list. When the result arrives, it fills a CertificateAdapter, or
 * shows the empty text if the result is null. Tapping a row opens CertificateViewActivity with
 * that CertificateData as the "certificateData" extra.
 */
package com.renrirel.knownuggetssdk.lms.views.certificates

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import app.databinding.EmptyRecyclerBinding

class CertificateListView : ConstraintLayout {
    /**
     * Set in init before getData runs, so the repository callback can always reach the views.
     */
    lateinit var binding: EmptyRecyclerBinding

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    fun getData() {
        CertificateRepository.fetchCertificates(
            this.context,
            object : CertificateRepository.CertificatesCallback {
                // A null result shows the empty text. A non-null but empty list still goes to
                // setupAdapter, which leaves the list blank and the empty text unchanged.
                override fun onResult(nuggetIDStringHashMap: List<CertificateData>?) {
                    if (nuggetIDStringHashMap != null) {
                        setupAdapter(nuggetIDStringHashMap)
                    } else {
                        binding.emptyText.visibility = VISIBLE
                    }
                }
            })
    }

    fun init(context: Context, attrs: AttributeSet?) {
        // Passing true attaches the inflated layout directly to this view.
        binding = EmptyRecyclerBinding.inflate(LayoutInflater.from(context), this, true)

        getData()
    }

    fun setupAdapter(certificateDataList: List<CertificateData>) {
        // Each call builds a fresh adapter, so the list replaces any rows shown before.
        val adapter = CertificateAdapter()
        adapter.certificates.addAll(certificateDataList)
        binding.recyclerView.adapter = adapter

        adapter.listener =
            object : CertificateAdapter.OnCertificateClickListener {
                override fun onItemClick(certificateData: CertificateData) {
                    val intent = Intent(
                        this@CertificateListView.context,
                        CertificateViewActivity::class.java
                    )
                    // CertificateData is Serializable, so the extra is stored with putExtra's
                    // Serializable overload.
                    intent.putExtra("certificateData", certificateData)
                    this@CertificateListView.context.startActivity(intent)
                }
            }
    }
}
