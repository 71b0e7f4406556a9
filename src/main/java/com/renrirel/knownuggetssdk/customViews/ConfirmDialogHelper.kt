/*
 * Builds and shows a two-button confirmation dialog from a custom layout, fills in its title and
 * description, and sends each button tap to a listener. showConfirmDialog inflates the view,
 * creates the AlertDialog, makes its window background transparent, removes its title, wires both
 * buttons and then shows it. The private click handlers call the listener first and then dismiss
 * the dialog.
 */
package com.renrirel.knownuggetssdk.customViews

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import com.renrirel.knownuggetssdk.R

object ConfirmDialogHelper {

    fun showConfirmDialog(context: Context?, title: String, description: String?, materialDialogInterface: ConfirmDialogListener ) {

        val builder = AlertDialog.Builder(context)
        val alertView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_layout, null)
        val descriptionTextView = alertView.findViewById<TextView>(R.id.tv_description)
        val titleTextView = alertView.findViewById<TextView>(R.id.tv_title)
        descriptionTextView.text = description
        titleTextView.text = title

        val negativeButton = alertView.findViewById<TextView>(R.id.btn_negative)
        val positiveButton = alertView.findViewById<TextView>(R.id.btn_positive)

        builder.setView(alertView)
        val dialog = builder.create()

        // If there is no window to style, it returns without showing anything and without ever
        // calling the listener.
        if (dialog == null || dialog.window == null) return

        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // requestFeature must run before the dialog installs its content, which happens during
        // show(), so this call has to stay above dialog.show().
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        negativeButton.setOnClickListener {
            onNegativeClick(materialDialogInterface, dialog, it)
        }
        positiveButton.setOnClickListener {
            onPositiveClick(materialDialogInterface, dialog, it)
        }
        dialog.show()

    }

    /**
     * The listener runs while the dialog is still on screen; the dismissal comes after it returns.
     */
    private fun onPositiveClick(listener: ConfirmDialogListener, dialog: AlertDialog, it: View?) {
        listener.onPositive()
        dialog.dismiss()
    }

    private fun onNegativeClick(listener: ConfirmDialogListener, dialog: AlertDialog, it: View?) {
        listener.onNegative()
        dialog.dismiss()
    }

    interface ConfirmDialogListener {
        fun onPositive()
        fun onNegative()
    }
}
