/*
 * Turns accelerometer readings into shake events. A reading counts when one axis passes a fixed
 * magnitude and its sign is opposite to the last counted value on that axis. When the count
 * reaches eight times the sensitivity, onShake runs and counting restarts. A gap longer than
 * ShakeTiming's reset window also restarts it. start registers with the sensor manager and clears
 * state; stop unregisters.
 */
package app.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs

class ShakeDetector(private val listener: OnShakeListener, private val sensitivity: Int) : SensorEventListener {
    private var sensorManager: SensorManager? = null

    private var shakeCount = 0
    private var lastAccelX = 0f
    private var lastAccelY = 0f
    private var lastAccelZ = 0f
    private var lastEventTime = 0L
    private var lastShakeTime = 0L

    override fun onAccuracyChanged(
        sensor: Sensor,
        accuracy: Int
    ) {
    }

    private fun isAboveThreshold(value: Float): Boolean {
        return abs(value) > 13.042845f
    }

    private fun evaluateShake(eventTime: Long) {
        // With sensitivity 2, the sixteenth counted reading fires onShake.
        if (shakeCount >= sensitivity * 8) {
            reset()
            listener.onShake()
        }

        if (eventTime - lastShakeTime > ShakeTiming.getShakeResetWindow()) {
            reset()
        }
    }

    private fun recordShake(eventTime: Long) {
        lastShakeTime = eventTime
        shakeCount++
    }

    private fun reset() {
        shakeCount = 0
        lastAccelX = 0f
        lastAccelY = 0f
        lastAccelZ = 0f
    }

    fun start(manager: SensorManager) {
        val accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sensorManager = manager
        // Set so the first reading's interval is measured from -1, not from a timestamp left over
        // from an earlier run.
        lastEventTime = -1
        manager.registerListener(
            this, accelerometer,
            SensorManager.SENSOR_DELAY_UI
        )

        lastShakeTime = 0
        reset()
    }

    fun stop() {
        val manager = sensorManager
        if (manager != null) {
            manager.unregisterListener(this)
            sensorManager = null
        }
    }

    // Implements SensorEventListener
    override fun onSensorChanged(sensorEvent: SensorEvent) {
        // Skip events that arrive too soon after the previous one
        if (sensorEvent.timestamp - lastEventTime < ShakeTiming.getMinSampleInterval()) return

        val ax = sensorEvent.values[0]
        val ay = sensorEvent.values[1]
        // Remove gravity
        val az = (sensorEvent.values[2] - 9.80665f)

        lastEventTime = sensorEvent.timestamp
        // After reset the stored value is 0, so the product is 0 and the first strong reading on
        // an axis counts. Each reading counts at most once, on the first qualifying axis in x, y,
        // z order.
        if (isAboveThreshold(ax) && (lastAccelX * ax <= 0.0f)) {
            recordShake(sensorEvent.timestamp)
            lastAccelX = ax
        } else if (isAboveThreshold(ay) && (lastAccelY * ay <= 0.0f)) {
            recordShake(sensorEvent.timestamp)
            lastAccelY = ay
        } else if (isAboveThreshold(az) && (lastAccelZ * az <= 0.0f)) {
            recordShake(sensorEvent.timestamp)
            lastAccelZ = az
        }
        evaluateShake(sensorEvent.timestamp)
    }

    interface OnShakeListener {
        fun onShake()
    }
}
