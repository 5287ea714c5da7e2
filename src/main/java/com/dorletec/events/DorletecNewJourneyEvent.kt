package com.dorletec.events

import androidx.annotation.Keep
import dorletec.EventBus
import java.util.UUID

/**
 * The id defaults to slot 1 of EventBus.evtKeys; newUuid identifies the journey just started.
 */
@Keep
internal data class DorletecNewJourneyEvent(override val id: String = EventBus.evtKeys[1], val newUuid: UUID) : Event
