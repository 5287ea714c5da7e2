package com.dorletec.events

import androidx.annotation.Keep
import dorletec.EventBus

/**
 * The id defaults to slot 3 of EventBus.evtKeys, distinct from every other event here.
 */
@Keep
internal data class DorletecIsValidatedEvent(override val id: String = EventBus.evtKeys[3], val isValidated: Boolean) : Event
