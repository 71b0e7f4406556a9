/*
 * Shows one certificate image in a card and lets the user close it or save it. display chooses by
 * certificateData. A stored url is loaded directly. Otherwise a templateURL is loaded after a
 * record without a url is saved, and the rendered bitmap is kept and handed to
 * CertificateRepository for upload. With neither, the listener is told to close. certificateData
 * and certificateListener must be set before display is called.
 */
package com.renrirel.knownuggetssdk.lms.views.certificates

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import app.databinding.ImageProgressBinding
import app.sheets.ToastPresenter
import com.renrirel.knownuggetssdk.lms.views.coursecards.CourseCardBaseView
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils
import com.renrirel.knownuggetssdk.utils.MediaSaver
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import java.io.File
import java.io.FileOutputStream

class CertificateView : CourseCardBaseView {

    private lateinit var binding: ImageProgressBinding

    var certificateData: CertificateData? = null
    var certificateListener: CertificateListener? = null

    /**
     * Inside this class it is set only in loadTemplate. saveBitmapToDownloads writes nothing while
     * it is null.
     */
    var bitmap: Bitmap? = null

    constructor(context: Context) : super(context) {
        initBinding(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initBinding(context, attrs)
    }

    private fun initBinding(context: Context, attrs: AttributeSet?) {
        binding = ImageProgressBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )
    }

    fun display() {
        val data = certificateData

        if (!data?.url.isNullOrEmpty()) {
            // When offline, the status toast is shown with false, yet the image load still runs
            // here, unlike loadTemplate, which stops.
            if (!NetworkUtils.isOnWifiOrMobile(context)) {
                handleDownloadRequest(false)
            }

            ImageLoaderUtils.loadWithDelayedBitmap(
                binding.avatar,
                data?.url,
                { hideProgress() },
                context
            )

        } else if (!data?.templateURL.isNullOrEmpty()) {
            // Saving with isUploaded false clears url and keeps templateURL, so the record exists
            // before the upload started in loadTemplate fills in the url.
            certificateData?.let {
                CertificateRepository.saveCertificate(context, it, "", false)
            }
            loadTemplate()
        } else {
            certificateListener?.onClose()
        }
        bindClickListeners()
    }

    private fun loadTemplate() {
        if (!NetworkUtils.isOnWifiOrMobile(context)) {
            handleDownloadRequest(false)
            certificateListener?.onClose()
            return
        }
        ImageLoaderUtils.loadWithDelayedBitmap(
            binding.avatar,
            certificateData?.templateURL,
            { bitmap ->
                binding.progress.visibility = View.GONE
                // The bitmap is kept for saveBitmapToDownloads. The callback's bitmap is assumed
                // non-null and is uploaded as the finished certificate.
                this@CertificateView.bitmap = bitmap

                certificateData?.let {
                    CertificateRepository.saveBitmap(context, it, bitmap!!)
                }
            },
            context
        )
    }


    private fun handleDownloadRequest(isDownload: Boolean) {
        // The view's context must be an Activity, or this cast throws.
        val activity = context as Activity

        ToastPresenter(activity).showStatusToast(
            isDownload
        )
    }

    private fun bindClickListeners() {
        binding.icon.setOnClickListener {
            certificateListener?.onClose()
        }

        // The subtitle acts as the download button and needs a connection even for the local
        // bitmap path.
        binding.subtitle.setOnClickListener {
            if (NetworkUtils.isOnWifiOrMobile(context)) {
                shareCertificate()
            } else {
                handleDownloadRequest(false)
            }
        }
    }

    private fun hideProgress() {
        binding.progress.visibility = View.GONE
    }

    private fun shareCertificate() {
        // A stored url is downloaded by MediaSaver. Without one, the template-rendered bitmap is
        // written to local storage.
        if (!certificateData?.url.isNullOrEmpty()) {
            MediaSaver.downloadImage(context, certificateData?.url)
            handleDownloadRequest(true)
        } else {
            saveBitmapToDownloads()
        }
    }

    private fun saveBitmapToDownloads() {
        bitmap?.let {
            // The file name is "image" plus the current epoch millis plus ".jpg". It goes in a
            // KNOW folder under the public Downloads directory, which is created if missing, and
            // is written at JPEG quality 100.
            val relativeLocation = "image" +
                    System.currentTimeMillis() + ".jpg"

            val documentsDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "KNOW"
            )

            if (!documentsDir.exists()) {
                documentsDir.mkdirs()
            }

            val file = File(documentsDir, relativeLocation)

            val out = FileOutputStream(file)

            it.compress(Bitmap.CompressFormat.JPEG, 100, out)

            out.flush()
            out.close()
        }

        handleDownloadRequest(true)
    }

    interface CertificateListener {
        fun onClose()
    }


}
