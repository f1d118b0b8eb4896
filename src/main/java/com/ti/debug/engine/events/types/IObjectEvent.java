package com.ti.debug.engine.events.types;

/**
 * An event that hands data of type T to its listeners.
 */
public interface IObjectEvent<T>
{
    public void addIObjectEventListener(IObjectEventListener<T> listener);

    public void removeIObjectEventListener(IObjectEventListener<T> listener);
}
