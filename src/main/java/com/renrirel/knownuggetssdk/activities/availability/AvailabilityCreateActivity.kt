/*
 * Shows the availability preference form in one view and hands every back press to that view.
 */
package com.renrirel.knownuggetssdk.activities.availability

import android.os.Bundle
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.views.availability.AvailabilityCreatePreferenceView
import base.BaseActivity

class AvailabilityCreateActivity : BaseActivity() {
    private var preferenceView: AvailabilityCreatePreferenceView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.availability_create_activity)
        preferenceView = findViewById(R.id.apcp_view)
    }

    /**
     * super is never called, so the screen closes only if the view finishes it; with no view, back
     * does nothing.
     */
    override fun onBackPressed() {
        preferenceView?.onBackPressed()
        }
}
