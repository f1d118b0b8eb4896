package com.ti.cloudagent.communication;

import com.ti.debug.engine.events.impl.ObjectEvent;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;

import org.json.JSONObject;

/**
 * Used for transferring the type of event and data from a JSONInterface, or generic
 * event type, to an object type of the specified type.
 * 
 */
public class ObjectEventAdapter<T> extends ObjectEvent<T>
{
    /**
     * Constructor for the event adapter
     * 
     * @param eventToAdapt the event to adapt to the new event type
     * @param dataTranslator the data translation interface
     */
    public ObjectEventAdapter(IObjectEvent<JSONObject> eventToAdapt,
            IJSONDataEventTranslator<T> dataTranslator)
    {
        // No listener is attached here. Subclasses attach and detach through registerForEvents and
        // unregisterForEvents.
        this.eventToAdapt = eventToAdapt;
        this.dataTranslator = dataTranslator;
    }

    /**
     * Add and remove use the same listener instance, so unregistering removes exactly the listener
     * that was added.
     */
    protected final void registerForEvents()
    {
        eventToAdapt.addIObjectEventListener(adaptingListener);
    }

    protected final void unregisterForEvents()
    {
        eventToAdapt.removeIObjectEventListener(adaptingListener);
    }

    // Event listener for responding to events in the event to adapt
    private final IObjectEventListener<JSONObject> adaptingListener = new IObjectEventListener<JSONObject>()
    {
        @Override
        public void onEvent(JSONObject data)
        {
            // A failure in translating or firing is printed and swallowed, so the source event
            // keeps delivering later data.
            try
            {
                T translatedData = dataTranslator.translate(data);
                fireEvent(translatedData);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    };

    private final IObjectEvent<JSONObject> eventToAdapt;
    private final IJSONDataEventTranslator<T> dataTranslator;
}
