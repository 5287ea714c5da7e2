package com.dorletec.events

import androidx.annotation.Keep

/**
 * Interface for events passed to an EventListener; the id is the EventBus key the event is sent under.
 */
@Keep
interface Event {
    /**
     * Compared with EventBus.evtKeys, e.g. evtKeys[0] for a new point.
     */
    val id: String
}
