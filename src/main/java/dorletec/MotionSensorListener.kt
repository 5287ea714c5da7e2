/*
 * Builds one combined sensor sample in SdkState.sensorValues while the SDK is running. Each event
 * writes the current elapsed-realtime seconds plus SdkState.timeOffset to slot 0, then writes the
 * three axes of its sensor type. Once no slot holds 0.0, the sample is copied into sensorHistory,
 * written as a comma-joined line through FileLogger.logRustBuffer and replaced by a zeroed list.
 * The new list has ten slots when a magnetometer exists and seven otherwise.
 */
package dorletec

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.SystemClock
import com.dorletec.Sdk
import java.time.Duration

/**
 * Object implementing SensorEventListener to handle sensor data when changed.
 */
object MotionSensorListener : SensorEventListener {

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Accuracy changes are not used.
    }

    override fun onSensorChanged(event: SensorEvent) {

        // Events that arrive while the SDK is stopped are dropped, and any partly filled sample is
        // kept as it is.
        if (!Sdk.isRunning()) {
            return
        }

        val timestamp = Duration.ofNanos(SystemClock.elapsedRealtimeNanos())
        // Whole seconds plus the nanosecond remainder as a fraction; for example, 12_500_000_000
        // ns gives 12 + 500_000_000 / 1e9 = 12.5.
        val sensorTimestamp =
            timestamp.seconds + (timestamp.toNanos() - 1_000_000_000 * timestamp.seconds) / 1_000_000_000.0

        // Overwritten by every event, so a completed sample carries the time of the last event
        // that filled it.
        SdkState.sensorValues[0] = sensorTimestamp + SdkState.timeOffset

        // Determine event type
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                SdkState.sensorValues[1] = event.values[0].toDouble()
                SdkState.sensorValues[2] = event.values[1].toDouble()
                SdkState.sensorValues[3] = event.values[2].toDouble()
            }

            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                SdkState.sensorValues[4] = event.values[0].toDouble()
                SdkState.sensorValues[5] = event.values[1].toDouble()
                SdkState.sensorValues[6] = event.values[2].toDouble()
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                if (SdkState.magnetometer == null) {
                    FileLogger.log(
                        "This device has no accessible magnetometer, but somehow inside a magnetic sensor reading!",
                        "ERROR",
                        false
                    )
                } else {
                    SdkState.sensorValues[7] = event.values[0].toDouble()
                    SdkState.sensorValues[8] = event.values[1].toDouble()
                    SdkState.sensorValues[9] = event.values[2].toDouble()
                }
            }
        }

        // Wait until every value of the current sample has been filled in
        if (SdkState.sensorValues.any { it == 0.0 }) {
            // A real reading of exactly 0.0 looks the same as an empty slot and also holds the
            // sample back.
            return
        }

        // toList stores a snapshot, so the shared list can be replaced without altering the
        // history.
        SdkState.sensorHistory.add(SdkState.sensorValues.toList())

        // Create CSV line with all values comma-separated
        var sensorValuesString = ""
        for (v in SdkState.sensorValues) {
            // Leaves a trailing comma, for example "12.5,0.1,…,".
            sensorValuesString += "$v,"
        }

        sensorValuesString = sensorValuesString.replace("[", "")
        sensorValuesString = sensorValuesString.replace("]", "")

        FileLogger.logRustBuffer(sensorValuesString)

        // Reset values that get calculated
        SdkState.sensorValues = if (SdkState.magnetometer != null) {
            mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        } else {
            mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        }
    }
}
