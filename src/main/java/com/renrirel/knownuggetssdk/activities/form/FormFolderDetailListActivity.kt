package com.renrirel.knownuggetssdk.activities.form

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import base.BaseActivity
import app.theme.ColorUtils
import com.renrirel.knownuggetssdk.views.forms.folderDetail.FormFolderDetailListView

class FormFolderDetailListActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var titleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_folder_detail_list)
        initViews()
        setupToolbar()
        loadFolderDetails()
    }

    private fun setupToolbar() {
        // Set up back button behavior
        toolbar?.let { toolbar ->

            setSupportActionBar(toolbar)
            if (supportActionBar != null) {
                // A true argument here is what makes the toolbar show the home button that
                // onOptionsItemSelected maps to back.
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    fun initViews() {
        val intent = intent
        val pageTitle = intent?.getStringExtra("pageTitle")

        toolbar = findViewById(R.id.folder_title_toolbar)
        titleView = findViewById(R.id.title_main)
        titleView?.text = pageTitle
        ColorUtils.setTextColorForTheme(this, titleView)
    }

    /**
     * Shows the folder's forms: the list view reads the folder that NewFormListView handed over in
     * FormFolderDataHolder when it is created, so it is added only once this screen is set up.
     */
    private fun loadFolderDetails() {
        findViewById<FrameLayout>(R.id.folder_detail_container).addView(FormFolderDetailListView(this))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow behaves exactly like the system back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            // The archived-folder alert appears only on a cancelled result carrying "isArchived"
            // set to true; a null intent shows nothing.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (it.getBooleanExtra("isArchived", false)) {
                    AlertDialogHelper.showTitleMessageDialog(
                        this,
                        R.string.folder_deleted_alert,
                        R.string.folder_off,
                        false,
                        true,
                        null
                    )
                }
            }
        }

    }
}
