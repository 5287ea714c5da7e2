package com.dorletec.events

import androidx.annotation.Keep
import dorletec.eventIds

/**
 * The id defaults to slot 6 of eventIds; sharing a slot with another event would merge their
 * identities.
 */
@Keep
internal data class DorletecHasLocationProviderEvent(override val id: String = eventIds[6], val hasLocationProvider: Boolean) : Event
