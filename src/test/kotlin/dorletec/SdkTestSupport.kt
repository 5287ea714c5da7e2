package dorletec

import com.dorletec.Sdk
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/**
 * Waits up to [seconds] for [condition] (one that throws, on a file not yet written, is not met),
 * idling the main looper in between.
 */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    // The 1000L keeps the product in Long, so large values cannot overflow Int.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!runCatching(condition).getOrDefault(false)) {
        // A timeout throws IllegalStateException; a condition met on the first call never sleeps.
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/**
 * Puts the SDK's singletons back as a fresh process has them, ending its loops.
 */
fun resetSdk() {
    Sdk.setRunning(false)
    runBlocking {
        // Joining, not just cancelling, ensures no loop is still writing to the fields cleared
        // below.
        listOfNotNull(SdkState.publishingJob, SdkState.syncingJob, SdkState.statusMonitorJob, SdkState.journeyResetJob).forEach { it.cancelAndJoin() }
    }
    EventBus.listeners.clear()
    SdkState.locationActive = false
    SdkState.lastLocation = null
    SdkState.lastNmeaSentence = null
    SdkState.chosenSentenceType = ""
    SdkState.sensorHistory.clear()
    SdkState.mockedLocation = false
    SdkState.httpClient = OkHttpClient.Builder().build()
}
