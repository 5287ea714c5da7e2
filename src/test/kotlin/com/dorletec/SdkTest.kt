package com.dorletec

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.dorletec.events.DorletecIsOnlineEvent
import com.dorletec.events.DorletecNewJourneyEvent
import com.dorletec.events.DorletecNewLocationEvent
import com.dorletec.events.Event
import com.dorletec.events.EventListener
import com.dorletec.workers.TickWorker
import com.dorletec.workers.UploadWorker
import dorletec.ApiKeyValidator
import dorletec.AppExecutors
import dorletec.EventBus
import dorletec.FileLogger
import dorletec.MotionSensorListener
import dorletec.RustBridge
import dorletec.SdkState
import dorletec.resetSdk
import dorletec.waitFor
import java.io.File
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val locationManager = context.getSystemService(LocationManager::class.java)!!
    private val sensorManager = context.getSystemService(SensorManager::class.java)!!
    /**
     * Listeners run on background threads while the test reads the list.
     */
    private val events = CopyOnWriteArrayList<Event>()

    private val points get() = events.filterIsInstance<DorletecNewLocationEvent>().map { it.newPoint }
    /**
     * True while any location listener is registered.
     */
    private val tracking get() = shadowOf(locationManager).getLocationUpdateListeners().isNotEmpty()

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        for (type in listOf(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED, Sensor.TYPE_GYROSCOPE_UNCALIBRATED)) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type))
        }
        for (key in EventBus.evtKeys) {
            EventBus.listeners[key] = mutableListOf(EventListener<Event> { events.add(it) })
        }
    }

    @After
    fun tearDown() = resetSdk()

    private fun fix(latitude: Double, longitude: Double, mock: Boolean = false) =
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            // 1_785_000_000_000 ms appears in the buffer rows as 1_785_000_000.0 seconds.
            time = 1_785_000_000_000
            isMock = mock
        })

    // Runs the only work of this worker class once its network constraint is met.
    private fun runWork(worker: Class<*>): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        // The work is enqueued in the background, so its tag may not be there at once.
        waitFor { workManager.getWorkInfosByTag(worker.name).get().isNotEmpty() }
        val id = workManager.getWorkInfosByTag(worker.name).get()[0].id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        return workManager.getWorkInfoById(id).get()!!
    }

    private fun motion(type: Int, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(type), values).build()
    )

    @Test
    fun trackingPublishesFixesAndLogsTheSession() {
        // A listener of another event type under the same key is skipped.
        EventBus.listeners[EventBus.evtKeys[0]]!!.add(0, EventListener<DorletecIsOnlineEvent> { events.add(it) })
        Sdk.initialise(context, "key")
        Sdk.start()
        waitFor { tracking }

        fix(51.123456789, -0.987654321)
        motion(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED, 0.1f, 0.2f, 9.8f, 0f, 0f, 0f)
        motion(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, 0.5f, 0.25f, 0.125f, 0f, 0f, 0f)
        waitFor { points.isNotEmpty() }

        // Published points are rounded to 7 decimals: 51.123456789 becomes 51.1234568, and
        // -0.987654321 becomes -0.9876543.
        assertEquals(51.1234568, points[0].latitude, 0.0)
        assertEquals(-0.9876543, points[0].longitude, 0.0)
        assertFalse(points[0].spoofReport.mockedLocation)
        val session = FileLogger.sessionDir!!
        // The points file keeps the fix at full precision.
        waitFor { File(session, "dorletec_pointsV1.csv").readText().startsWith("51.123456789,-0.987654321,") }
        waitFor {
            val lines = File(session, "rust_bufferV1.csv").readLines()
            // The time renders as "1.785E9". The floats appear widened to double, e.g. 0.1f as
            // 0.10000000149011612.
            lines.any { it.startsWith("${1_785_000_000.0},") && it.endsWith(",51.123456789,-0.987654321") } &&
                lines.any { it.endsWith(",0.10000000149011612,0.20000000298023224,9.800000190734863,0.5,0.25,0.125,") }
        }
    }

    @Test
    fun stopEndsTheLoopsAndReleasesSensorsAndLocation() = runBlocking {
        Sdk.initialise(context, "key")
        Sdk.start()
        waitFor { tracking }

        Sdk.stop()
        // Bounds the wait, so loops that never end fail the test instead of hanging it.
        withTimeout(3_000) {
            SdkState.publishingJob!!.join()
            SdkState.syncingJob!!.join()
        }
        // Counted after both loops have ended, so any later growth comes from the fix below.
        val published = points.size
        waitFor { !tracking }

        assertFalse(shadowOf(sensorManager).hasListener(MotionSensorListener))
        fix(51.0, 0.0)
        Thread.sleep(1_200)
        assertEquals(published, points.size)
    }

    @Test
    fun gpsOffResetsTheJourneyAndGpsOnEnablesLocationAgain() {
        Sdk.initialise(context, "key")
        Sdk.start()
        waitFor { tracking }
        val journey = Sdk.journeyUuid

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        waitFor { !tracking && events.any { it is DorletecNewJourneyEvent } }
        assertNotEquals(journey, Sdk.journeyUuid)

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Both a listener and the flag must come back after the provider is re-enabled.
        waitFor { tracking && SdkState.locationEnabledFlag }
    }

    @Test
    fun nextLaunchRestoresTheEngineStateAndResumesTracking() {
        Sdk.initialise(context, "key")
        Sdk.start()
        waitFor { tracking }
        // The sentence arrives while the syncing loop waits for the engine with its snapshot taken.
        runBlocking { AppExecutors.dorletecMutex.acquire() }
        Thread.sleep(500)
        shadowOf(locationManager).simulateNmeaMessage("\$GPRMC,120000.00,A,5130.0000,N,00007.5000,W,0.1,90.0,010826,,,A*6C", 1_000)
        // Delivers the NMEA message to its main-thread listener.
        ShadowLooper.idleMainLooper()
        AppExecutors.dorletecMutex.release()
        // 5130.0000 N is 51 + 30/60 = 51.5.
        waitFor { RustBridge.publishPositions(SdkState.hashBytes)[0] == 51.5 }
        // Taken before stop, since stop resets the journey and empties the hash bytes.
        val state = SdkState.hashBytes
        Sdk.stop()
        waitFor { events.any { it is DorletecNewJourneyEvent } && SdkState.hashBytes.isEmpty() }
        // As if the app had been killed while tracking.
        context.getSharedPreferences("dorletec", Context.MODE_PRIVATE).edit().putString("state", "wasRunning,true").commit()

        Sdk.initialise(context, "key")

        // The engine state comes back from the stored pendingPayload.
        assertEquals(state, SdkState.hashBytes)
        assertTrue(Sdk.isRunning())
        waitFor { tracking }
        assertTrue(SdkState.publishingJob!!.isActive && SdkState.syncingJob!!.isActive)
    }

    @Test
    fun spoofingChecksReachThePublishedReport() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.mock"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.mock" }
            // Any installed package asking for this permission counts as a mock app.
            requestedPermissions = arrayOf("android.permission.ACCESS_MOCK_LOCATION")
        })
        // With the setting at "0", mockSettingActive stays false.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, "0")
        Sdk.initialise(context, "key")
        Sdk.start()
        waitFor { tracking }

        fix(48.0, 11.0, mock = true)
        waitFor { points.isNotEmpty() }

        val report = points[0].spoofReport
        assertTrue(report.mockedLocation && report.mockAppsInstalled)
        assertFalse(report.mockSettingActive)
    }

    @Test
    fun logLinesGoToTheGlobalAndSessionLogsByLevel() {
        Sdk.initialise(context, "key")
        val global = File(FileLogger.pendingDir, "dorletec.txt")
        val session = File(FileLogger.sessionDir, "dorletec_session.txt")

        // The third argument true writes to the global log only. VERBOSE lines are written
        // nowhere.
        FileLogger.log("both logs", "INFO", false)
        FileLogger.log("global log only", "WARN", true)
        FileLogger.log("no log", "VERBOSE", false)

        // The lines are written in the background, in no set order.
        waitFor {
            global.readText().contains("global log only") && global.readText().contains("| INFO | both logs") &&
                session.readText().contains("both logs")
        }
        assertFalse(session.readText().contains("global log only"))
        assertFalse(global.readText().contains("no log") || session.readText().contains("no log"))
    }

    @Test
    fun refusedKeyIsStoredAndKillsTheProcessOnlyWhileRunning() {
        val preferences = context.getSharedPreferences("dorletec", Context.MODE_PRIVATE)
        Sdk.initialise(context, "refused-key")
        // The default of -1 tells a missing entry from the stored 0.
        waitFor { preferences.getLong("refused-key", -1) == 0L }
        // Not running, so the refused key does not kill the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))

        Sdk.start()
        assertFalse(ApiKeyValidator.validateApiKey("refused-key").get())
        waitFor { ShadowProcess.wasKilled(Process.myPid()) }
        assertFalse(ApiKeyValidator.validated)
    }

    @Test
    fun finishedSessionIsArchivedAndUploadedAtTheNextLaunch() {
        Sdk.initialise(context, "key")
        val session = FileLogger.sessionDir!!
        Sdk.start()
        waitFor { tracking }
        fix(51.5, -0.125)
        waitFor { File(session, "dorletec_pointsV1.csv").readLines().size == 3 }
        Sdk.stop()
        // Nothing more is written to the session after the loop ends.
        runBlocking { SdkState.publishingJob!!.join() }

        // This launch hands the first session on.
        Sdk.initialise(context, "key")
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(UploadWorker::class.java).state)

        val record = File("target/backend/uploads/${session.name}.tar.gz.json")
        // The archive leaves the cache once it is uploaded.
        waitFor { record.exists() && !File(FileLogger.cacheDir, "${session.name}.tar.gz").exists() }
        val upload = JSONObject(record.readText())
        assertEquals(3, upload.getInt("count"))
        assertEquals(session.name.split("_")[1], upload.getString("journey_uuid"))
        assertEquals(Sdk.deviceUUID, upload.getString("device_uuid"))
        assertFalse(File(FileLogger.rawDir, session.name).exists())
    }

    @Test
    fun rejectedUploadIsRetriedAndKeepsTheArchive() {
        // Every request gets a 503 without reaching the network.
        SdkState.httpClient = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503).message("Unavailable")
                .body("".toResponseBody()).build()
        }.build()
        // The worker takes the folder and the name without ".tar.gz".
        val archive = File(context.cacheDir, "1_journey.tar.gz").apply { writeText("archive") }
        val upload = TestWorkerBuilder.from(context, UploadWorker::class.java, Executors.newSingleThreadExecutor())
            .setInputData(workDataOf("key.file.cachePath" to archive.parent, "key.file.fileName" to "1_journey")).build()

        assertEquals(ListenableWorker.Result.retry(), upload.doWork())
        assertTrue(archive.exists())
    }

    @Test
    fun tickIsRecordedForTheJourney() {
        Sdk.initialise(context, "tick-key")
        Sdk.start()

        assertEquals(WorkInfo.State.SUCCEEDED, runWork(TickWorker::class.java).state)
        // Matches the stored line exactly, including the ": " spacing.
        val tick = """{"api_key": "tick-key", "journey_uuid": "${Sdk.journeyUuid}"}"""
        assertTrue(File("target/backend/ticks.jsonl").readLines().contains(tick))
    }

    @Test
    fun tickWithNoAnswerIsRetried() {
        SdkState.httpClient = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = throw UnknownHostException(hostname)
        }).build()
        // Built without input, so the payload lacks both names.
        val tick = TestWorkerBuilder.from(context, TickWorker::class.java, Executors.newSingleThreadExecutor()).build()

        assertEquals(ListenableWorker.Result.retry(), tick.doWork())
    }
}
