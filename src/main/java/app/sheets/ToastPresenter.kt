/*
 * Shows a long toast with a custom layout pinned to the top of the screen, whose text, icon and
 * background reflect success or failure. showStatusToast and showNoticeToast differ only in which
 * pair of strings they read. Both pick the same icons and backgrounds and pass them to showToast.
 */
package app.sheets

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.ResourceIds3

class ToastPresenter(private val activity: Activity) {

  /**
   * Inflates a fresh layout per call, so toasts share no views.
   */
  private fun showToast(message: String, iconRes: Int, backgroundRes: Int) {
    val layoutInflater: LayoutInflater = activity.layoutInflater
    val layout: View = layoutInflater.inflate(ResourceIds2.statusToast, null)
    val icon: ImageView = layout.findViewById(ResourceIds.toastIcon)
    val background: LinearLayout = layout.findViewById(ResourceIds.toastBackground)
    icon.setImageResource(iconRes)
    val text: TextView = layout.findViewById(ResourceIds.toastMessage)
    text.text = message
    background.setBackgroundResource(backgroundRes)
    val toast = Toast(activity)
    // TOP with FILL_HORIZONTAL stretches the toast across the full width at the top edge, and zero
    // offsets leave no gap.
    toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0)
    toast.duration = Toast.LENGTH_LONG
    toast.view = layout
    toast.show()
  }

  /**
   * true reads the status success string with the success icon and background; false uses the
   * failure set.
   */
  fun showStatusToast(success: Boolean) {
    val message: String
    val iconRes: Int
    val backgroundRes: Int
    if (success) {
      message = activity.getString(ResourceIds3.statusSuccessMessage)
      iconRes = DrawableIds.successIcon
      backgroundRes = DrawableIds.successBackground
    } else {
      message = activity.getString(ResourceIds3.statusFailureMessage)
      iconRes = DrawableIds.failureIcon
      backgroundRes = DrawableIds.failureBackground
    }
    showToast(message, iconRes, backgroundRes)
  }

  fun showNoticeToast(success: Boolean) {
    val message: String
    val iconRes: Int
    val backgroundRes: Int
    if (success) {
      message = activity.getString(ResourceIds3.noticeSuccessMessage)
      iconRes = DrawableIds.successIcon
      backgroundRes = DrawableIds.successBackground
    } else {
      message = activity.getString(ResourceIds3.noticeFailureMessage)
      iconRes = DrawableIds.failureIcon
      backgroundRes = DrawableIds.failureBackground
    }
    showToast(message, iconRes, backgroundRes)
  }
}
