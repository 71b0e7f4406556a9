package app.network

import android.content.Context

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import app.session.AppEnvironment

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client and AnalyticsApi for the data-pipeline server.
 * [context] is used for the DNS-over-HTTPS cache directory.
 */
object RetrofitClientFactory {

    /**
     * The system property [ANALYTICS_URL] points the client at another server (runs and tests
     * use a listener on this machine); without it, the environment picks the host.
     */
    const val ANALYTICS_URL = "telvenor.analytics.url"

    private fun baseUrl() = System.getProperty(ANALYTICS_URL) ?: if (AppEnvironment.isProduction()) {
        "https://analytics.prod.example"
    } else {
        "https://dp-uat.staging.example"
    }

    private fun createHttpClient(context: Context): OkHttpClient {
        // Each client gets its own resolver, so the sticky DNS-over-HTTPS fallback flag applies
        // per client.
        val dns = SystemFirstDns(context)
        return OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .dns(dns)
            .build()
    }

    /**
     * Every call builds a new client, resolver and DNS cache handle. Callers should keep the
     * result.
     */
    fun createApi(context: Context): AnalyticsApi {
        val client = createHttpClient(context)
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .client(client)
            .build()
        return retrofit.create(AnalyticsApi::class.java)
    }
}
