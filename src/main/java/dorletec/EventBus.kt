package dorletec

import com.dorletec.events.Event
import com.dorletec.events.EventListener

object EventBus {
    val evtKeys = arrayListOf(
        "DORLETEC_NEW_POINT",
        "DORLETEC_NEW_JOURNEY",
        "DORLETEC_IS_INITIALISED",
        "DORLETEC_IS_VALIDATED",
        "DORLETEC_IS_RUNNING",
        "DORLETEC_IS_ONLINE",
        "DORLETEC_HAS_LOCATION"
    )

    /**
     * Keyed by event name; a key may hold listeners of mixed event types.
     */
    var listeners = mutableMapOf<String, MutableList<EventListener<out Event>>>()

    /**
     * Call all listeners registered under [evtKey] with the data
     * provided in [event]
     */
    inline fun <reified E : Event> dispatch(evtKey: String, event: E) {
        // Listeners whose type argument differs from E are skipped silently, and an unregistered
        // key dispatches to nobody. The type argument is erased, so such a listener is only told
        // apart by the ClassCastException of its cast to its own event type.
        listeners[evtKey]
            ?.filterIsInstance<EventListener<E>>()
            ?.forEach {
                try {
                    it.onEvent(event)
                } catch (e: ClassCastException) {
                }
            }
    }
}
