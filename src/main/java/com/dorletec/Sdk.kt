package com.dorletec

import com.dorletec.events.DorletecIsRunningEvent
import com.dorletec.events.DorletecNewJourneyEvent
import dorletec.ApiKeyValidator
import dorletec.EventBus
import java.util.UUID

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

    var journeyUuid: UUID = UUID.randomUUID()
        set(value) {
            field = value
            EventBus.dispatch(EventBus.evtKeys[1], DorletecNewJourneyEvent(newUuid = value))
        }

    fun isRunning() = running

    /**
     * Persists the state line "wasRunning,<value>" so that the next initialise resumes tracking.
     */
    fun setRunning(value: Boolean) {
        running = value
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
