/*
 * Picks the magnetometer, uncalibrated gyroscope and uncalibrated accelerometer from the system
 * sensor manager, stores them in shared SdkState fields and registers MotionSensorListener for
 * each one found. checkSensors fills those fields, and unregisterListeners detaches the listener
 * and nulls them again. Both methods read SdkState.sensorManager, which must be set before the
 * call, or sensor selection is skipped. A missing accelerometer or gyroscope is logged as an
 * error, while a missing magnetometer only earns a warning.
 */
package dorletec

import android.hardware.Sensor
import android.hardware.SensorManager

object SensorSetup {
    fun checkSensors() {
        if (SdkState.sensorManager == null) {
            FileLogger.log("checkSensors | sensorManager is null", "ERROR", false)
        } else {
            // Magnetometer
            val magSensors = SdkState.sensorManager?.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)
            // The default sensor is preferred and the first listed sensor is the fallback. When
            // both are absent, nothing assigns null here, so the field keeps whatever value an
            // earlier call left in it.
            val defaultMagSensor = SdkState.sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            if (defaultMagSensor != null) {
                SdkState.magnetometer = defaultMagSensor
            } else {
                if ((magSensors?.size ?: 0) > 0) {
                    SdkState.magnetometer = magSensors?.get(0)
                } else {
                    FileLogger.log("This device has no accessible magnetometer, dorletec will operate in a reduced capacity", "WARN", false)
                    // Only a missing magnetometer seeds sensorValues, here with seven zeros.
                    SdkState.sensorValues = mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
                }
            }

            // Gyroscope
            val gyroSensors = SdkState.sensorManager?.getSensorList(Sensor.TYPE_GYROSCOPE_UNCALIBRATED)
            // Only the uncalibrated gyroscope type is queried, in both the default and the list
            // lookup. A device that exposes only the calibrated gyroscope therefore ends up with
            // no gyroscope here and hits the error log below.
            val uncalGyroSensor = SdkState.sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED)
            if (uncalGyroSensor != null) {
                SdkState.gyroscope = uncalGyroSensor
            } else {
                if ((gyroSensors?.size ?: 0) > 0) {
                    SdkState.gyroscope = gyroSensors?.get(0)
                } else {
                    FileLogger.log("This device has no accessible gyroscope, dorletec will operate in a reduced capacity", "WARN", false)
                }
            }

            // Accelerometer
            val accSensors = SdkState.sensorManager?.getSensorList(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)
            val uncalAccSensor = SdkState.sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)
            if (uncalAccSensor != null) {
                SdkState.accelerometer = uncalAccSensor
            } else {
                if ((accSensors?.size ?: 0) > 0) {
                    SdkState.accelerometer = accSensors?.get(0)
                } else {
                    FileLogger.log("This device has no accessible accelerometer, dorletec will operate in a reduced capacity", "WARN", false)
                }
            }
        }
        // Warn the developer if the Sdk platform will be unable to operate.
        if (SdkState.accelerometer == null || SdkState.gyroscope == null) {
            // These checks read the SdkState fields rather than the lookups above. They still run
            // when sensorManager is null and then report whatever earlier calls left in the
            // fields.
            FileLogger.log("This device does not support Sdk, as the SDK cannot access at least an Accelerometer & Gyroscope.", "ERROR", false)
        }

        if (SdkState.magnetometer == null) {
            FileLogger.log("This supports Sdk in a limited format, as the SDK has no access to a magnetometer (magnetic compass)", "WARN", false)
        }

        // Register the listeners
        SdkState.accelerometer?.let {
            // Every sensor shares MotionSensorListener at SENSOR_DELAY_UI. With a null
            // sensorManager the ?. call skips registration without any log.
            SdkState.sensorManager?.registerListener(
                MotionSensorListener,
                it,
                SensorManager.SENSOR_DELAY_UI
            )
        }
        SdkState.gyroscope?.let {
            SdkState.sensorManager?.registerListener(
                MotionSensorListener,
                it,
                SensorManager.SENSOR_DELAY_UI
            )
        }
        SdkState.magnetometer?.let {
            SdkState.sensorManager?.registerListener(
                MotionSensorListener,
                it,
                SensorManager.SENSOR_DELAY_UI
            )
        }
    }

    /**
     * Unregistering nulls each field, so a following checkSensors selects sensors afresh. The
     * fields are nulled even when sensorManager is null and nothing was actually unregistered.
     */
    fun unregisterListeners() {
        if (SdkState.sensorManager == null) {
            FileLogger.log("unregisterListeners | sensorManager is null", "ERROR", false)
        }

        if (SdkState.accelerometer != null) {
            SdkState.accelerometer?.let {
                SdkState.sensorManager?.unregisterListener(
                    MotionSensorListener,
                    it
                )
            }
            SdkState.accelerometer = null
        }
        if (SdkState.gyroscope != null) {
            SdkState.gyroscope?.let {
                SdkState.sensorManager?.unregisterListener(
                    MotionSensorListener,
                    it
                )
            }
            SdkState.gyroscope = null
        }
        if (SdkState.magnetometer != null) {
            SdkState.magnetometer?.let {
                SdkState.sensorManager?.unregisterListener(
                    MotionSensorListener,
                    it
                )
            }
            SdkState.magnetometer = null
        }
    }
}
