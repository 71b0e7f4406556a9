/*
 * Retrofit declaration of one GET call; its path is resolved against the base URL given to
 * RetrofitClient.
 */
package app.signing

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Translate v2 REST endpoint; the package name and signing hash let a key restricted to this app
 * be used.
 */
interface TranslateService {
    /**
     * Query values are URL-encoded; nothing is sent until the Call is executed or enqueued.
     */
    @GET("language/translate/v2")
    fun getTranslateResult(
        @Query("q") message: String,
        @Query("key") apiKey: String,
        @Query("target") to: String,
        @Header("X-Android-Package") packageName: String,
        @Header("X-Android-Cert") signature: String
    ): Call<JsonObject>
}
