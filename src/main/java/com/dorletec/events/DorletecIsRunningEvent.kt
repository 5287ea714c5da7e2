package com.dorletec.events

import androidx.annotation.Keep
import dorletec.eventIds

/**
 * The id defaults to slot 4 of eventIds, distinct from every other event here.
 */
@Keep
internal data class DorletecIsRunningEvent(override val id: String = eventIds[4], val isRunning: Boolean) : Event
