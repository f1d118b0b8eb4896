package com.ti.debug.engine.events.impl;

import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event that hands its data to every listener. Subclasses attach to their
 * source in registerForEvents when the first listener is added, and detach in
 * unregisterForEvents when the last one is removed.
 */
public class ObjectEvent<T> implements IObjectEvent<T>
{
    /**
     * Only the first add attaches; the same listener added twice is kept twice and called twice.
     */
    public synchronized void addIObjectEventListener(IObjectEventListener<T> listener)
    {
        listeners.add(listener);
        if(listeners.size() == 1) {
            registerForEvents();
        }
    }

    public synchronized void removeIObjectEventListener(IObjectEventListener<T> listener)
    {
        // Removing an unknown listener never detaches.
        if(listeners.remove(listener) && listeners.isEmpty()) {
            unregisterForEvents();
        }
    }

    /**
     * Hand the data to every listener.
     */
    public void fireEvent(T data)
    {
        // Not synchronized: this iterates a snapshot, so adds or removes during a fire don't
        // change it.
        for(IObjectEventListener<T> listener : listeners) {
            listener.onEvent(data);
        }
    }

    protected void registerForEvents()
    {
    }

    protected void unregisterForEvents()
    {
    }

    private final List<IObjectEventListener<T>> listeners = new CopyOnWriteArrayList<IObjectEventListener<T>>();
}
