package com.dorletec.events

import androidx.annotation.Keep
import dorletec.EventBus

/**
 * The id defaults to slot 6 of EventBus.evtKeys; sharing a slot with another event would merge their
 * identities.
 */
@Keep
internal data class DorletecHasLocationProviderEvent(override val id: String = EventBus.evtKeys[6], val hasLocationProvider: Boolean) : Event
