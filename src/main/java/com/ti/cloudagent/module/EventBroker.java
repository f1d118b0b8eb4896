/*
 * Wraps a JSON connection on a given port as a client: fireEvent and registerData send a name and
 * a value as a two-element array under a named call and discard the reply, while fetchData sends
 * only the name and reads the reply's "data" field as the requested type. onEvent hands out one
 * cached IObjectEvent per event name, pairing the connection's event source with a translator that
 * extracts "data" the same way. Only JSONObject, JSONArray, String and Integer are handled as
 * value types.
 */
package com.ti.cloudagent.module;

import com.ti.cloudagent.communication.IJSONDataEventTranslator;
import com.ti.cloudagent.communication.JSONInterface;
import com.ti.cloudagent.communication.ObjectEventAdapter;
import com.ti.debug.engine.events.types.IObjectEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches events and data through a JSON connection to the event broker.
 *
 */
public class EventBroker 
{
	/**
	 * Created once in the constructor and shared by every call and event subscription; close shuts
	 * it down for all of them.
	 */
	private JSONInterface connection;
	
	public EventBroker(int port)
	{
		connection = new JSONInterface(port, "EventBroker");
	}
	
	public void close()
	{
		connection.close();
	}
	
	public CompletableFuture<Void> fireEvent(String eventName, JSONObject data)
	{
		JSONArray args = new JSONArray();
		args.put(eventName);
		args.put(data);
		
		// Mapping the reply to null makes the future signal completion only, while a failed call
		// still completes it exceptionally through thenApply.
		return connection.call("fireEvent", args).thenApply(r -> { return null; });
	}
	
	public CompletableFuture<Void> fireEvent(String eventName, JSONArray data)
	{
		JSONArray args = new JSONArray();
		args.put(eventName);
		args.put(data);
		return connection.call("fireEvent", args).thenApply(r -> { return null; });
	}
	
	public CompletableFuture<Void> fireEvent(String eventName, String data)
	{
		JSONArray args = new JSONArray();
		args.put(eventName);
		args.put(data);
		return connection.call("fireEvent", args).thenApply(r -> { return null; });		
	}
	
	/**
	 * The value goes in as a JSON number, so fireEvent("x", 5) sends ["x",5] under "fireEvent".
	 */
	public CompletableFuture<Void> fireEvent(String eventName, int data)
	{
		JSONArray args = new JSONArray();
		args.put(eventName);
		args.put(data);
		return connection.call("fireEvent", args).thenApply(r -> { return null; });		
	}
	
	public CompletableFuture<Void> registerData(String dataName, JSONObject data)
	{
		JSONArray args = new JSONArray();
		args.put(dataName);
		args.put(data);
		
		return connection.call("registerData", args).thenApply(r -> { return null; });		
	}
	
	public CompletableFuture<Void> registerData(String dataName, JSONArray data)
	{
		JSONArray args = new JSONArray();
		args.put(dataName);
		args.put(data);
		return connection.call("registerData", args).thenApply(r -> { return null; });
	}
	
	public CompletableFuture<Void> registerData(String dataName, String data)
	{
		JSONArray args = new JSONArray();
		args.put(dataName);
		args.put(data);
		return connection.call("registerData", args).thenApply(r -> { return null; });
	}
	
	public CompletableFuture<Void> registerData(String dataName, int data)
	{
		JSONArray args = new JSONArray();
		args.put(dataName);
		args.put(data);
		return connection.call("registerData", args).thenApply(r -> { return null; });
	}	
	
	public <T> CompletableFuture<T> fetchData(String dataName, Class<T> type)
	{
		JSONArray args = new JSONArray();
		args.put(dataName);
			
		// The getters throw JSONException when "data" is missing or of another type, which
		// completes the returned future exceptionally.
		return connection.call("fetchData", args)
			.thenApply(response -> {
				if(type == JSONObject.class) {
					@SuppressWarnings("unchecked")
					T result = (T)response.getJSONObject("data");
					return result;
				} else if(type == JSONArray.class) {
					@SuppressWarnings("unchecked")
					T result = (T)response.getJSONArray("data");
					return result;					
				}else if(type == String.class) {
					@SuppressWarnings("unchecked")
					T result = (T)response.getString("data");
					return result;					
				} else if(type == Integer.class) {
					// getInt returns a primitive, so it is boxed to Integer before the unchecked
					// cast to T.
					@SuppressWarnings("unchecked")
					T result = (T)((Integer)response.getInt("data"));
					return result;										
				} else {
					// The type is checked only after the reply arrives, so the call is still sent
					// and the future then fails with this exception.
					throw new JSONException("Unsupported type");
				}
			});
	}	
	
	/**
	 * Holds adapters of every value type under Object; the first type requested for a name fixes
	 * its translator, and later requests with another type get that same adapter through an
	 * unchecked cast.
	 */
	private Map<String, IObjectEvent<Object>> events = Collections.synchronizedMap(new HashMap<>());
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> IObjectEvent<T> onEvent(String eventName, Class<T> type)
	{	
		// The lookup without the lock is the fast path; the second lookup inside
		// synchronized(this) keeps two threads from both building and storing an adapter for the
		// same name.
		IObjectEvent<T> event = (IObjectEvent<T>)events.get(eventName);
		
		if(null == event) {
			synchronized(this) {
				event = (IObjectEvent<T>)events.get(eventName);
				if(null == event) {
					// For an unsupported type, createTranslator throws here before anything is
					// stored, so the name stays uncached.
					event = new ObjectEventAdapter(connection.onEvent(eventName), createTranslator(type));
					events.put(eventName, (IObjectEvent<Object>)event);
				}
			}
		}
		
		return event;
	}
	
	@SuppressWarnings("unchecked")
	private <T> IJSONDataEventTranslator<T> createTranslator(Class<T> type)
	{
		if(type == JSONObject.class) {
			return (IJSONDataEventTranslator<T>) new IJSONDataEventTranslator<JSONObject>()
			{
				@Override
				public JSONObject translate(JSONObject event)
				{
					return event.getJSONObject("data");
				}
			};
		} else if(type == JSONArray.class) {
			return (IJSONDataEventTranslator<T>) new IJSONDataEventTranslator<JSONArray>()
			{
				@Override
				public JSONArray translate(JSONObject event)
				{
					return event.getJSONArray("data");
				}
			};
		} else if(type == String.class) {
			return (IJSONDataEventTranslator<T>) new IJSONDataEventTranslator<String>()
			{
				@Override
				public String translate(JSONObject event)
				{
					return event.getString("data");
				}
			};
		} else if(type == Integer.class) {
			return (IJSONDataEventTranslator<T>) new IJSONDataEventTranslator<Integer>()
			{
				@Override
				public Integer translate(JSONObject event)
				{
					return event.getInt("data");
				}
			};			
		} else {
			// Unlike fetchData, this failure is thrown directly from onEvent rather than through a
			// future.
			throw new JSONException("Unsupported type");
		}
	}
}
