/*
 * All three flags run the same test: they are true when either the organization's or the global
 * upload endpoint is non-null and non-empty, and false otherwise.
 */
package config

import upload.UploadEndPoints

/**
 * Which uploader the upload services use: the HTTP file uploader when the organization's or the
 * global config names an upload endpoint, otherwise Firebase Storage.
 */
object UploadConfig {
    private fun hasEndPoint(): Boolean =
        !UploadEndPoints.orgUploadEndPoint.isNullOrEmpty() || !UploadEndPoints.globalUploadEndPoint.isNullOrEmpty()

    fun useFileUploader(): Boolean = hasEndPoint()

    fun useCustomUploader(): Boolean = hasEndPoint()

    fun isMultipartUploadEnabled(): Boolean = hasEndPoint()
}
