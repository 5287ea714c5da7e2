/*
 * Callback contract that receives one non-null event of type E per onEvent call.
 */
package com.dorletec.events;

import androidx.annotation.Keep;

import org.jetbrains.annotations.NotNull;

@Keep
public interface EventListener<E extends Event> {
    @Keep
    void onEvent(@NotNull E event);
}
