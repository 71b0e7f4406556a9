/*
 * Hosts a CertificateView through data binding. onCreate sets the layout, passes the
 * "certificateData" extra, installs a close listener that finishes the activity, and only then
 * calls display.
 */
package com.renrirel.knownuggetssdk.lms.views.certificates

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import app.databinding.CertificateBinding
import com.renrirel.knownuggetssdk.R

/**
 * Shows the certificate that CertificateListView hands over as the "certificateData" extra; closing
 * the certificate view closes the screen.
 */
class CertificateViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding: CertificateBinding = DataBindingUtil.setContentView(this, R.layout.activity_certificate_view)
        // A missing extra gives null, and an extra of another type makes the cast throw.
        binding.certificateView.certificateData = intent.getSerializableExtra("certificateData") as CertificateData?
        binding.certificateView.certificateListener = object : CertificateView.CertificateListener {
            override fun onClose() {
                finish()
            }
        }
        binding.certificateView.display()
    }
}
