/*
 * Resolves hostnames by rotating across DNS-over-HTTPS providers. The providers are built once, on
 * the first lookup, and share one cached bootstrap HTTP client. If building them throws, the list
 * falls back to the system resolver alone and a failure event is recorded. Each lookup picks the
 * next provider from an atomic counter, delegates to it, then passes a resolver label to the
 * subclass through onResolved.
 */
package app.network

import android.content.Context

import com.newrelic.agent.android.NewRelic

import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

import okhttp3.Cache
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Resolves hosts through DNS-over-HTTPS providers in round-robin order, falling back to
 * the system resolver when the providers cannot be built.
 */
abstract class DohDnsResolver(private val context: Context) : Dns {

    /**
     * This is set only after dnsResolvers has been assigned, on both the success and the failure
     * path, so a true value means the array is ready.
     */
    @Volatile
    private var initialized = false
    private lateinit var dnsResolvers: Array<Dns>
    private val roundRobinCounter = AtomicInteger(0)

    @Synchronized
    private fun initResolvers() {
        if (initialized) return
        try {
            // Sets up a 10 MiB (10 × 1024 × 1024 bytes) HTTP cache under the app cache directory,
            // attached to the client that both providers share.
            val cacheDir = File(context.cacheDir, "okhttpDNSCache")
            val cache = Cache(cacheDir, 10L * 1024 * 1024)
            val bootstrapClient = OkHttpClient.Builder().cache(cache)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
            dnsResolvers = arrayOf(
                DnsOverHttps.Builder()
                    .client(bootstrapClient)
                    .url("https://dns.google/dns-query".parseUrl())
                    .bootstrapDnsHosts(
                        InetAddress.getByName("8.8.8.8"),
                        InetAddress.getByName("8.8.4.4")
                    ).build(),
                DnsOverHttps.Builder()
                    .client(bootstrapClient)
                    .url("https://cloudflare-dns.com/dns-query".parseUrl())
                    .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"))
                    .build()
            )
            initialized = true
        } catch (e: Exception) {
            NewRelic.recordCustomEvent(
                "im_retails_tasks_app_custom_metrics",
                "dns_doh_init_failure",
                hashMapOf<String, Any>(
                    "error_type" to e.javaClass.simpleName,
                    "error_message" to (e.message ?: "Unknown error")
                )
            )
            dnsResolvers = arrayOf(Dns.SYSTEM)
            initialized = true
        }
    }

    /**
     * Called after a DNS lookup resolves. [resolver] is the DoH host, 'system' or the
     * lowercased resolver class name.
     */
    abstract fun onResolved(resolver: String, hostname: String)

    override fun lookup(hostname: String): List<InetAddress> {
        initResolvers()
        // With two providers, counter values 0, 1 and 2 map to indices 0, 1 and 0.
        val index = abs(roundRobinCounter.getAndIncrement()) % dnsResolvers.size
        val provider = dnsResolvers[index]
        // An exception from the provider propagates to the caller, and onResolved is not called.
        val addresses = provider.lookup(hostname)
        // DoH providers are labelled by their URL host, for example dns.google. The system
        // resolver gets the fixed label "system".
        val resolver = when (provider) {
            is DnsOverHttps -> provider.url.host
            Dns.SYSTEM -> "system"
            else -> provider.javaClass.simpleName.lowercase()
        }
        onResolved(resolver, hostname)
        val commonAttrs = hashMapOf<String, Any>(
            "hostname" to hostname,
            "dns_method" to "dns_over_https",
            "resolver" to resolver,
            "address_count" to addresses.size
        )
        return addresses
    }

    /**
     * Throws IllegalArgumentException for a malformed URL. Inside initResolvers, that exception
     * lands in the catch and triggers the system-only fallback.
     */
    private fun String.parseUrl(): HttpUrl =
        this.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid URL: $this")
}
