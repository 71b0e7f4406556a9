/*
 * Shared compile-time values: key strings that match UserDetails field names, metric and event
 * names, network cache and timeout settings, and DNS-over-HTTPS resolvers with their bootstrap
 * addresses. Each const val is inlined where it is used, so changing one means recompiling those
 * callers.
 */
package com.telvenor.constants

object Constants {
    const val USER_ID = "userId"
    const val NAME = "name"
    const val PHONE = "phone"
    const val ROLE = "role"
    const val STORE_ID = "storeId"
    const val CITY = "city"
    const val TID = "tid"
    const val DEVICE_ID = "deviceId"
    const val FIRST_NAME = "firstName"
    const val COUNTRY_CODE ="+91"
    const val USER_DETAILS ="user_details"
    const val APP_VERSION ="appVersion"
    const val STORE ="store"
    /**
     * Evaluates to 10 × 1024 × 1024 = 10,485,760, computed as an Int and stored as a Long.
     */
    const val MAX_CACHE_SIZE : Long = 10 * 1024 * 1024
    const val CACHE_FILE_NAME = "okhttpDNSCache"
    const val IM_APP_METRICS_EVENT_TYPE = "im_retails_tasks_app_custom_metrics"
    const val SCHEMA_VERSION = "1.0.0"
    const val KNOW_SDK_ACTIVITY = "know_sdk_activity_load_time"
    const val KNOW_ANNOUNCEMENT_SDK_ACTIVITY = "know_announcement_sdk_activity_load_time"
    const val EMPTY_FOLDER = "empty_folder"
    const val ANALYTICS_CONNECT_TIMEOUT = 20L
    const val ANALYTICS_READ_TIMEOUT = 30L
    const val ANALYTICS_WRITE_TIMEOUT = 30L
    const val CAMERA_ACTIVITY = "camera_activity"
    /**
     * Each DNS-over-HTTPS resolver is paired with IP-literal bootstrap hosts, so the resolver's
     * own hostname can be reached without a prior DNS lookup.
     */
    const val CLOUDFLARE_DNS_RESOLVER = "https://cloudflare-dns.com/dns-query"
    const val CLOUDFLARE_BOOTSTRAP_HOST = "1.1.1.1"
    const val GOOGLE_DNS_RESOLVER = "https://dns.google/dns-query"
    const val GOOGLE_DNS_BOOTSTRAP_HOST = "8.8.8.8"
    const val GOOGLE_DNS_BACKUP_BOOTSTRAP_HOST = "8.8.4.4"
    const val DNS_CUSTOM_RESOLUTION = "dns_custom_resolution"
    const val DNS_SYSTEM_RETRY_SUCCESS = "dns_system_retry_success"
    const val DNS_SYSTEM_RETRY_FAILURE = "dns_system_retry_failure"
    const val DNS_DOH_INIT_FAILURE = "dns_doh_init_failure"
    const val DNS_DOH_FALLBACK_SUCCESS = "dns_doh_fallback_success"
    const val DNS_DOH_FALLBACK_FAILURE = "dns_doh_fallback_failure"
    const val DNS_NATIVE_FAILURE = "dns_native_failure"

    /**
     * There are only two entries, and reordering them changes each one's ordinal.
     */
    enum class EventType {
        RE_FETCH_KNOW_ANNOUNCEMENT,
        CAMERA_CAPTURE
    }
}
