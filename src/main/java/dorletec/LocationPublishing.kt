package dorletec

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.dorletec.DorletecLocation
import com.dorletec.Sdk
import com.dorletec.SpoofingReport
import com.dorletec.events.DorletecHasLocationProviderEvent
import com.dorletec.events.DorletecIsOnlineEvent
import com.dorletec.events.DorletecNewLocationEvent
import com.dorletec.workers.TickWorker
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Primary location publishing engine that processes sensor data and GNSS updates.
 * 
 * This file contains the core data processing loops that:
 * - Publish location data (every 1 second)
 * - Send batched sensor data for processing (every 200 milliseconds)
 * - Monitor SDK status and system health
 * - Attach spoofing reports and journey information to published data
 */

/**
 * Main publishing loop that creates location data and schedules its transmission.
 * 
 * Runs a continuous loop executing at 1Hz while the SDK is running that:
 * - Determines whether to use sensor fusion (within distance) or GNSS data (outside distance)
 * - Processes sensor data through the native library when appropriate
 * - Creates DorletecLocation objects and updates global state
 * - Schedules a background TickWorker when a context and API key are available
 * 
 * @return Job handle for the publishing coroutine
 */
internal fun startPublishing(): Job {
    // Seed the timestamp so the first "Time since last publish" log measures from start-up, not
    // from zero.
    SdkState.lastPublishTimeNanos = SystemClock.elapsedRealtimeNanos()

    return AppExecutors.defaultScope.launch {
        while (Sdk.isRunning()) {
            FileLogger.log("Time since last publish: ${(SystemClock.elapsedRealtimeNanos()-SdkState.lastPublishTimeNanos).toDouble()/1000000000.0}", "VERBOSE", false)
            SdkState.lastPublishTimeNanos = SystemClock.elapsedRealtimeNanos()

            // A fresh timestamp for every iteration
            val currentTimestampMillis = Date().time

            var newLocation: DorletecLocation? = null
            // check if distance is enabled and if we are within sensor distance, if so process sensor data
            if (!SdkState.locationActive) {
                // Only checked while inactive, and nothing in this loop sets it back to false.
                // Once within distance, every later tick takes the sensor branch. Missing provider
                // or location falls back to an empty string and 0.0, 0.0.
                SdkState.locationActive = RustBridge.isWithinDistance(
                    SdkState.lastNmeaSentence ?: "",
                    SdkState.lastLocation?.latitude ?: 0.0,
                    SdkState.lastLocation?.longitude ?: 0.0
                )
            }

            if (SdkState.locationActive) {
                // Get through the Sensor data
                AppExecutors.dorletecMutex.acquire()
                // Runs under dorletecMutex so the syncing loop cannot replace hashBytes mid-call. The
                // result is read by index: 0 latitude, 1 longitude, 2 horizontal accuracy, 3
                // speed, 4 heading, 5 speed accuracy, 6 heading accuracy, 7 horizontal covariance.
                val result = try {
                    RustBridge.publishPositions(SdkState.hashBytes)
                } finally {
                    AppExecutors.dorletecMutex.release()
                }
                // No point creating a dorletec wrapper if there is no data
                if (!result[0].isNaN() && !result[1].isNaN()) {
                    val spoofingReport = SpoofingReport(
                        SdkState.mockedLocation,
                        SdkState.mockAppsInstalled,
                        SdkState.mockSettingActive)
                    // Create a dorletec location with the sensor data
                    newLocation = DorletecLocation(
                        latitude = result[0],
                        longitude = result[1],
                        timestamp = currentTimestampMillis,
                        spoofReport = spoofingReport,
                        horizontalAccuracy = result[2],
                        speed = result[3],
                        heading = result[4],
                        speedAccuracy = result[5],
                        headingAccuracy = result[6],
                        horizontalCovariance = result[7],
                        altitude = SdkState.lastLocation?.altitude ?: Double.NaN,
                        verticalAccuracy = SdkState.lastLocation?.verticalAccuracyMeters?.toDouble() ?: Double.NaN
                    )
                } else {
                    // Only latitude and longitude are checked for NaN. The other fields may still
                    // be NaN in a published point.
                    FileLogger.log("NaN From internal SDK (Most likely No GNSS received yet): [${result[0]}, ${result[1]}", "WARN", false)
                }
            } else {
                // If not process the GNSS data
                val lastLocation = SdkState.lastLocation
                if (lastLocation != null) {
                    // Get through the GNSS wrapper
                    val spoofingReport = SpoofingReport(
                        SdkState.mockedLocation,
                        SdkState.mockAppsInstalled,
                        SdkState.mockSettingActive)
                    // The GNSS path has no covariance, so it is always NaN here, and any missing
                    // Location field also becomes NaN.
                    newLocation = DorletecLocation(
                        latitude = lastLocation.latitude,
                        longitude = SdkState.lastLocation?.longitude ?: 0.0,
                        timestamp = currentTimestampMillis,
                        spoofReport = spoofingReport,
                        horizontalAccuracy = SdkState.lastLocation?.accuracy?.toDouble() ?: Double.NaN,
                        speed = SdkState.lastLocation?.speed?.toDouble() ?: Double.NaN,
                        heading = SdkState.lastLocation?.bearing?.toDouble() ?: Double.NaN,
                        speedAccuracy = SdkState.lastLocation?.speedAccuracyMetersPerSecond?.toDouble() ?: Double.NaN,
                        headingAccuracy = SdkState.lastLocation?.bearingAccuracyDegrees?.toDouble() ?: Double.NaN,
                        horizontalCovariance = Double.NaN,
                        altitude = SdkState.lastLocation?.altitude ?: Double.NaN,
                        verticalAccuracy = SdkState.lastLocation?.verticalAccuracyMeters?.toDouble() ?: Double.NaN
                    )
                } else {
                    // There's no location and there's no GNSS
                    FileLogger.log("Attempting to publish with no sensor data, and no GNSS data", "WARN", false)
                }
            }
            // send the point
            if (newLocation != null) {
                // put the point into the memory queue
                Sdk.dorletecPoints.add(newLocation)

                // round the latitude and longitude to the configured scale
                val scale = SdkState.scale
                // Apply scaling to latitude and longitude
                Sdk.setDorletecPoint(DorletecLocation(
                    latitude = kotlin.math.round(newLocation.latitude * scale) / scale,
                    longitude = kotlin.math.round(newLocation.longitude * scale) / scale,
                    timestamp = currentTimestampMillis,
                    spoofReport = SpoofingReport(
                        SdkState.mockedLocation,
                        SdkState.mockAppsInstalled,
                        SdkState.mockSettingActive),
                    horizontalAccuracy = newLocation.horizontalAccuracy,
                    speed = newLocation.speed,
                    heading = newLocation.heading,
                    speedAccuracy = newLocation.speedAccuracy,
                    headingAccuracy = newLocation.headingAccuracy,
                    horizontalCovariance = newLocation.horizontalCovariance,
                    altitude = newLocation.altitude,
                    verticalAccuracy = newLocation.verticalAccuracy
                ))

                // The scale is applied as a multiplier, not a count of places. For example, with
                // scale 100000, 51.123456 becomes round(5112345.6) / 100000 = 51.12346. The queue
                // keeps the unrounded point; only this published copy and its event are rounded.
                Sdk.dorletecPoint?.let {
                    // evtKeys[0] carries new-location events, and listeners receive the rounded
                    // point.
                    EventBus.dispatch(EventBus.evtKeys[0], DorletecNewLocationEvent(newPoint = it))
                }

                // Log the point to file
                var pointString: String = ""
                // CSV column order is lat, lon, timestamp in seconds (millis / 1000.0), speed,
                // altitude, heading, heading accuracy, speed accuracy, vertical accuracy,
                // horizontal accuracy, covariance, mock apps installed, mock setting active, mocked
                // location. Any reorder changes the file layout.
                pointString += "${newLocation.latitude},"
                pointString += "${newLocation.longitude},"
                pointString += "${newLocation.timestamp/1000.0},"
                pointString += "${newLocation.speed},"
                pointString += "${newLocation.altitude},"
                pointString += "${newLocation.heading},"
                pointString += "${newLocation.headingAccuracy},"
                pointString += "${newLocation.speedAccuracy},"
                pointString += "${newLocation.verticalAccuracy},"
                pointString += "${newLocation.horizontalAccuracy},"
                pointString += "${newLocation.horizontalCovariance},"
                pointString += if (SdkState.mockAppsInstalled) "true," else "false,"
                pointString += if (SdkState.mockSettingActive) "true," else "false,"
                pointString += if (SdkState.mockedLocation) "true" else "false"


                FileLogger.writeToFile(
                    name = "dorletec_pointsV1.csv",
                    data = pointString
                )
            }

            // if there is a context and key then schedule the tick worker
            val appContext = SdkState.appContext
            val apiKey = SdkState.apiKey
            if (appContext != null && apiKey != null) {
                // A new request is enqueued on every tick, roughly once a second. Each request
                // waits for a connected network and retries with a linear 30-second backoff.
                val workerRequest = OneTimeWorkRequestBuilder<TickWorker>()
                    .setInputData(
                        Data.Builder()
                            .putString("key.data.apiKey", apiKey)
                            .putString("key.data.journeyUuid", Sdk.journeyUuid.toString())
                            .build()
                    )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .addTag("tag.dorletec.worker")
                    .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        30, // backoff delay
                        TimeUnit.SECONDS // seconds
                    )
                    .build()

                 WorkManager.getInstance(appContext).enqueue(workerRequest)
            }

            // The delay follows the work, so the real period is 1 s plus the time the iteration
            // took.
            delay(1000L)
        }
    }
}

/**
 * Sensor data batch processing loop that sends collected data to the native library.
 * 
 * Runs a continuous loop every 200 milliseconds while the SDK is running that:
 * - Extracts and sorts all data from the sensor history queue by its first value
 * - Passes the batched data with the current hash bytes to the native library
 * - Stores the returned hash bytes
 * - Clears processed data from the sensor history queue
 * 
 * @return Job handle for the location update coroutine
 */
internal fun startSyncing(): Job {
    SdkState.lastSyncTimeNanos = SystemClock.elapsedRealtimeNanos()
    return AppExecutors.defaultScope.launch {
        while (Sdk.isRunning()) {
            FileLogger.log("Time since last update: ${(SystemClock.elapsedRealtimeNanos()-SdkState.lastSyncTimeNanos).toDouble()/1000000000.0}", "VERBOSE", false)
            SdkState.lastSyncTimeNanos = SystemClock.elapsedRealtimeNanos()
            // Snapshot the queue and sort ascending by each entry's first value before handing it
            // to the native side.
            val data = SdkState.sensorHistory.toList().sortedWith(FirstValueComparator())

            // Shares dorletecMutex with the publishing loop, so the hash swap and queue clear are not
            // interleaved with publishPositions. The permit is given back even when the call fails.
            AppExecutors.dorletecMutex.acquire()
            try {
                // The returned hash bytes replace the stored ones and feed the next sync and publish
                // calls.
                val newHashBytes = RustBridge.syncData(SdkState.hashBytes, data)
                SdkState.setHashBytes(newHashBytes)
                // Only the synced rows leave the queue; readings added since the snapshot wait for
                // the next pass.
                SdkState.sensorHistory.removeAll(data)
            } finally {
                AppExecutors.dorletecMutex.release()
            }
            // Batches are sent about five times a second, plus processing time.
            delay(200L)
        }
    }
}

/**
 * System monitoring loop that tracks SDK health and platform status.
 * 
 * Runs a continuous loop executing at 1Hz that:
 * - Monitors memory usage (warns if >90% used)
 * - Checks network connectivity (WiFi, Cellular, Ethernet)
 * - Verifies GPS availability (GPS or Network location providers)
 * - Dispatches events when connectivity or location availability changes
 * 
 * @return Job handle for the status monitoring coroutine
 */
internal fun startStatusMonitor(): Job = AppExecutors.defaultScope.launch {
    // Unlike the other loops, this one does not stop on Sdk.isRunning(). It ends only when its Job
    // is cancelled.
    while (true) {
        // detect memory usage
        val maxMemory = Runtime.getRuntime().maxMemory()
        val usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
        // The reserved heap less its free part is in use, so this is the percent of max heap not
        // in use. For example, max 512 MB with 470 MB used gives (1 - 0.918) * 100 = 8.2, which
        // warns with 91.8% used.
        val freeMemoryPercent = (1.0f - usedMemory.toFloat() / maxMemory.toFloat()) * 100f
        if (freeMemoryPercent <= 10f) {
            FileLogger.log("Low Memory: ${100.0 - freeMemoryPercent}% used memory", "WARN", false)
        }

        // detect internet connection
        SdkState.appContext?.let { context ->
            val wasOnline = Sdk.isOnline()
            // Online means the active network has Wi-Fi, cellular or Ethernet transport. No active
            // network, or null capabilities, counts as offline.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            val capabilities = cm.getNetworkCapabilities(network)
            Sdk.setOnline(
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            )
            // Only a change fires evtKeys[5], so a steady state sends no repeated events.
            if (wasOnline != Sdk.isOnline()) {
                EventBus.dispatch(EventBus.evtKeys[5], DorletecIsOnlineEvent(isOnline = Sdk.isOnline()))
            }

            // check if GPS is enabled
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Any exception from the provider query counts as disabled rather than stopping the
            // monitor loop.
            val isGpsEnabled = try {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (e: Exception) {
                false
            }
            val isNetworkEnabled = try {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (e: Exception) {
                false
            }
            val hasLocationProvider = isGpsEnabled || isNetworkEnabled
            // The event fires before the stored value is updated, only on change, and uses
            // evtKeys[6].
            if (hasLocationProvider != Sdk.hasLocationProvider) {
                EventBus.dispatch(
                    EventBus.evtKeys[6],
                    DorletecHasLocationProviderEvent(hasLocationProvider = hasLocationProvider)
                )
                Sdk.setHasLocationProvider(hasLocationProvider)
            }
        }

        delay(1000L)
    }
}
