package com.dorletec.events

import androidx.annotation.Keep
import dorletec.eventIds

/**
 * The id defaults to slot 2 of eventIds, distinct from every other event here.
 */
@Keep
internal data class DorletecIsInitialisedEvent(override val id: String = eventIds[2], val isInitialised: Boolean) : Event
