package com.dorletec.events

import androidx.annotation.Keep
import dorletec.eventIds

/**
 * The id defaults to slot 5 of eventIds, distinct from every other event here.
 */
@Keep
internal data class DorletecIsOnlineEvent(override val id: String = eventIds[5], val isOnline: Boolean) : Event
