/*
 * Builds JPEG metadata from an uploaded image's Uri and hands it straight to the helper's image
 * listener, with no database write. Nothing happens when uploadTask.J() returns true or no image
 * listener is set.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.net.Uri
import com.google.firebase.FirebaseOptions
import com.google.firebase.storage.UploadTask

internal class MultipleImageUploadCallback(private val uploadTask: UploadTask,
                                           private val helper: TaskFBHelper,
                                           private val reference: FirebaseOptions, private val bytes: ByteArray?) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        if (!uploadTask.J()&&helper.mImageListener!=null) {
            val uriString = uri.toString()
            var imagePayload: HashMap<String, Any> = HashMap<String, Any>()
            imagePayload.put("bucket", reference.h())
            imagePayload.put("contentType", "image/jpeg")
            // bytes is nullable but required; null throws here, after both checks have passed.
            imagePayload.put("size", bytes!!.size)
            imagePayload.put("url", uriString.toString())
            imagePayload.put("type", "image")
            helper.mImageListener!!.onMediaUploaded(imagePayload)
        }

    }

}
