/*
 * Hosts the course modules list screen and shows a short toast when there is neither Wi-Fi nor a
 * mobile connection. onCreate sets the layout, keeps a reference to the list view and sets up the
 * action bar. Results from child screens can flag a language reset on the list view, or close this
 * screen with RESULT_OK. When the screen is destroyed, the list view is told its host is
 * finishing. How back and the up arrow behave depends on flags read from KnowNuggetsSDK.
 */
package com.renrirel.knownuggetssdk.lms.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import base.BaseActivity
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.lms.views.CourseModules.LMSCourseModulesListView
import com.renrirel.knownuggetssdk.onboarding.OnBoardingTransitionActivity
import com.renrirel.knownuggetssdk.utils.NetworkUtils

class LMSCourseModulesActivity : BaseActivity() {
    private var modulesView: LMSCourseModulesListView? = null

    override fun setupActionBar() {
        super.setupActionBar()
        supportActionBar?.let {
            it.setHomeAsUpIndicator(R.drawable.action_bar_indicator)
        }
        // The up arrow is turned off only when both flags are true; otherwise the setup from super
        // stays as it is.
        if (KnowNuggetsSDK.frescoDefault && KnowNuggetsSDK.courseFlagDefault) {
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(false)
            }
        }
    }

    override fun onBackPressed() {
        OnBoardingTransitionActivity.setTransitionActive(false)
        // When relatedNuggetsDefault is true, back presses are swallowed: the transition flag is
        // still cleared, but the screen stays open.
        if (!KnowNuggetsSDK.relatedNuggetsDefault)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data?.getBooleanExtra("fromLangReset", false) == true) {
            modulesView?.setFromLanguageReset(true)
        }
        // RESULT_OK for request 101 or 102 is passed on to this screen's own caller. For example,
        // a child that finishes OK for request 101 closes both screens.
        if (resultCode == Activity.RESULT_OK && (requestCode == 101 || requestCode == 102)) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lms_course_modules2)
        modulesView = findViewById<LMSCourseModulesListView>(R.id.lms_course_modules_list_view)
        setupActionBar()
        if (!NetworkUtils.isOnWifiOrMobile(this)) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs after super.onDestroy, so the list view is notified only once the activity's
        // own teardown is done.
        modulesView?.onHostFinish()
    }
}
