/*
 * Wraps the app's private SharedPreferences file, named after the package, for reading, writing
 * and removing strings. Writes and removals use apply(), so they are saved asynchronously.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences

class UserPrefs(private val context: Context) {

    fun putString(keyName: String, data: String) {
        getPreferences().edit().putString(keyName, data).apply()
    }

    fun getPreferences(): SharedPreferences {
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    fun remove(keyName: String) {
        getPreferences().edit().remove(keyName).apply()
    }

    // A missing key comes back as the text "null"
    fun getString(keyName: String): String {
        return getPreferences().getString(keyName, null).toString()
    }
}
