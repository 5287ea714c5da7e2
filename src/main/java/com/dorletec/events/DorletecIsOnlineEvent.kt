package com.dorletec.events

import androidx.annotation.Keep
import dorletec.EventBus

/**
 * The id defaults to slot 5 of EventBus.evtKeys, distinct from every other event here.
 */
@Keep
internal data class DorletecIsOnlineEvent(override val id: String = EventBus.evtKeys[5], val isOnline: Boolean) : Event
