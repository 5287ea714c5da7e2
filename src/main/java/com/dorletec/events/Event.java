package com.dorletec.events;

import androidx.annotation.Keep;

/**
 * Marker interface for events passed to an EventListener.
 */
@Keep
public interface Event {

}
