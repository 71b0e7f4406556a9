/*
 * Passes a successful upload's result map to completion.d; a null result leaves completion
 * untouched.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import bolts.TaskCompletionSource
import com.renrirel.knownuggetssdk.utils.FileUploader

class UploadImageOfflineListener(private val completion: TaskCompletionSource) : FileUploader.UploadSuccessListener {
    override fun onDataSuccess(result: HashMap<String, Any>?) {
        result?.let {
            completion.d(it)
        }
    }
}
