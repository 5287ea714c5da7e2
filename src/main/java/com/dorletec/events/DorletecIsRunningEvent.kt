package com.dorletec.events

import androidx.annotation.Keep
import dorletec.EventBus

/**
 * The id defaults to slot 4 of EventBus.evtKeys, distinct from every other event here.
 */
@Keep
internal data class DorletecIsRunningEvent(override val id: String = EventBus.evtKeys[4], val isRunning: Boolean) : Event
