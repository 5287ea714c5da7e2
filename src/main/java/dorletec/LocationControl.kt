package dorletec

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.dorletec.Sdk
import java.util.UUID
import kotlinx.coroutines.launch

object LocationControl {
    /**
     * The reset waits first, then clears the points only while holding stopMutex, so no other
     * holder of the lock sees the list half-cleared. A new journeyUuid and a null lastLocation
     * make the next fix start a fresh journey.
     */
    suspend fun resetJourney() {
        syncDefaultState()
        AppExecutors.stopMutex.acquire()
        Sdk.dorletecPoints.clear()
        AppExecutors.stopMutex.release()
        SdkState.sensorHistory.clear()
        Sdk.journeyUuid = UUID.randomUUID()
        SdkState.lastLocation = null
    }

    /**
     * This posts to the main handler, so the caller returns at once and the listeners are removed
     * on the main thread.
     */
    fun postDisableLocation() {
        AppExecutors.mainHandler.post(::disableLocation)
    }

    /**
     * This posts to the main handler, so the caller returns at once and the listeners are added on
     * the main thread.
     */
    fun postEnableLocation() {
        AppExecutors.mainHandler.post(::enableLocation)
    }

    /**
     * Disables the library from receiving any location updates
     */
    @SuppressLint("MissingPermission")
    fun disableLocation() {
        FileLogger.log("Disabling location services...", "INFO", false)
        if (SdkState.locationManager == null) {
            FileLogger.log("disableLocation | locationManager is null", "ERROR", false)
            return
        }

        // The location receiver and the NMEA listener are removed together, so neither keeps
        // feeding data after location is disabled.
        SdkState.locationManager?.removeUpdates(LocationReceiver)
        SdkState.locationManager?.removeNmeaListener(NmeaParser)

        SdkState.locationEnabledFlag = false
        // While tracking, wait for GPS to come back and switch location on again.
        AppExecutors.defaultScope.launch { DisableLocationTask.run() }

        // Reset these in the background, as well as flush the Dorletec Buffer
        SdkState.journeyResetJob = AppExecutors.defaultScope.launch { resetJourney() }
    }

    /**
     * Enables the library to start receiving location updates
     */
    @SuppressLint("MissingPermission")
    fun enableLocation() {
        if (SdkState.locationManager == null) {
            FileLogger.log("enableLocation | locationManager is null", "ERROR", false)
            return
        }

        val context = SdkState.appContext
        context?.let {
            // Nothing is registered without the fine location permission. A null appContext also
            // skips every step without logging.
            if (ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                FileLogger.log("Enabling location services...", "INFO", false)
                // Any earlier registration is removed first, so repeated enables leave exactly one
                // registration of each listener.
                SdkState.locationManager?.removeUpdates(LocationReceiver)
                // This asks for GPS updates at least 1 ms and 0.1 m apart, which in practice means
                // every fix the provider delivers.
                SdkState.locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1, 0.1f, LocationReceiver
                )
                SdkState.locationManager?.removeNmeaListener(NmeaParser)

                // From API 30 the executor overload is used, so NMEA callbacks run on the
                // context's main executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    SdkState.locationManager?.addNmeaListener(
                        it.mainExecutor, NmeaParser
                    )
                } else {
                    @Suppress("DEPRECATION")
                    SdkState.locationManager?.addNmeaListener(NmeaParser)
                }

                SdkState.locationEnabledFlag = true
                // This cancels a pending reset started by disableLocation, so it cannot clear data
                // from the session that is starting now.
                SdkState.journeyResetJob?.cancel()
            } else {
                FileLogger.log("Sdk does not have Fine Location permissions, and cannot start", "ERROR", false)
            }
        }
    }
}
