/*
 * Caches one Retrofit instance per base URL, built with a Gson converter on its first request.
 */
package app.signing

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client for [SigningHelper.translate], one per base URL.
 */
object RetrofitClient {
    private val clients = HashMap<String, Retrofit>()

    /**
     * Synchronized, so concurrent callers with the same URL share one instance.
     */
    @Synchronized
    fun getApiClient(baseUrl: String): Retrofit = clients.getOrPut(baseUrl) {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
