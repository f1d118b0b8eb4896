package com.ti.cloudagent.communication;

import org.json.JSONObject;

/**
 * Interface for translating JSON data in raw JSON objects into useable objects
 * based on the passed in template type
 */
public interface IJSONDataEventTranslator<T>
{
    /**
     * Translate the provided data into object type of T. The data will be in JSON
     * format.
     */
    public T translate(JSONObject data);
}
