package com.renrirel.knownuggetssdk

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.a_2

abstract class CrashReporter {
    companion object CrashReporterCompanion {
        fun recordError(errorMap: a_2, throwable: Throwable) {
            // Use Firebase Crashlytics directly
            val crashlytics = FirebaseCrashlytics.getInstance()
            // Keys are set before the exception is recorded so the report carries them.
            crashlytics.setCustomKeys(errorMap)
            crashlytics.recordException(throwable)
        }
    }
}
