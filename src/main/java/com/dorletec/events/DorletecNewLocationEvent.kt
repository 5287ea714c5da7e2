package com.dorletec.events

import androidx.annotation.Keep
import com.dorletec.DorletecLocation
import dorletec.eventIds

/**
 * The id defaults to slot 0 of eventIds, so eventIds needs at least one entry.
 */
@Keep
internal data class DorletecNewLocationEvent(override val id: String = eventIds[0], val newPoint: DorletecLocation) : Event
