/*
 * Builds activity-result launchers for picking one image, several images or a video, and turns
 * each result into calls on a ResultCallback or a VideoResultCallback. The create functions only
 * register the launchers. The handlers run when a pick finishes: images are routed by how many
 * came back, and videos by whether a file path could be found. The static helpers read the uri and
 * path lists from a result Intent's extras.
 */
package com.renrirel.knownuggetssdk.mediaPicker

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import files.UriFileUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

object MediaPicker {

    interface ResultCallback {
        fun launchImageAnnotation(uri: Uri)
        fun noImageSelected()
        fun uploadImageUris(uris: ArrayList<Uri>)
    }

    interface VideoResultCallback {
        fun uploadVideo(uri: Uri, path: String)
    }

    /** The uris a picker screen hands back in its "extra_result_selection" extra (empty without one). */
    @JvmStatic
    fun getSelectedUris(data: Intent): List<Uri> =
        data.getParcelableArrayListExtra<Uri>("extra_result_selection") ?: emptyList()

    /** The file paths that go with them, in "extra_result_selection_path". */
    @JvmStatic
    fun getSelectedPaths(data: Intent): List<String> =
        data.getStringArrayListExtra("extra_result_selection_path") ?: emptyList()

    /**
     * Gives the same list as getSelectedUris.
     */
    @JvmStatic
    fun obtainResult(data: Intent): List<Uri> = getSelectedUris(data)

    /**
     * registerForActivityResult throws once the activity has reached STARTED, so call this while
     * the activity is being created; the caller still has to launch the returned launcher.
     */
    fun createImagePicker(
        activity: AppCompatActivity,
        maxItems: Long,
        mediaPickerResultInterface: ResultCallback
    ): ActivityResultLauncher<*>? {
        // 1 or less uses the single-content contract. Every value above 1 goes to
        // the multiple picker with maxItems cut to an Int.
        return if (maxItems <= 1L) { // single image
            // GetContent hands back null when the user cancels, which handleSingleImage reports as
            // no selection.
            activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                handleSingleImage(mediaPickerResultInterface, uri)
            }
        } else { // multiple images
            // PickMultipleVisualMedia needs a limit above 1, which this branch guarantees.
            activity.registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems.toInt())) { uris ->
                handleImageList(mediaPickerResultInterface, uris)
            }
        }
    }

    fun createVideoPicker(
        activity: AppCompatActivity,
        mediaPickerResultInterface: VideoResultCallback
    ): ActivityResultLauncher<*> {
        return activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            handleVideoResult(activity, mediaPickerResultInterface, uri)
        }
    }

    /**
     * A null uri ends here with no callback at all, unlike the image handlers.
     */
    private fun handleVideoResult(activity: AppCompatActivity, callback: VideoResultCallback?, uri: Uri?) {
        uri?.let {
            LogInstrumentation.d("VideoPicker", "Selected URI: $uri")

            // Stays empty if getPath throws, and an empty path means uploadVideo is not called.
            var videoPath = ""
            try {
                videoPath = UriFileUtils.getPath(activity.applicationContext, uri)
                LogInstrumentation.d("videoPath", "1 $videoPath")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            LogInstrumentation.d("videoPath", "2 " + uri.path)

            if (videoPath.isNotEmpty()) {
                callback?.uploadVideo(it, videoPath)
            }
        }
    }

    private fun handleSingleImage(callback: ResultCallback?, uri: Uri?) {
        if (uri != null) {
            callback?.launchImageAnnotation(uri)
        } else {
            callback?.noImageSelected()
            LogInstrumentation.d("PhotoPicker", "No media selected")
        }
    }

    private fun handleImageList(callback: ResultCallback?, uris: List<Uri>?) {
        // A null list and an empty list both count as no selection.
        if (uris.isNullOrEmpty()) {
            callback?.noImageSelected()
            LogInstrumentation.d("PhotoPicker", "No media selected")
            return
        }

        LogInstrumentation.d("PhotoPicker", "Selected URI: ${uris[0]}")

        // One uri goes to annotation, the same as a single pick; two or more go to
        // uploadImageUris, so three uris arrive as one ArrayList of three.
        if (uris.size == 1) {
            callback?.launchImageAnnotation(uris[0])
        } else {
            callback?.uploadImageUris(ArrayList(uris))
        }
    }
}
