package com.dorletec.events

import androidx.annotation.Keep
import dorletec.eventIds

/**
 * The id defaults to slot 3 of eventIds, distinct from every other event here.
 */
@Keep
internal data class DorletecIsValidatedEvent(override val id: String = eventIds[3], val isValidated: Boolean) : Event
