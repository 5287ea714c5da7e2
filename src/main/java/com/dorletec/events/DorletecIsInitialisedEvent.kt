package com.dorletec.events

import androidx.annotation.Keep
import dorletec.EventBus

/**
 * The id defaults to slot 2 of EventBus.evtKeys, distinct from every other event here.
 */
@Keep
internal data class DorletecIsInitialisedEvent(override val id: String = EventBus.evtKeys[2], val isInitialised: Boolean) : Event
