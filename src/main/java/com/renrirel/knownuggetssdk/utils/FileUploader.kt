/*
 * Uploads a byte array as a multipart file to the backend after getting a fresh Firebase ID token,
 * then reports the result through a listener. The companion startUpload builds a file name from
 * the user's organization, uid, type, index and the current time. It then calls the instance
 * startUpload, which stores the name, bytes, MIME type and listener in fields. fetchIdToken,
 * attachAuthToken and uploadFile then run in that order through asynchronous callbacks, and each
 * one reads those fields. UploadContext turns a download URL into the map that an
 * UploadSuccessListener expects.
 */
package com.renrirel.knownuggetssdk.utils

import android.content.Context
import api.ApiClient
import api.UploadApi
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

class FileUploader {

    interface UploadSuccessListener {
        fun onDataSuccess(data: HashMap<*, *>)
        /** Called in place of onDataSuccess when the upload fails. */
        fun onDataFailed() {}
    }

    /**
     * Set by startUpload before any callback can read it; reading it before startUpload throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uploadListener: FileUploadListener
    lateinit var filestream: ByteArray
    private var fileName = ""
    private var mimeType = ""

    interface FileUploadListener {
        fun onFileUploadFailed() {}
        fun onFileUploadSuccess(downloadUrl: String) {}
    }

    /**
     * On success it reports a map with bucket, contentType, size (the byte count), url and type;
     * on failure it calls onDataFailed.
     */
    private class UploadContext(val storageBucket: String, val mimeType: String,
                                val fileStream: ByteArray, val type: String,
                                val uploadSuccess: UploadSuccessListener) : FileUploadListener {
        override fun onFileUploadSuccess(downloadUrl: String) {
            uploadSuccess.onDataSuccess(hashMapOf("bucket" to storageBucket, "contentType" to mimeType, "size" to fileStream.size, "url" to downloadUrl, "type" to type))
        }

        override fun onFileUploadFailed() = uploadSuccess.onDataFailed()
    }

    fun startUpload(context: Context, fileName: String?, metadata: Map<String, String>?, filepath: ByteArray, fileMimeType: String, fileUploadListener: FileUploadListener) {
        // A null name returns at once, so no listener is ever called.
        if (fileName == null) return
        this.fileName = fileName
        filestream = filepath
        mimeType = fileMimeType
        uploadListener = fileUploadListener
        fetchIdToken(context)
    }

    private fun fetchIdToken(context: Context) {
        // Passing true forces a token refresh. With no signed-in user nothing happens and no
        // listener is called; a failed refresh is reported as a failed upload.
        val tokenTask = FirebaseAuth.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).currentUser?.getIdToken(true)
        tokenTask?.addOnSuccessListener {
            this.run { attachAuthToken(this, it) }
        }?.addOnFailureListener { uploadListener.onFileUploadFailed() }
    }

    private fun attachAuthToken(uploader: FileUploader, tokenResult: GetTokenResult) {
        val authToken = tokenResult.token
        // With no token no upload is attempted and the upload is reported as failed.
        if (authToken != null) {
            uploader.uploadFile("Bearer $authToken")
        } else {
            uploader.uploadListener.onFileUploadFailed()
        }
    }

    private fun uploadFile(authToken: String) {
        // The part is sent under the form field "file". If mimeType can't be parsed,
        // toMediaTypeOrNull returns null and the body carries no content type.
        val file: MultipartBody.Part = MultipartBody.Part.createFormData("file", fileName, RequestBody.create(mimeType.toMediaTypeOrNull(), filestream))
        ApiClient.getRetrofit().create(UploadApi::class.java).uploadFile(authToken, file).enqueue(object : Callback<HashMap<String, Any>> {
            override fun onResponse(call: Call<HashMap<String, Any>>, response: Response<HashMap<String, Any>>) {
                // Success requires a body whose "url" entry is a String. Retrofit gives a null
                // body for non-2xx responses, so those count as failures.
                val url = response.body()?.get("url") as? String
                if (url != null) uploadListener.onFileUploadSuccess(url) else uploadListener.onFileUploadFailed()
            }

            override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) = uploadListener.onFileUploadFailed()
        })
    }

    companion object {

        /**
         * This function is used to upload file to storage with authentication token
         * against our firebase credentials.
         */
        fun startUpload(
            context: Context?,
            index: Int,
            fileStream: ByteArray,
            storageBucket: String,
            multipartUploadSuccess: UploadSuccessListener,
            extension: String,
            type: String, mimeType: String?
        ) {
            val uploader = FileUploader()

            // context and mimeType must be non-null. For example, organization "org1", uid "u42",
            // type "image", index 3, time 1700000000000 and ".jpg" give
            // "org1u42_image_31700000000000.jpg", with index and time written next to each other.
            val path = DataUtils.getUser(context!!).organization + Helper.getUserUid(context) + "_" + type + "_" + index + Date().time + extension
            // storageBucket is not sent with the upload; it only appears in the map that
            // UploadContext reports.
            uploader.startUpload(context, path, null, fileStream, mimeType!!, UploadContext(storageBucket, mimeType, fileStream, type, multipartUploadSuccess))
        }
    }

}
