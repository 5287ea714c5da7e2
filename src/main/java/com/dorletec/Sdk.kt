package com.dorletec

import android.content.Context
import android.hardware.SensorManager
import android.location.LocationManager
import com.dorletec.events.DorletecIsInitialisedEvent
import com.dorletec.events.DorletecIsRunningEvent
import com.dorletec.events.DorletecNewJourneyEvent
import dorletec.ApiKeyValidator
import dorletec.EventBus
import dorletec.FileLogger
import dorletec.LocationControl
import dorletec.MockLocationDetector
import dorletec.SdkState
import dorletec.SensorSetup
import dorletec.StateRestorer
import dorletec.startPublishing
import dorletec.startStatusMonitor
import dorletec.startSyncing
import dorletec.syncDefaultState
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * The SDK's entry point for a host app.
 */
object Sdk {
    private var running = false
    private var initialised = false
    private var online = false

    var hasLocationProvider = false
        private set
    var dorletecPoint: DorletecLocation? = null
        private set
    var deviceUUID: String? = null
        private set

    // Points published in this journey.
    val dorletecPoints = mutableListOf<DorletecLocation>()

    /**
     * The initial value bypasses the setter and sends no event. Every later assignment dispatches
     * a new-journey event, even when the UUID is equal.
     */
    var journeyUuid: UUID = UUID.randomUUID()
        set(value) {
            field = value
            EventBus.dispatch(EventBus.evtKeys[1], DorletecNewJourneyEvent(newUuid = value))
        }

    /**
     * Sets the SDK up for the host app: services, the session's folder and log files, the engine's
     * state, the spoofing checks, the status monitor and the API key's validation. Sessions of
     * earlier runs are handed on to compression, and tracking resumes if it was on when the app
     * last stopped.
     */
    fun initialise(context: Context, apiKey: String) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences("dorletec", Context.MODE_PRIVATE)
        SdkState.appContext = appContext
        SdkState.apiKey = apiKey
        SdkState.locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        SdkState.sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        ApiKeyValidator.sharedPreferences = preferences
        // Made once and kept in preferences, so it stays the same across launches until the app's
        // data is cleared.
        deviceUUID = preferences.getString("deviceUUID", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceUUID", it).apply() }
        // The non-null default makes the !! hold when nothing is stored, giving "".
        SdkState.stateText = preferences.getString("state", "")!!
        SdkState.pendingPayload = preferences.getString("pendingPayload", "")!!

        val pendingDir = File(appContext.filesDir, "dorletec")
        FileLogger.pendingDir = pendingDir
        FileLogger.rawDir = File(pendingDir, "raw").apply { mkdirs() }
        FileLogger.cacheDir = File(pendingDir, "cache").apply { mkdirs() }
        // Runs before this launch's session folder is made, so that folder cannot be among those
        // handed on.
        FileLogger.moveStaleDirs()
        FileLogger.enqueueCompression(appContext)
        // The folder is "<millis>_<journeyUuid>". Neither part contains "_", so splitting the name
        // on "_" gives back the journey UUID.
        FileLogger.sessionTag = System.currentTimeMillis().toString()
        // Taken at initialise. A later journey change does not rename the folder.
        FileLogger.sessionId = journeyUuid
        val sessionDir = File(pendingDir, "${FileLogger.sessionTag}_${FileLogger.sessionId}").apply { mkdirs() }
        FileLogger.sessionDir = sessionDir
        // dorletec.txt lies above the session folders and spans launches. The other files belong
        // to this session.
        FileLogger.files["dorletec.txt"] = File(pendingDir, "dorletec.txt")
        for (name in listOf("dorletec_session.txt", "rust_bufferV1.csv", "dorletec_pointsV1.csv")) {
            FileLogger.files[name] = File(sessionDir, name)
        }

        // Blocks the caller until both finish. The restore must come second, or the default state
        // would overwrite the restored one.
        runBlocking {
            syncDefaultState()
            StateRestorer.restoreState()
        }
        MockLocationDetector.detectMockLocation(appContext)
        // Cancelling the previous monitor keeps a repeated initialise from running two of them.
        SdkState.statusMonitorJob?.cancel()
        SdkState.statusMonitorJob = startStatusMonitor()
        ApiKeyValidator.validateApiKey(apiKey)
        initialised = true
        EventBus.dispatch(EventBus.evtKeys[2], DorletecIsInitialisedEvent(isInitialised = true))
        // running can already be true here without start() in this process. The relaunch test
        // stores "wasRunning,true" and expects tracking to resume.
        if (running) {
            start()
        }
    }

    /**
     * Starts tracking: the motion sensors, location updates and the publishing and syncing loops.
     */
    fun start() {
        // Runs before the loops start, so they see running as true. They end once stop sets it
        // false.
        setRunning(true)
        SensorSetup.checkSensors()
        LocationControl.postEnableLocation()
        SdkState.publishingJob = startPublishing()
        SdkState.syncingJob = startSyncing()
    }

    /**
     * Stops tracking; the loops end by themselves. The engine's state is kept, a char a byte, for
     * the next initialise.
     */
    fun stop() {
        setRunning(false)
        // Before initialise there are no preferences, and nothing is written. Each byte 0..255
        // becomes the char of that code, e.g. 200 becomes U+00C8.
        ApiKeyValidator.sharedPreferences?.edit()
            ?.putString("pendingPayload", SdkState.hashBytes.map { it.toInt().toChar() }.joinToString(""))
            ?.apply()
        SensorSetup.unregisterListeners()
        LocationControl.postDisableLocation()
    }

    fun isRunning() = running

    /**
     * Persists the state line "wasRunning,<value>" so that the next initialise resumes tracking.
     */
    fun setRunning(value: Boolean) {
        running = value
        // Overwrites the line on every call.
        ApiKeyValidator.sharedPreferences?.edit()?.putString("state", "wasRunning,$value")?.apply()
        EventBus.dispatch(EventBus.evtKeys[4], DorletecIsRunningEvent(isRunning = value))
    }

    fun isInitialised() = initialised

    fun setValidated(value: Boolean) {
        ApiKeyValidator.validated = value
    }

    fun isOnline() = online

    fun setOnline(value: Boolean) {
        online = value
    }

    fun setHasLocationProvider(value: Boolean) {
        hasLocationProvider = value
    }

    fun setDorletecPoint(value: DorletecLocation) {
        dorletecPoint = value
    }
}
