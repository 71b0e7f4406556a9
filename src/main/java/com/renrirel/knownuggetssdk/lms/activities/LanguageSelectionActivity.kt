package com.renrirel.knownuggetssdk.lms.activities

import android.os.Bundle
import base.BaseActivity
import com.renrirel.knownuggetssdk.R

/** Hosts LanguageSelectionView, which reads the course to open from this activity's intent. */
class LanguageSelectionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selection)
        setupBaseActivity()
    }
}
