/*
 * Sends a caught throwable to Firebase Crashlytics, first setting the given custom keys so they go
 * with the recorded report; callers use the companion directly, without an instance.
 */
package com.renrirel.knownuggetssdk

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.CustomKeysAndValues

abstract class CrashReporter {
    companion object CrashReporterCompanion {
        fun recordError(errorMap: CustomKeysAndValues, throwable: Throwable) {
            // Use Firebase Crashlytics directly
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKeys(errorMap)
            crashlytics.recordException(throwable)
        }
    }
}
