package com.dorletec.events

import androidx.annotation.Keep
import com.dorletec.DorletecLocation
import dorletec.EventBus

/**
 * The id defaults to slot 0 of EventBus.evtKeys, so evtKeys needs at least one entry.
 */
@Keep
internal data class DorletecNewLocationEvent(override val id: String = EventBus.evtKeys[0], val newPoint: DorletecLocation) : Event
