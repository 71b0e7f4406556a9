/*
 * Runs the camera screen for an attendance check-in or check-out and returns the result to the
 * screen that started it. AttendanceCameraView takes the photo and reports back through its
 * listener. This activity sets the view up, stops and restarts it as the activity leaves and
 * returns to view, and turns each callback into a result. A confirmed image goes through
 * ShiftDetailActivity.pendingImage rather than the result intent, so the receiver must read it
 * from there.
 */
package com.renrirel.knownuggetssdk.activities.attendance

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.activities.shiftDetail.ShiftDetailActivity
import com.renrirel.knownuggetssdk.views.attendance.AttendanceCameraView
import base.BaseActivity

class AttendanceCameraActivity : BaseActivity(), AttendanceCameraView.AttendanceCameraViewListener {
    private var cameraView: AttendanceCameraView? = null
    private var isCheckIn = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindow(this.window)
        setContentView(R.layout.attendance_camera_layout)
        findViews()
        intent?.let {
            // This flag only chooses which back-press warning is shown, and it defaults to the
            // check-out text.
            isCheckIn = it.getBooleanExtra("is_check_in", false)
            val shouldShowFlip = it.getBooleanExtra("showFlip", false)
            cameraView!!.setFlipButton(shouldShowFlip)
        }
        cameraView!!.setCameraOrientation(this.windowManager.defaultDisplay.rotation)
    }

    fun findViews() {
        cameraView = findViewById<View>(R.id.cameraView) as AttendanceCameraView
    }

    override fun onStop() {
        super.onStop()
        cameraView!!.stopCamera()
    }

    /**
     * onRestart only follows onStop, so this restarts the camera stopped there and applies the
     * rotation again, since the rotation may have changed in between.
     */
    override fun onRestart() {
        super.onRestart()
        cameraView?.let {
            it.startCamera()
            it.setCameraOrientation(this.windowManager.defaultDisplay.rotation)
        }
    }

    override fun onBackPressed() {
        if (isCheckIn) {
            showMessage(getString(R.string.check_in_back_warning_message))
        } else {
            showMessage(getString(R.string.check_out_back_warning_message))
        }
        super.onBackPressed()
    }

    override fun onOkayButtonSelected(image: ByteArray) {
        val resultIntent = Intent()
        ShiftDetailActivity.pendingImage = image
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * A failure still reports RESULT_OK, so the caller must check the imageFailed extra rather
     * than the result code.
     */
    override fun onImageTakenFailed() {
        val resultIntent = Intent()
        resultIntent.putExtra("imageFailed", true)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onCameraFindError(message: String?) {
        showMessage(message)
    }
}
