/*
 * Bridges JavaScript to KnowSDKHelper for opening the announcement and learning screens, signing a
 * user in to the SDK, and fetching announcement details. The screen methods hand the helper the
 * current activity or the React context and return nothing. Authentication turns the helper's
 * OnSDKInitialised callback into a settled Promise. Announcement details are loaded on an IO
 * coroutine and resolved directly.
 */
package com.telvenor.rn_modules

import android.app.Activity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.telvenor.feature.knowSDK.helpers.KnowSDKHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class KnowSDKModule(private var reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Used only by getKnowSDKAnnouncementDetails, so the helper call stays off the bridge thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun getName(): String {
        return "KnowSDKModule"
    }

    @ReactMethod
    fun navigateToKnowAnnouncementView() {
        // currentActivity may be null here and is passed to the helper as is.
        KnowSDKHelper.launchKnowAnnouncementView(currentActivity)
    }

    @ReactMethod
    fun navigateToKnowSingleAnnouncementView(announcement: String) {
        KnowSDKHelper.launchKnowSingleAnnouncementView(currentActivity, announcement)
    }

    @ReactMethod
    fun navigateToKnowLnDView() {
        // Unlike the announcement views, this method passes the React context rather than an
        // activity.
        KnowSDKHelper.launchKnowLNDView(reactContext)
    }

    @ReactMethod
    fun authenticateKnowUser(
        userId: String,
        name: String,
        mobile: String,
        role: String,
        storeId: String,
        city: String,
        promise: Promise
    ) {

        // With no current activity the promise is rejected, so the JS caller's await still
        // finishes.
        if (reactContext != null && reactContext!!.currentActivity != null) {
            // Read from the context again after the check above and asserted non-null with !!.
            val activityContext: Activity = reactContext.currentActivity!!
            // Role, store and city are not passed separately; they are combined into the SDK's tag
            // set.
            KnowSDKHelper.authenticateSDK(
                activityContext,
                userId, name, mobile,
                KnowSDKHelper.getKnowTags(role, storeId, city),
                object : KnowSDKHelper.OnSDKInitialised {
                    override fun onInitialised() {
                        // Resolves with true on success, so JavaScript receives a boolean rather
                        // than user data.
                        promise.resolve(true)
                    }

                    override fun onError() {
                        promise.reject(
                            "know_sdk_announcement_auth_failure",
                            "know_sdk_failed-to_pre-authenticate_user"
                        )
                    }

                })
        } else {
            promise.reject(
                "know_sdk_announcement_auth_failure",
                "know_sdk_no_current_activity"
            )
        }
    }

    @ReactMethod
    fun getKnowSDKAnnouncementDetails(promise: Promise) {
        scope.launch {
            // Whatever the helper returns is handed to JavaScript unchanged.
            val data = KnowSDKHelper.getAnnouncementDetails(reactContext)
            promise.resolve(data)
        }
    }
}
