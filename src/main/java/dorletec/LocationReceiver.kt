/*
 * Receives location updates from Android, storing each fix and its mock flag in SdkState. It
 * appends a four-value row to SdkState.sensorHistory and writes the same row as CSV through
 * FileLogger.logRustBuffer. A disabled provider is handed to LocationControl, while the enable and
 * status callbacks only log.
 */
package dorletec

import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

import java.time.Duration

object LocationReceiver : LocationListener {
    override fun onLocationChanged(location: Location) {
        SdkState.lastLocation = location
        // Mock detection uses isMock from API 31 and the deprecated flag below it; a mocked fix
        // sets mockedLocation.
        SdkState.mockedLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            location.isFromMockProvider
        }
        // Seconds since boot, shifted by the SDK's time offset
        val triggerInstant = Duration.ofNanos(SystemClock.elapsedRealtimeNanos())
        // Whole seconds plus the fractional remainder, plus timeOffset; for example,
        // 12_500_000_000 ns with an offset of 0 gives 12 + 0.5 = 12.5.
        val bootTriggerInstant =
            triggerInstant.seconds + ((triggerInstant.toNanos() - triggerInstant.seconds * 1_000_000_000) / (1_000_000_000.0) + SdkState.timeOffset)

        // location.time is in milliseconds, so 1500 ms becomes 1.5 s. Here timeOffset is
        // subtracted, whereas the boot-based time above adds it; the row order is fix time, boot
        // time, latitude, longitude.
        val positionLog = listOf(location.time / 1000.0 - SdkState.timeOffset, bootTriggerInstant, location.latitude, location.longitude)
        SdkState.sensorHistory.add(positionLog)
        FileLogger.logRustBuffer("${location.time / 1000.0 - SdkState.timeOffset},${bootTriggerInstant},${location.latitude},${location.longitude}")
    }

    override fun onProviderEnabled(provider: String) {
        FileLogger.log("Disabling Location provider: $provider", "INFO", false)
    }

    override fun onProviderDisabled(provider: String) {
        LocationControl.postDisableLocation()
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        FileLogger.log("Location provider: $provider status change: $status", "INFO", false)
    }
}
