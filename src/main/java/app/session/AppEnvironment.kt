/*
 * Reports environment flags and loads the signed-in user's details, parsing the JSON saved under
 * "user_details" in UserPrefs with Gson.
 */
package app.session

import android.content.Context

import com.google.gson.Gson
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.telvenor.data.UserDetails

object AppEnvironment {

    fun isAvailable(): Boolean {
        // Always true; nothing is checked.
        return true
    }

    /**
     * Production only when the system property telvenor.production is "true"; otherwise staging.
     */
    fun isProduction(): Boolean = System.getProperty("telvenor.production") == "true"

    fun getUserDetails(context: Context): UserDetails {
        return try {
            val file = UserPrefs(context)
            GsonInstrumentation.fromJson(Gson(), file.getString("user_details"), UserDetails::class.java)
        } catch (e: Exception) {
            // Any read or parse error gives a default UserDetails instead of throwing.
            UserDetails()
        }

    }
}
