package com.renrirel.knownuggetssdk.lms.activities

import android.os.Bundle
import base.BaseActivity
import com.renrirel.knownuggetssdk.R

/** Hosts LMSCourseJourneyListView: the courses of the journey that LMSCourseListView launched. */
class LMSJourneyListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lms_journey_list)
        setupBaseActivity()
    }
}
