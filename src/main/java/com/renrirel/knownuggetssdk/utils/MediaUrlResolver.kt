/*
 * Replaces the host of media URLs with a configured host. setBaseUrl and setForceRewrite set state
 * shared across the process. rewriteUrl returns an empty string for null or empty input. With no
 * host set, it returns the URL unchanged. Otherwise it rewrites Google Cloud Storage URLs, or
 * every URL when forcing is on.
 */
package com.renrirel.knownuggetssdk.utils

import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.net.URL

object MediaUrlResolver {
    private var baseUrl: String = ""
    private var forceRewrite: Boolean = false;

    fun setForceRewrite(forceRewrite: Boolean) {
        this.forceRewrite = forceRewrite
    }

    fun setBaseUrl (baseUrl: String) {
        try {
            val mediaURL = URL(baseUrl)
            // A full URL is reduced to its host. A string that doesn't parse as a URL, such as a
            // bare host name, is stored as given.
            this.baseUrl = mediaURL.host
        } catch (e: Exception) {
            this.baseUrl = baseUrl
        }
    }

    fun rewriteUrl(mediaUrl: String?): String {
        if (mediaUrl.isNullOrEmpty()) {
            return "";
        }

        if (this.baseUrl.isEmpty()) return mediaUrl;

        if (forceRewrite || mediaUrl.contains("firebasestorage.googleapis.com") || mediaUrl.contains("storage.googleapis.com")) {
            try {
                val url = URL(mediaUrl)
                LogInstrumentation.d("baseURL", "${url.protocol} ${url.host}")
                // replace swaps every occurrence of the host text anywhere in the string, not only
                // in the host part. If parsing fails, the original URL is returned.
                val rewrittenUrl = mediaUrl.replace(url.host, baseUrl)
                LogInstrumentation.d("mediaURL", "$rewrittenUrl")
                return rewrittenUrl
            } catch (e: Exception) {
                e.message
            }
        }
        return mediaUrl
    }
}
