package dorletec

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient

/**
 * Centralized state flags and configuration for the SDK.
 */
object SdkState {
    /**
     * Dividing a value by this gives units of 10^-7, e.g. 1.0 becomes 0.0000001.
     */
    var scale = 10_000_000.0
    var lastSyncTimeNanos = SystemClock.elapsedRealtimeNanos()
    var lastPublishTimeNanos = SystemClock.elapsedRealtimeNanos()
    var locationManager: LocationManager? = null
    var lastLocation: Location? = null
    var lastNmeaSentence: String? = null
    var locationEnabledFlag: Boolean = false
    var journeyResetJob: Job? = null
    var mockedLocation: Boolean = false
    var mockAppsInstalled: Boolean = false
    var mockSettingActive: Boolean = false
    var apiKey: String? = null
    var locationActive: Boolean = false
    var chosenSentenceType: String = ""
    var timeOffset: Double = 0.0

    var validationResult: Int? = null

    // Application context.
    @SuppressLint("StaticFieldLeak")
    var appContext: Context? = null

    // Hash values.
    var hashBytes: List<UByte> = emptyList()
        private set

    var publishingJob: Job? = null
    var syncingJob: Job? = null
    var statusMonitorJob: Job? = null

    /**
     * Allows updating the hash values.
     */
    fun setHashBytes(value: List<UByte>) {
        hashBytes = value
    }

    /**
     * The full ten-slot layout is the starting state even without a magnetometer; the seven-slot
     * form is only used after the first written sample.
     */
    var sensorValues: MutableList<Double> =
        // Initialize array of Double with default values
        //                     sensorTimestamp, acc_X, acc_Y, acc_Z, gyro_X, gyro_Y, gyro_Z, mag_X, mag_Y, mag_Z
        mutableListOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)

    /**
     * Grows by one copied sample per completed reading and is never trimmed here.
     */
    var sensorHistory: MutableList<List<Double>> =
        mutableListOf<List<Double>>()


    var accelerometer: Sensor? = null
    var magnetometer: Sensor? = null
    var gyroscope: Sensor? = null
    var sensorManager: SensorManager? = null
    var httpClient: OkHttpClient? = OkHttpClient.Builder().build()

    // Persisted state, one "id,value" entry per line.
    var stateText: String = ""
    var pendingPayload: String = ""
}
