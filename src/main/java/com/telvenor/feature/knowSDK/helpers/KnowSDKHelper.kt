/*
 * Wraps the KnowNuggetsSDK singleton for the app. initKnowSDK sets up image loading and the
 * launcher class at start-up, and authenticateSDK signs the user in or, when already signed in,
 * only refreshes the tags. The launch functions start the SDK's activities. getAnnouncementDetails
 * turns two callback APIs into suspending waits, each bounded by a timeout, and packs the results
 * into a React Native map. Milestones and failures go to the app's analytics through
 * sendKnowSDKAnalyticsEvent on a shared background scope, and some of them also go to NewRelic
 * custom events.
 */
package com.telvenor.feature.knowSDK.helpers

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import app.network.AnalyticsReporter
import app.session.AppEnvironment
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import com.newrelic.agent.android.NewRelic
import com.renrirel.knownuggetssdk.KnowNuggetsSDK
import com.renrirel.knownuggetssdk.modelClasses.KNError
import com.swiggy.telvenor.R
import com.telvenor.MainActivity
import com.telvenor.constants.Constants
import com.telvenor.feature.knowSDK.constants.KnowSDKConstants
import com.telvenor.feature.knowSDK.ui.KnowAnnouncementActivity
import com.telvenor.feature.knowSDK.ui.KnowMainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The shell's entry to the Know SDK: set-up, sign-in and sign-out of the app's user, the SDK
 * screens that the JavaScript opens, the announcement summary, and the SDK's analytics events.
 */
object KnowSDKHelper {

    /**
     * Called once per authenticateSDK call: onInitialised when the user is or becomes signed in,
     * and onError only when sign-in fails; a failed user-details update still counts as
     * initialised.
     */
    interface OnSDKInitialised {
        fun onInitialised()
        fun onError()
    }

    /**
     * Lives as long as the process. SupervisorJob keeps one failed analytics upload from
     * cancelling the others, and the IO dispatcher keeps the network work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun initKnowSDK(application: Application) {
        KnowNuggetsSDK.getInstance().initialiseFresco(application)
        KnowNuggetsSDK.getInstance().setLauncherClass(MainActivity::class.java)
    }

    /**
     * The SDK's content is targeted by the user's role, store and city.
     */
    fun getKnowTags(role: String, storeId: String, city: String): HashMap<String, ArrayList<String>> =
        hashMapOf(
            Constants.ROLE to arrayListOf(role),
            Constants.STORE to arrayListOf(storeId),
            Constants.CITY to arrayListOf(city)
        )

    /**
     * Overload without a phone number: the empty mobile makes the full version skip the phone
     * detail.
     */
    fun authenticateSDK(
        activity: Activity, userId: String, name: String,
        tags: HashMap<String, ArrayList<String>>, callback: OnSDKInitialised
    ) = authenticateSDK(activity, userId, name, "", tags, callback)

    /**
     * Signs [userId] in (once per session), then sets the user's name, phone and tags.
     */
    fun authenticateSDK(
        activity: Activity, userId: String, name: String, mobile: String,
        tags: HashMap<String, ArrayList<String>>, callback: OnSDKInitialised
    ) {
        val sdk = KnowNuggetsSDK.getInstance()
        // An already signed-in user skips authenticateUser: only the tags are refreshed and an
        // already-authenticated event is sent before the callback succeeds at once. Name and phone
        // are not updated on this path.
        if (sdk.isAuthenticated(activity)) {
            sendKnowSDKAnalyticsEvent(activity, KnowSDKConstants.KNOW_SDK_ALREADY_AUTHENTICATED, userId)
            sdk.setTags(activity, tags, KnowSDKConstants.UPDATE_ACTION)
            callback.onInitialised()
            return
        }
        val apiKey = activity.getString(R.string.know_sdk_api_key)
        sdk.authenticateUser(activity, apiKey, userId, object : KnowNuggetsSDK.SdkAuthCallBacks {
            override fun onSdkAuthSuccess() {
                val details = hashMapOf(Constants.FIRST_NAME to name)
                // The phone is sent only when a mobile is given, prefixed with the country code.
                if (mobile.isNotEmpty()) details[Constants.PHONE] = Constants.COUNTRY_CODE + mobile
                // The details update is not awaited: tags, the success event and onInitialised
                // follow at once, and a failed update only sends an analytics event.
                sdk.updateUserDetails(activity, details, object : KnowNuggetsSDK.KNResult<Any?> {
                    override fun onSuccess(data: Any?) {}

                    override fun onFailure(error: KNError) {
                        sendKnowSDKAnalyticsEvent(activity, KnowSDKConstants.KNOW_SDK_UPDATE_USER_DETAILS_FAILURE, error.toString())
                    }
                })
                sdk.setTags(activity, tags, KnowSDKConstants.UPDATE_ACTION)
                sendKnowSDKAnalyticsEvent(activity, KnowSDKConstants.KNOW_SDK_SUCCESS, userId)
                callback.onInitialised()
            }

            // A failed sign-in is recorded both as a NewRelic event with the error text and in the
            // app's analytics before the caller gets onError.
            override fun onSdkAuthFailure(error: KNError) {
                NewRelic.recordCustomEvent(
                    Constants.IM_APP_METRICS_EVENT_TYPE, KnowSDKConstants.KNOW_SDK_FAILURE,
                    hashMapOf<String, Any>("error" to error.toString())
                )
                sendKnowSDKAnalyticsEvent(activity, KnowSDKConstants.KNOW_SDK_FAILED_TO_PRE_AUTHENTICATE_USER, error.toString())
                callback.onError()
            }
        })
    }

    fun logoutKNOW(context: Context) {
        KnowNuggetsSDK.getInstance().signOut(context)
    }

    /**
     * Opens the announcement list; its result (request 2) makes MainActivity ask the JavaScript to
     * fetch the announcements again.
     */
    fun launchKnowAnnouncementView(activity: Activity?) {
        // Without an activity nothing opens; the missing context is recorded as a NewRelic event
        // instead.
        if (activity == null) {
            contextNotAvailable()
            return
        }
        activity.startActivityForResult(
            Intent(activity, KnowAnnouncementActivity::class.java), KnowAnnouncementActivity.REQUEST_RELOAD
        )
    }

    fun launchKnowSingleAnnouncementView(activity: Activity?, announcement: String) {
        if (activity == null) {
            contextNotAvailable()
            return
        }
        val intent = Intent(activity, KnowAnnouncementActivity::class.java)
            .putExtra(KnowAnnouncementActivity.REQUEST_OPEN_SINGLE_ANNOUNCEMENT, announcement)
        // Uses the same request code as the announcement list, so its result is handled the same
        // way.
        activity.startActivityForResult(intent, KnowAnnouncementActivity.REQUEST_RELOAD)
    }

    fun launchKnowLNDView(context: Context) {
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        context.startActivity(Intent(context, KnowMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The top pinned announcements (as JSON) and the user's announcement count, or null when the
     * SDK does not answer within the time allowed.
     */
    suspend fun getAnnouncementDetails(context: Context): WritableMap? {
        val sdk = KnowNuggetsSDK.getInstance()
        // Waits at most KNOW_EVENT_LISTENER_TIMEOUT_MS. A timeout and an SDK failure both leave
        // pinned null, which only drops the announcement object from the result.
        val pinned = withTimeoutOrNull(KnowSDKConstants.KNOW_EVENT_LISTENER_TIMEOUT_MS) {
            suspendCancellableCoroutine<Any?> { continuation ->
                sdk.getTopPinnedFeedNugget(context, object : KnowNuggetsSDK.KNResult<Any?> {
                    override fun onSuccess(data: Any?) {
                        // The isActive check lets only the first answer resume the wait, and none
                        // after the timeout has cancelled it.
                        if (continuation.isActive) continuation.resume(data)
                    }

                    override fun onFailure(error: KNError) {
                        sendKnowSDKAnalyticsEvent(context, KnowSDKConstants.KNOW_SDK_GET_TOP_PINNED_ANNOUNCEMENT_FAILURE, error.toString())
                        if (continuation.isActive) continuation.resume(null)
                    }
                }, KnowSDKConstants.KNOW_MAX_ANNOUNCEMENT_FETCH_COUNT, true, KnowNuggetsSDK.PinnedLimits.NO)
            }
        }
        // The second timeout starts only after the first wait ends, so the whole call can take up
        // to twice the limit.
        val count = withTimeoutOrNull(KnowSDKConstants.KNOW_EVENT_LISTENER_TIMEOUT_MS) {
            suspendCancellableCoroutine<Long> { continuation ->
                sdk.setListenerForFeedCount(context) { total ->
                    if (continuation.isActive) continuation.resume(total)
                }
            }
        }
        // The count listener is removed on both outcomes, so it does not stay registered after
        // this call.
        sdk.removeListenerForFeedCount()
        // Only the count decides failure: without it the whole result is null, even when the
        // pinned announcements arrived.
        if (count == null) {
            sendKnowSDKAnalyticsEvent(context, KnowSDKConstants.KNOW_SDK_ANNOUNCEMENT_COUNT_TIMEOUT_EXCEED_FAILURE, "")
            return null
        }
        // Gson turns whatever the SDK returned into a JSON string, and a null pinned result is
        // stored as null. The Long count becomes a double because React Native maps carry numbers
        // that way, so 12 becomes 12.0.
        return Arguments.createMap().apply {
            putString(KnowSDKConstants.ANNOUNCEMENT_OBJECT, pinned?.let { Gson().toJson(it) })
            putDouble(KnowSDKConstants.TOTAL_ANNOUNCEMENT_COUNT, count.toDouble())
        }
    }

    /**
     * Sends one SDK event through the app's analytics, with the signed-in user's details.
     */
    fun sendKnowSDKAnalyticsEvent(
        context: Context, objectName: String, objectValue: String,
        event: String = KnowSDKConstants.KNOW_SDK_IMPRESSION,
        screenName: String = KnowSDKConstants.KNOW_SDK_LND_SCREEN
    ) {
        // User details are read on the caller's thread; only trackEvent runs on the background
        // scope, so this returns without waiting for the upload.
        val user = AppEnvironment.getUserDetails(context)
        val reporter = AnalyticsReporter(context.applicationContext)
        scope.launch {
            reporter.trackEvent(
                Constants.SCHEMA_VERSION, objectName, objectValue, 0.0, user.userId, user.storeId,
                user.tid, event, screenName, KnowSDKConstants.KNOW_SDK_ANALYTICS_EVENT,
                user.deviceId, user.appVersion
            )
        }
    }

    private fun contextNotAvailable() {
        // Sends an empty attribute map: the event name alone records that no activity was
        // available.
        NewRelic.recordCustomEvent(
            Constants.IM_APP_METRICS_EVENT_TYPE, KnowSDKConstants.KNOW_SDK_MAIN_ACTIVITY_CONTEXT_NOT_AVAILABLE,
            HashMap<String, Any>()
        )
    }
}
