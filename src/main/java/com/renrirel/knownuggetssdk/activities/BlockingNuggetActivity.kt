/*
 * Shows a blocking content screen. On back press it finishes only when the launching intent
 * carries the allowBack extra set to true; otherwise it shows a dialog asking the user to complete
 * mandatory content. The dialog's callbacks here are empty, so neither button finishes the
 * activity from this class.
 */
package com.renrirel.knownuggetssdk.activities

import android.os.Bundle
import com.renrirel.knownuggetssdk.LayoutIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import base.BaseActivity

class BlockingNuggetActivity : BaseActivity() {

    companion object {
        private const val ALLOW_BACK_EXTRA = "allowBack"

        /**
         * Exposes the private key so callers can set the extra when starting this activity.
         */
        fun getExtraKey(): String {
            return ALLOW_BACK_EXTRA
        }
    }

    /**
     * super.onBackPressed is never called, so the default back handling does not run in either
     * branch.
     */
    override fun onBackPressed() {
        // Check if the "allowBack" extra is provided with "true"
        if (intent.hasExtra(ALLOW_BACK_EXTRA) && intent.getBooleanExtra(ALLOW_BACK_EXTRA, false)) {
            // Allow back press
            finish()
        } else {
            AlertDialogHelper.showTitleMessageDialog(
                this,
                "You have unfinished content",
                "Please complete all the mandatory contents before you exit.",
                false,
                true,
                BackPressDialogCallback()
            )
        }
    }

    class BackPressDialogCallback : AlertDialogHelper.OkCancelListener {
        override fun onOkClicked() {
        }

        override fun onCancelClicked() {
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.blockingNuggetLayout)

        setScreenTitle(getString(StringIds.blockingNuggetTitle))
    }

}
