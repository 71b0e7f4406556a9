/*
 * Binds a list of certificates into RecyclerView rows. The adapter reads the public certificates
 * list by position. Each view holder fills one row from a CertificateData and forwards taps on its
 * bottom layout to the listener it was given when it was created. The adapter calls no notify
 * method itself, so code that changes the list must call one.
 */
package com.renrirel.knownuggetssdk.lms.views.certificates

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ProfileHeaderBinding
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import java.util.Date

class CertificateAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val certificates = ArrayList<CertificateData>()

    var listener: OnCertificateClickListener? = null

    interface OnCertificateClickListener {
        fun onItemClick(certificateData: CertificateData)
    }


    override fun getItemCount(): Int = certificates.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CertificateViewHolder {
        val binding = ProfileHeaderBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // The listener is copied into each holder here, so it must be set before rows are created.
        // Changing it later does not reach holders that already exist.
        return CertificateViewHolder(binding, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindCertificate(holder as CertificateViewHolder, position)
    }

    private fun bindCertificate(holder: CertificateViewHolder, position: Int) {
        holder.bind(certificates[position])
    }

    class CertificateViewHolder(
        private val binding: ProfileHeaderBinding,
        private val listener: OnCertificateClickListener?
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(data: CertificateData) {
            binding.countView.text = data.title

            // isJourney picks the subtitle text, and every other certificate is labelled as a
            // course.
            if (data.isJourney) {
                binding.subtitleView.text = "Learning Journey"
            } else {
                binding.subtitleView.text = "Course"
            }

            ImageLoaderUtils.loadResolvedImage(
                binding.avatarView,
                data.thumbnail
            )

            binding.bottomLayout.setOnClickListener {
                notifyClick(data)
            }

            // completedAt is read as epoch milliseconds for Date. When it is null, the text
            // becomes null, which clears any date left over from a recycled row.
            binding.titleView.text = data.completedAt?.toLong()?.let {
                DateTimeUtils.formatDayMonthYearDate(
                    Date(it)
                )
            }
        }

        private fun notifyClick(data: CertificateData) {
            listener?.onItemClick(data)
        }
    }
}
