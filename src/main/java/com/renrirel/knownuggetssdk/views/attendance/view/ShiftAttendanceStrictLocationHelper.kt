package com.renrirel.knownuggetssdk.views.attendance.view

import app.config.OrgConfigCache

import android.content.Context

internal class ShiftAttendanceStrictLocationHelper {
    companion object {
        /**
         * Pre-fetches the locations for the shift
         */
        fun fetchLocationsForShift(context: Context) {
            // Called only for its side effect of loading the locations; the listener is empty, so
            // a failure goes unreported and a null task is skipped.
            OrgConfigCache.getConfigLocations(context)?.continueWith { 
                // The result is ignored
            }
        }

    }
}
