/*
 * Start marks live in a map keyed by segment name; end removes the entry, so each start pairs with
 * at most one end.
 */
package nc

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Times named segments of the app: start() marks the beginning, end() logs and returns the time
 * since that mark in milliseconds (-1 when the segment was never started).
 */
object AppMeasure {

    private const val TAG = "AppMeasure"
    /**
     * Concurrent map, so segments can start and end on different threads; starting a name again
     * overwrites its mark.
     */
    private val starts = ConcurrentHashMap<String, Long>()

    @JvmStatic
    fun start(source: String) {
        // elapsedRealtime is monotonic, so wall-clock changes do not distort durations.
        starts[source] = SystemClock.elapsedRealtime()
    }

    @JvmStatic
    fun end(source: String): Long {
        val start = starts.remove(source) ?: return -1L
        val duration = SystemClock.elapsedRealtime() - start
        Log.i(TAG, "segment $source took $duration ms")
        return duration
    }
}
