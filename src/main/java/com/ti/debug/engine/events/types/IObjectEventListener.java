package com.ti.debug.engine.events.types;

/**
 * Listener for the data of an object event.
 */
public interface IObjectEventListener<T>
{
    /**
     * Called each time the event fires.
     */
    public void onEvent(T data);
}
