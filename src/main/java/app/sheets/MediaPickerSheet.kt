/*
 * Offers six media choices in a bottom sheet: photo, gallery, record video, upload video, document
 * and record audio. show inflates the layout, wires each button to a handler and shows the dialog.
 * Each handler calls the matching MediaPickerCallback method and then dismisses the sheet. The
 * callback is captured by the listeners rather than stored, so every show call binds its own.
 */
package app.sheets

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.ResourceIds3

class MediaPickerSheet(private val context: Context) {

  interface MediaPickerCallback {
    fun onPhotoClicked()
    fun onGalleryClicked()
    fun onRecordVideoClicked()
    fun onUploadVideoClicked()
    fun onDocumentClicked()
    fun onRecordAudioClicked()
  }

  /**
   * Replaced on each show; the click handlers dismiss whichever dialog this field holds at click
   * time.
   */
  private var dialog: BottomSheetDialog? = null

  fun show(
    showUploadVideo: Boolean,
    buttonCallBack: MediaPickerCallback
  ) {
    // Uses the default bottom sheet theme. The Activity cast below throws unless the context is an
    // Activity.
    dialog = BottomSheetDialog(context)
    val layoutInflater: LayoutInflater = (context as Activity).layoutInflater
    val view: View = layoutInflater.inflate(ResourceIds2.mediaPickerSheet, null)
    val buttonPhoto: TextView = view.findViewById(ResourceIds.photoButton)
    val buttonGallery: TextView = view.findViewById(ResourceIds.galleryButton)
    val buttonRecordVideo: TextView = view.findViewById(ResourceIds.recordVideoButton)
    val buttonUploadVideo: TextView = view.findViewById(ResourceIds.uploadVideoButton)
    val layoutUploadVideo: ConstraintLayout = view.findViewById(ResourceIds.uploadVideoLayout)
    val buttonDocument: TextView = view.findViewById(ResourceIds.documentButton)
    val buttonAudio: TextView = view.findViewById(ResourceIds.recordAudioButton)
    val tvHint: TextView = view.findViewById(ResourceIds.hintText)

    // The flag hides or shows the whole upload row, not just its button, and picks the hint string
    // to match; for example, false hides the row and uses the plain hint.
    if (showUploadVideo) {
      layoutUploadVideo.visibility = View.VISIBLE
      tvHint.setText(ResourceIds3.mediaPickerHintWithVideo)
    } else {
      layoutUploadVideo.visibility = View.GONE
      tvHint.setText(ResourceIds3.mediaPickerHint)
    }

    buttonPhoto.setOnClickListener { onPhotoButtonClick(buttonCallBack, it) }
    buttonGallery.setOnClickListener { onGalleryButtonClick(buttonCallBack, it) }
    buttonRecordVideo.setOnClickListener { onRecordVideoButtonClick(buttonCallBack, it) }
    buttonUploadVideo.setOnClickListener { onUploadVideoButtonClick(buttonCallBack, it) }
    buttonDocument.setOnClickListener { onDocumentButtonClick(buttonCallBack, it) }
    buttonAudio.setOnClickListener { onRecordAudioButtonClick(buttonCallBack, it) }

    // Dismissal animates the sheet sliding down instead of making it vanish.
    dialog?.dismissWithAnimation = true
    dialog?.setContentView(view)
    dialog?.show()
  }

  /**
   * Each handler runs the callback before dismissing, so the callback fires while the sheet is
   * still on screen.
   */
  private fun onPhotoButtonClick(callback: MediaPickerCallback?, view: View) {
    callback?.onPhotoClicked()
    dialog?.dismiss()
  }

  private fun onRecordAudioButtonClick(callback: MediaPickerCallback?, view: View) {
    callback?.onRecordAudioClicked()
    dialog?.dismiss()
  }

  private fun onGalleryButtonClick(callback: MediaPickerCallback?, view: View) {
    callback?.onGalleryClicked()
    dialog?.dismiss()
  }

  private fun onRecordVideoButtonClick(callback: MediaPickerCallback?, view: View) {
    callback?.onRecordVideoClicked()
    dialog?.dismiss()
  }

  private fun onUploadVideoButtonClick(callback: MediaPickerCallback?, view: View) {
    callback?.onUploadVideoClicked()
    dialog?.dismiss()
  }

  private fun onDocumentButtonClick(callback: MediaPickerCallback?, view: View) {
    callback?.onDocumentClicked()
    dialog?.dismiss()
  }
}
