/*
 * Builds an image metadata map (bucket, JPEG content type, byte size, url) from an uploaded file's
 * Uri and completes the Bolts task with it, with no database write.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import android.net.Uri
import bolts.TaskCompletionSource
import com.google.firebase.FirebaseOptions

internal class ImageOfflineUploadCallback(private val reference: FirebaseOptions, private val bytes: ByteArray?,  private val task: TaskCompletionSource<HashMap<String, Any>>) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        val uriString = uri.toString()
        var imagePayload: HashMap<String, Any> = HashMap<String, Any>()
        imagePayload.put("bucket", reference.h() as String)
        imagePayload.put("contentType", "image/jpeg")
        // A null bytes array throws here, and the task is never completed.
        imagePayload.put("size", bytes!!.size)
        imagePayload.put("url", uriString.toString())
        imagePayload.put("type", "image")
        task.setResult(imagePayload)
    }

}
