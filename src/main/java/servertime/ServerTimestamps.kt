/*
 * Callers put this one shared map into each write where a time field goes, instead of a reading of
 * the device clock.
 */
package servertime

import com.google.firebase.database.ServerValue

/**
 * Server-side timestamps for database writes: the value is replaced by the server's time when the
 * write is stored (EditShiftAttendanceView's "st" fields).
 */
object ServerTimestamps {
    val serverTimestamp: Map<String, String> = ServerValue.TIMESTAMP
}
