/*
 * Stores the signed-in user's details in UserPrefs as a single JSON string and clears them on
 * logout. SetupUser overwrites any earlier entry under the same key. Logout also signs the user
 * out of the KNOW SDK before removing that entry.
 */
package com.telvenor.rn_modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.gson.Gson
import com.newrelic.agent.android.instrumentation.Instrumented
import com.telvenor.feature.knowSDK.helpers.KnowSDKHelper
import app.session.UserPrefs

@Instrumented
class SessionModule(private var reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "SessionModule"

    @ReactMethod
    fun SetupUser(
        userId: String, name: String, mobile: String, role: String, storeId: String,
        city: String, tid: String, deviceId: String, appVersion: String,
    ) {
        // A new UserPrefs is created on each call, with the React context.
        val userPref = UserPrefs(reactContext)

        // The mobile argument is stored under the key "phone", so readers of this JSON must look
        // for phone rather than mobile.
        val user_details   = Gson()
            .toJson(
                mapOf(
                    "userId" to userId,
                    "name" to name,
                    "phone" to mobile,
                    "role" to role,
                    "storeId" to storeId,
                    "city" to city,
                    "tid" to tid,
                    "deviceId" to deviceId,
                    "appVersion" to appVersion
                )
            )

        // Writing to the same key replaces the previous user's details.
        userPref.putString("user_details", user_details)
    }

    @ReactMethod
    fun Logout() {
        // The SDK is signed out first, and then the stored user details are removed.
        KnowSDKHelper.logoutKNOW(reactContext)
        UserPrefs(reactContext).remove("user_details")
    }
}
