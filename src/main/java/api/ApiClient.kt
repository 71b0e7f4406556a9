/*
 * Builds a new Retrofit with a Gson converter on every call; nothing is cached.
 */
package api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import upload.UploadEndPoints

/**
 * The Retrofit client of the HTTP file uploader: the organization's upload endpoint, or the
 * global one when the organization names none.
 */
object ApiClient {
    fun getRetrofit(): Retrofit {
        // Both endpoints are read at call time, so a changed organization endpoint applies to the
        // next call; an empty string counts as none.
        val base = UploadEndPoints.orgUploadEndPoint.takeUnless { it.isNullOrEmpty() } ?: UploadEndPoints.globalUploadEndPoint
        return Retrofit.Builder().baseUrl(base).addConverterFactory(GsonConverterFactory.create()).build()
    }
}
