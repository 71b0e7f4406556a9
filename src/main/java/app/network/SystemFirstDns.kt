/*
 * Resolves through the system resolver first, retrying up to three times, and switches to the
 * inherited DNS-over-HTTPS rotation after a system failure. The switch is a shared flag: once a
 * lookup fails with UnknownHostException or NullPointerException, later lookups on this instance
 * skip the system resolver. Retry success and failure, the switch itself, and fallback success and
 * failure are each recorded as New Relic custom events.
 */
package app.network

import android.content.Context

import com.newrelic.agent.android.NewRelic

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Dns

/**
 * Uses the system resolver with retries; once it fails, all later lookups go through DNS-over-HTTPS.
 */
class SystemFirstDns(private val context: Context) : DohDnsResolver(context) {

    /**
     * The flag is never reset once set, so the switch lasts for the life of this resolver.
     */
    private val useDohFallback = AtomicBoolean(false)

    /**
     * Returns the first non-empty result, or null when every attempt threw or came back empty.
     * Attempts are counted from 0, so events report attempt + 1. Each failed attempt sleeps 80 ms
     * on the calling thread, so three failures cost about 240 ms.
     */
    private fun lookupSystemWithRetry(hostname: String, maxAttempts: Int = 3): List<InetAddress>? {
        for (attempt in 0 until maxAttempts) {
            try {
                val result = Dns.SYSTEM.lookup(hostname)
                if (result.isNotEmpty()) {
                    NewRelic.recordCustomEvent(
                        "im_retails_tasks_app_custom_metrics",
                        "dns_system_retry_success",
                        mapOf(
                            "hostname" to hostname,
                            "attempt" to attempt + 1,
                            "address_count" to result.size
                        )
                    )
                    return result
                }
            } catch (e: Exception) {
                NewRelic.recordCustomEvent(
                    "im_retails_tasks_app_custom_metrics",
                    "dns_system_retry_failure",
                    mapOf("hostname" to hostname, "attempt" to attempt + 1, "error" to (e.message ?: "unknown"))
                )
            }
            Thread.sleep(80)
        }
        return null
    }

    /**
     * This hook is called only for lookups served by the inherited rotation, and it records which
     * resolver answered.
     */
    override fun onResolved(resolver: String, hostname: String) {
        NewRelic.recordCustomEvent(
            "im_retails_tasks_app_custom_metrics",
            "dns_custom_resolution",
            hashMapOf<String, Any>("hostname" to hostname, "resolver" to resolver)
        )
    }

    override fun lookup(hostname: String): List<InetAddress> {
        try {
            // After the switch, a DoH failure here falls into the catch below, where an
            // UnknownHostException triggers a second DoH attempt.
            if (useDohFallback.get()) return super.lookup(hostname)

            val systemResult = lookupSystemWithRetry(hostname)
            // Exhausted retries become an UnknownHostException, so the catch below treats them the
            // same as a native resolution failure.
            return systemResult ?: throw UnknownHostException("System DNS failed after retries for $hostname")
        } catch (e: Exception) {
            if (e is java.lang.NullPointerException || e is UnknownHostException) {
                // lazySet is an ordered write without a full barrier, so other threads see the
                // switch eventually rather than necessarily on their next lookup.
                useDohFallback.lazySet(true)
                NewRelic.recordCustomEvent(
                    "im_retails_tasks_app_custom_metrics",
                    "dns_native_failure",
                    hashMapOf<String, Any>(
                        "hostname" to hostname,
                        "error_type" to e.javaClass.simpleName,
                        "error_message" to (e.message ?: "Unknown error"),
                        "stack_trace" to e.stackTraceToString().take(500),
                        "fallback_to" to "dns_over_https"
                    )
                )
                try {
                    // The round-robin counter advances on every call, so this attempt may use a
                    // different provider than a DoH attempt that just failed above.
                    val dohResult = super.lookup(hostname)
                    NewRelic.recordCustomEvent(
                        "im_retails_tasks_app_custom_metrics",
                        "dns_doh_fallback_success",
                        hashMapOf<String, Any>(
                            "hostname" to hostname,
                            "dns_method" to "dns_over_https_fallback",
                            "address_count" to dohResult.size
                        )
                    )
                    return dohResult
                } catch (dohError: Exception) {
                    NewRelic.recordCustomEvent(
                        "im_retails_tasks_app_custom_metrics",
                        "dns_doh_fallback_failure",
                        hashMapOf<String, Any>(
                            "hostname" to hostname,
                            "error_type" to dohError.javaClass.simpleName,
                            "error_message" to (dohError.message ?: "Unknown error"),
                            "stack_trace" to dohError.stackTraceToString().take(500)
                        )
                    )
                    throw dohError
                }
            }
            // Any other exception is wrapped in an UnknownHostException that keeps the original as
            // its cause, and the fallback flag is left unchanged.
            throw UnknownHostException("DNS lookup failed for $hostname: ${e.message ?: e.javaClass.simpleName}")
                .apply { initCause(e) }
        }
    }
}
