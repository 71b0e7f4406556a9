/*
 * Constants computed once, when the object is first used, and exposed through getters.
 */
package app.util

import java.util.concurrent.TimeUnit

/**
 * Time limits of [ShakeDetector], in nanoseconds like SensorEvent.timestamp: readings closer than
 * the sample interval are skipped, and counted swings further apart than the reset window start
 * the count again.
 */
object ShakeTiming {
    /**
     * 20 ms, i.e. 20,000,000 ns.
     */
    private val minSampleInterval = TimeUnit.MILLISECONDS.toNanos(20)
    /**
     * 3 s, i.e. 3,000,000,000 ns.
     */
    private val shakeResetWindow = TimeUnit.SECONDS.toNanos(3)

    fun getMinSampleInterval(): Long = minSampleInterval

    fun getShakeResetWindow(): Long = shakeResetWindow
}
