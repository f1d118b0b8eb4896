/*
 * Runs a JSON request/response protocol over a Socket. Each call gets an integer id, is sent as an
 * object with command, id and data, and returns a future that the reader thread started in the
 * constructor completes when a message with that id under "response" or "error" arrives. Messages
 * with "event" go to per-name ObjectEvents obtained through onEvent. When the socket reports an
 * error or close, handleFatal fails every pending future.
 */
package com.ti.cloudagent.communication;

import com.ti.debug.engine.events.impl.ObjectEvent;
import com.ti.debug.engine.events.types.IObjectEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONInterface
{
    /**
     * Constructing the Socket blocks until the connection opens and throws JSONException "Module
     * Closed" if it closed first, so the reader thread starts only on a connected socket.
     */
    public JSONInterface(int port, String name)
    {
        socket = new Socket(port, name);
        new Thread(new Runnable() {
            public void run() { handleIncoming(); }
        }, "JSON response handler: " + name).start();
    }

    public CompletableFuture<JSONObject> call(String method, JSONArray data)
    {
        // The promise is stored before sending, so a reply that the reader thread handles at once
        // still finds it in outstanding; ids start at 0 and rise by one per call.
        int id = nextId.getAndIncrement();
        CompletableFuture<JSONObject> result = createPromise(id);
        send(buildMessage(method, data, id));
        if(socket.isClosed()) {
            // The close may be in response to this message.
            handleFatal(new JSONException("Module Closed"));
        }
        return result;
    }

    public IObjectEvent<JSONObject> onEvent(String eventName)
    {
        // The lock on this makes sure two callers asking for a new name share one ObjectEvent
        // rather than each creating one, which would leave one never fired.
        ObjectEvent<JSONObject> event = events.get(eventName);
        if(null == event) {
            synchronized(this) {
                event = events.get(eventName);
                if(null == event) {
                    event = new ObjectEvent<JSONObject>();
                    events.put(eventName, event);
                }
            }
        }
        return event;
    }

    public void close()
    {
        socket.close();
    }

    private Socket socket;

    private Map<String, ObjectEvent<JSONObject>> events = Collections.synchronizedMap(new HashMap<>());
    private AtomicInteger nextId = new AtomicInteger(0);

    private CompletableFuture<JSONObject> createPromise(int id)
    {
        CompletableFuture<JSONObject> result = new CompletableFuture<JSONObject>();
        outstanding.put(id, result);
        return result;
    }

    private CompletableFuture<JSONObject> fetchPromise(int id)
    {
        CompletableFuture<JSONObject> promise = outstanding.get(id);
        outstanding.remove(id);
        return promise;
    }

    private void send(String message)
    {
        socket.send(message);
    }

    private String buildMessage(String method, JSONArray data, int id)
    {
        JSONObject message = new JSONObject();
        message.put("command", method);
        message.put("id", id);
        message.put("data", data);
        return message.toString();
    }
    
    private void handleIncoming()
    {
        try {
            // receive throws on any queued error as well as on close, so the first socket error
            // ends this loop, fails all pending calls, and no later messages are read.
            while(!socket.isClosed()) {
                JSONObject message = new JSONObject(socket.receive());
                handleMessage(message);
            }
        } catch (Throwable e) {
            handleFatal(e);
        }
    }

    private void handleMessage(JSONObject message)
    {
        try {
            if(isResponse(message)) {
                handleResponse(message);
            } else if(isError(message)) {
                handleError(message);
            } else if(isEvent(message)) {
                handleEvent(message);
            } else {
                assert(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean isResponse(JSONObject message) { return message.has("response"); }
    private boolean isError(JSONObject message) { return message.has("error"); }
    private boolean isEvent(JSONObject message) { return message.has("event"); }

    private void handleResponse(JSONObject response) 
    {
        int id = response.getInt("response");
        JSONObject data = null;
        if(response.has("data")) {
            data = response.getJSONObject("data");
        }
        fetchPromise(id).complete(data);
    }

    private void handleError(JSONObject error)
    {
        int id = error.getInt("error");
        Object data = error.get("data");
        String message;
        // The error payload may be an object with a message field, so
        // {"error":3,"data":{"message":"x"}} fails call 3 with message x, or any other value,
        // whose string form becomes the message.
        if(data instanceof JSONObject && ((JSONObject) data).has("message")) {
            message = ((JSONObject) data).getString("message");
        } else {
            message = data.toString();
        }
        fetchPromise(id).completeExceptionally(new JSONException(message));
    }

    private void handleEvent(JSONObject event)
    {
        String eventName = event.getString("event");
        ObjectEvent<JSONObject> eventObj = events.get(eventName);
        // Events whose name was never requested through onEvent are dropped; a missing data field
        // fires with null.
        if(null != eventObj) {
            JSONObject data = null;
            if(event.has("data")) {
                data = event.getJSONObject("data");
            }
            eventObj.fireEvent(data);
        }
    }

    private void handleFatal(Throwable e)
    {
        Collection<CompletableFuture<JSONObject>> allPromises = outstanding.values();
        // Swapping in a fresh map first keeps calls made after this point out of the set being
        // failed with this exception.
        outstanding = Collections.synchronizedMap(new HashMap<>());
        for(CompletableFuture<JSONObject> promise : allPromises) {
            promise.completeExceptionally(e);
        }
    }

    private Map<Integer, CompletableFuture<JSONObject>> outstanding = Collections.synchronizedMap(new HashMap<>());
}
