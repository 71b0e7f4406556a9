/*
 * Reads the item limit from the starting intent, builds a matching picker launcher on every
 * creation, and launches it only on the first creation.
 */
package com.renrirel.knownuggetssdk.mediaPicker

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * A screen with no content of its own that opens the system picker at once: one image when the
 * caller's "imageMaxSize" is 1 or less, else up to that many. PickResultHandler posts what was picked
 * (MediaPickerEvent) and closes it.
 */
class MediaPickEmptyActivity : AppCompatActivity() {

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra counts as 1, so the single-image path is taken.
        val maxItems = intent.getLongExtra("imageMaxSize", 1L)
        val launcher = MediaPicker.createImagePicker(this, maxItems, PickResultHandler(this))
        // After recreation the picker opened earlier is still showing, so launching again would
        // open a second one, while the launcher rebuilt above takes its result.
        if (savedInstanceState != null) {
            return
        }
        if (maxItems <= 1L) {
            (launcher as ActivityResultLauncher<String>).launch("image/*")
        } else {
            (launcher as ActivityResultLauncher<PickVisualMediaRequest>)
                .launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
}
