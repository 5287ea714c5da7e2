package com.dorletec.events

import androidx.annotation.Keep
import dorletec.eventIds
import java.util.UUID

/**
 * The id defaults to slot 1 of eventIds; newUuid identifies the journey just started.
 */
@Keep
internal data class DorletecNewJourneyEvent(override val id: String = eventIds[1], val newUuid: UUID) : Event
