/*
 * Completes the given Bolts task with uploaded media data; a null result is ignored and leaves the
 * task unfinished.
 */
package com.renrirel.knownuggetssdk.views.tasknew

import com.renrirel.knownuggetssdk.utils.MediaUploader
import bolts.TaskCompletionSource

class ImageOfflineSuccessListener(private var task: TaskCompletionSource<HashMap<String, Any>>) : MediaUploader.OnDataSuccessListener {

    override fun onDataSuccess(data: HashMap<String, Any>?) {
        if(data!=null) {
            task.setResult(data)
        }
    }
}
