/*
 * Retrofit builds the implementation from these annotations; the call posts to "upload" relative
 * to the client's base address.
 */
package api

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** The upload endpoint: one multipart file, answered with the stored file's "url". */
interface UploadApi {
    /**
     * The token is sent as the Authorization header exactly as given, so any scheme prefix must
     * already be in it.
     */
    @Multipart
    @POST("upload")
    fun uploadFile(@Header("Authorization") authToken: String, @Part file: MultipartBody.Part): Call<HashMap<String, Any>>
}
