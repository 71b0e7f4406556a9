/*
 * Receives MediaPicker's image results for a MediaPickEmptyActivity. For each picked uri it
 * decodes a Bitmap, asks for persistable read access and posts the uris and bitmaps as a
 * MediaPickerEvent on the default EventBus. Every callback ends by finishing the activity, so the
 * event is posted before the screen closes, and a cancel only closes it.
 */
package com.renrirel.knownuggetssdk.mediaPicker

import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.graphics.Bitmap
import android.net.Uri
import org.greenrobot.eventbus.EventBus
import com.renrirel.knownuggetssdk.bus.events.MediaPickerEvent
import com.renrirel.knownuggetssdk.utils.BitmapUtils
import com.newrelic.agent.android.instrumentation.LogInstrumentation

class PickResultHandler(private val activity: MediaPickEmptyActivity) :
    MediaPicker.ResultCallback {

    override fun launchImageAnnotation(uri: Uri) {
        val images: ArrayList<Bitmap> = ArrayList()
        val uris: ArrayList<Uri> = ArrayList()
        // If decoding throws, both lists stay empty but the event is still posted. A failed
        // permission request is only logged, because the image and uri were added before it.
        try {
            val bitmap = BitmapUtils.decodeBitmapFromUri(activity.baseContext, uri)
            images.add(bitmap)
            uris.add(uri)
            try {
                activity.contentResolver.takePersistableUriPermission(uri, FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The third argument is passed as true only on this single-image path.
        EventBus.getDefault().post(MediaPickerEvent(uris, images, true))
        activity.finish()
    }

    override fun noImageSelected() {
        activity.finish()
    }

    override fun uploadImageUris(uris: ArrayList<Uri>) {
        val images: ArrayList<Bitmap> = ArrayList()
        val pathUri: ArrayList<Uri> = ArrayList()

        // A null bitmap keeps its uri, while a thrown error drops both, so the two lists can
        // differ. For example, with three uris where the second decodes to null and the third
        // throws, pathUri holds two and images holds one.
        for (uri in uris) {
            try {
                val bitmap = BitmapUtils.decodeBitmapFromUri(activity.baseContext, uri)
                if (bitmap != null) {
                    images.add(bitmap)
                }
                pathUri.add(uri)
                LogInstrumentation.d(  "URRIIII", "PICKER: $uri")
                try {
                    activity.contentResolver.takePersistableUriPermission(uri, FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
            }
        }
        EventBus.getDefault().post(MediaPickerEvent(pathUri, images))
        activity.finish()
    }
}
