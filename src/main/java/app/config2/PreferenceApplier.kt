/*
 * Copies organization preference values into the shared "Knownuggets" preference store and into
 * MediaUrlResolver. loadAndApplyPreferences fetches a Preferences object through PreferencesMirror
 * and, once the task completes, hands it to the private applyPreferences. That method writes some
 * fields directly and passes each nested config object to one of the public set* helpers. Each
 * helper takes an untyped value and writes nothing unless the value has the expected type, a
 * HashMap for the map configs. When a key is missing, some helpers write a default and others
 * leave the stored value unchanged. resetSettings is independent and only refreshes
 * OrgConfigCache.
 */
package app.config2

import android.content.Context
import app.config.OrgConfigCache
import bolts.Task
import com.renrirel.knownuggetssdk.modelClasses.Preferences
import com.renrirel.knownuggetssdk.utils.MediaUrlResolver
import com.renrirel.knownuggetssdk.utils.PreferencesMirror
import com.renrirel.knownuggetssdk.utils.PrefsStore
import app.data.CardDataAccessor
import java.util.HashMap

/**
 * Applies configuration values from [Preferences] to the stored preference values.
 */
abstract class PreferenceApplier {

    /**
     * Callback for certificate setting completion
     */
    interface CertificateCallback {
        /**
         * Invoked by setCertificate only when the config map has a shouldGenerate key. It runs
         * right after that flag is stored and before url and params are written.
         */
        fun onCertificateSet()
    }

    companion object {

        /**
         * Applies all values of the loaded preferences.
         *
         * @param context The application context
         * @param task The Task object containing preferences
         */
        private fun applyPreferences(context: Context, task: Task<*>) {
            // continueWith runs the continuation whether or not the task succeeded, so a task
            // without a result skips every write below.
            if (task.result != null) {
                val preferences = task.result as Preferences
                val preventScreenShot: Boolean = preferences.preventScreenShot
                // The value must already be a boxed Long. Writes here run in order with no catch,
                // so a throw at any step leaves the later keys at their previous values.
                val consumePercentLMS = preferences.consumePercentLMS as Long
                PrefsStore.putBooleanPref(
                    context,
                    "Knownuggets",
                    "kn_prevent_screen_shot",
                    preventScreenShot
                )
                PrefsStore.putLongPref(
                    context,
                    "Knownuggets",
                    "kn_consumed_percent",
                    consumePercentLMS
                )

                val disableETA: Boolean = preferences.disableETA
                PrefsStore.putBooleanPref(
                    context,
                    "Knownuggets",
                    "kn_disable_eta",
                    disableETA
                )

                val formConfig: Any = preferences.formConfig
                // The nested configs go through the public helpers, which catch their own
                // exceptions. A malformed map therefore affects only its own keys, and
                // applyPreferences goes on to the next field.
                setFormConfig(formConfig, context)

                val bitesConfig: Any = preferences.bitesConfig
                setBitesConfig(bitesConfig, context)

                val socialConfig: Any = preferences.socialConfig
                setSocialConfig(socialConfig, context)
                setSocialConfig(preferences.socialConfig, context)

                val certificateConfig: Any = preferences.certificate
                // url: certificate url
                // params: certificate params
                // shouldGenerate: true or false
                setCertificate(certificateConfig, context, null)

                val reverseProxyURL: String = preferences.reverseProxyURL
                // The same reverseProxyURL is also persisted under kn_base_url at the end of this
                // block.
                MediaUrlResolver.setBaseUrl(reverseProxyURL)

                val forceReverseProxy: Boolean = preferences.forceReverseProxy
                MediaUrlResolver.setForceRewrite(forceReverseProxy)


                val isCategory: Any = preferences.isCategory
                setCategories(isCategory, context)
                PrefsStore.putStringPref(
                    context,
                    "Knownuggets",
                    "kn_base_url",
                    preferences.reverseProxyURL
                )
            }
        }

        /**
         * Refreshes the cached configuration.
         *
         * @param context The application context
         */
        fun resetSettings(context: Context) {
            // These calls are issued in this order. Nothing here reloads or reapplies Preferences
            // or writes to PrefsStore directly.
            OrgConfigCache.refreshGlobalConfig(context)
            OrgConfigCache.refreshOrgConfig(context)
            OrgConfigCache.cacheDefaultThumbnails(context)
            OrgConfigCache.syncOrganizationId(context)
        }

        /**
         * Loads the preferences and applies them once they are available.
         *
         * @param context The application context
         */
        fun loadAndApplyPreferences(context: Context) {
            // Returns immediately, and the preferences are applied later in the continuation. The
            // returned task is discarded, so callers cannot wait for completion or observe its
            // errors.
            PreferencesMirror.getPreferences(context).continueWith { task ->
                applyPreferences(context, task)
            }
        }

        /**
         * Sets the analytics database configuration.
         *
         * @param analyticsConfig The analytics configuration object
         * @param context The application context
         */
        fun setAnalyticsDb(analyticsConfig: Any, context: Context) {
            // Any non-String value, including a map or null-like placeholder object, is ignored,
            // and the previously stored kn_analytics_db stays in place.
            if (analyticsConfig is String) {
                PrefsStore.putStringPref(
                    context,
                    "Knownuggets",
                    "kn_analytics_db",
                    analyticsConfig
                )
            }
        }

        /**
         * Sets certificate configuration.
         *
         * @param certificateConfig The certificate configuration HashMap
         * @param context The application context
         * @param callback Optional callback when certificate is set
         */
        fun setCertificate(certificateConfig: Any, context: Context, callback: CertificateCallback?) {
            try {
                // Anything other than a HashMap writes nothing, not even the false default below.
                if (certificateConfig is HashMap<*, *>) {
                    if (certificateConfig.containsKey("shouldGenerate")) {
                        // A non-Boolean value throws here and is caught below, which skips the
                        // callback, url and params together.
                        val shouldGenerate = certificateConfig["shouldGenerate"] as Boolean
                        PrefsStore.putBooleanPref(
                            context,
                            "Knownuggets",
                            "kn_certificate_generate",
                            shouldGenerate
                        )
                        callback?.onCertificateSet()
                    } else {
                        // A missing flag resets kn_certificate_generate to false, unlike url and
                        // params, which keep their old values when absent.
                        PrefsStore.putBooleanPref(
                            context,
                            "Knownuggets",
                            "kn_certificate_generate",
                            false
                        )
                    }

                    if (certificateConfig.containsKey("url")) {
                        val url = certificateConfig["url"] as String
                        PrefsStore.putStringPref(
                            context,
                            "Knownuggets",
                            "kn_certificate_url",
                            url
                        )
                    }

                    if (certificateConfig.containsKey("params")) {
                        // A value that is not a HashMap throws and is caught below. Each of cN, dC
                        // and uN is written only if present. For example, params {cN: "x"} updates
                        // kn_certificate_cn and leaves kn_certificate_dc and kn_certificate_un as
                        // they were.
                        val params = certificateConfig["params"] as HashMap<String, String>
                        if (params.containsKey("cN")) {
                            PrefsStore.putStringPref(
                                context,
                                "Knownuggets",
                                "kn_certificate_cn",
                                params["cN"]
                            )
                        }
                        if (params.containsKey("dC")) {
                            PrefsStore.putStringPref(
                                context,
                                "Knownuggets",
                                "kn_certificate_dc",
                                params["dC"]
                            )
                        }
                        if (params.containsKey("uN")) {
                            PrefsStore.putStringPref(
                                context,
                                "Knownuggets",
                                "kn_certificate_un",
                                params["uN"]
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Only the stack trace is printed; writes made before the failure remain stored.
                e.printStackTrace()
            }
        }

        /**
         * Sets bites configuration.
         *
         * @param bitesConfig The bites configuration HashMap
         * @param context The application context
         */
        fun setBitesConfig(bitesConfig: Any, context: Context) {
            try {
                // Every key is optional and has no default, so a missing key leaves its stored
                // value as it was. Values must already be Long or Boolean: an Int such as 5 fails
                // the Long cast and stops the remaining keys.
                if (bitesConfig is HashMap<*, *>) {
                    if (bitesConfig.containsKey("imageConsume")) {
                        val imageConsume = bitesConfig["imageConsume"] as Long
                        PrefsStore.putLongPref(
                            context,
                            "Knownuggets",
                            "kn_image_consume",
                            imageConsume
                        )
                    }
                    if (bitesConfig.containsKey("videoConsume")) {
                        val videoConsume = bitesConfig["videoConsume"] as Long
                        PrefsStore.putLongPref(
                            context,
                            "Knownuggets",
                            "kn_video_consume",
                            videoConsume
                        )
                    }
                    if (bitesConfig.containsKey("bitesInFeed")) {
                        val bitesInFeed = bitesConfig["bitesInFeed"] as Boolean
                        PrefsStore.putBooleanPref(
                            context,
                            "Knownuggets",
                            "kn_bites_in_feed",
                            bitesInFeed
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Sets categories configuration.
         *
         * @param categories The categories value
         * @param context The application context
         */
        fun setCategories(categories: Any, context: Context) {
            // Any non-Boolean value, such as a string or a map, stores false, so kn_categories is
            // overwritten on every call.
            if (categories is Boolean) {
                PrefsStore.putBooleanPref(
                    context,
                    "Knownuggets",
                    "kn_categories",
                    categories
                )
            } else {
                PrefsStore.putBooleanPref(
                    context,
                    "Knownuggets",
                    "kn_categories",
                    false
                )
            }
        }

        /**
         * Sets form configuration.
         *
         * @param formConfig The form configuration HashMap
         * @param context The application context
         */
        fun setFormConfig(formConfig: Any, context: Context) {
            try {
                if (formConfig is HashMap<*, *>) {
                    // The key check only decides whether to write. The stored number comes from
                    // CardDataAccessor.getLongValue with fallback 0L.
                    if (formConfig.containsKey("autoSaveTimer")) {
                        PrefsStore.putLongPref(
                            context,
                            "Knownuggets",
                            "form_auto_save_timer",
                            (formConfig as? HashMap<String, Any>)?.let {
                                // The as? cast is unchecked. Generic erasure lets it succeed for
                                // any HashMap, so this block runs whenever the branch is reached.
                                CardDataAccessor.getLongValue(it, "autoSaveTimer", 0L)
                            }
                        )
                    }
                    if (formConfig.containsKey("disableAutoSave")) {
                        PrefsStore.putBooleanPref(
                            context,
                            "Knownuggets",
                            "form_auto_save",
                            (formConfig as? HashMap<String, Any>)?.let {
                                // The disableAutoSave value itself is stored under form_auto_save.
                                // The == true turns a null result into false, so only a true from
                                // getBooleanValue writes true.
                                CardDataAccessor.getBooleanValue(it, "disableAutoSave", false)
                            } == true
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Sets social configuration.
         *
         * @param socialConfig The social configuration object
         * @param context The application context
         */
        fun setSocialConfig(socialConfig: Any, context: Context) {
            try {
                // Unlike the bites and form helpers, each missing key here writes a default. For
                // example, {socialFeed: true} stores timed consume false, social feed true and
                // media consume -1.
                if (socialConfig is HashMap<*, *>) {
                    if (socialConfig.containsKey("timedConsume")) {
                        val timedConsume = socialConfig["timedConsume"] as Boolean
                        PrefsStore.putBooleanPref(
                            context,
                            "Knownuggets",
                            "kn_social_timed_consume",
                            timedConsume
                        )
                    } else {
                        PrefsStore.putBooleanPref(
                            context,
                            "Knownuggets",
                            "kn_social_timed_consume",
                            false
                        )
                    }

                    if (socialConfig.containsKey("socialFeed")) {
                        val socialFeed = socialConfig["socialFeed"] as Boolean
                        PrefsStore.putBooleanPref(
                            context,
                            "Knownuggets",
                            "kn_social_feed",
                            socialFeed
                        )
                    } else {
                        PrefsStore.putBooleanPref(
                            context,
                            "Knownuggets",
                            "kn_social_feed",
                            false
                        )
                    }

                    if (socialConfig.containsKey("mediaConsumeSeconds")) {
                        // Must already be a Long. A failed cast is caught below after the two
                        // Boolean keys have already been written.
                        val seconds = socialConfig["mediaConsumeSeconds"] as Long
                        PrefsStore.putLongPref(
                            context,
                            "Knownuggets",
                            "kn_social_media_consume",
                            seconds
                        )
                    } else {
                        PrefsStore.putLongPref(
                            context,
                            "Knownuggets",
                            "kn_social_media_consume",
                            -1L
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
