/*
 * Exercises pairs of EventBrokers created from the shared agent, with a fresh sender and receiver
 * before each test, both closed after it. Events and data sent through one broker must come back
 * through the other for JSONObject, JSONArray, String and Integer values, while Double is refused
 * with "Unsupported type". Listeners push what they hear onto the heard queue, which next() reads
 * with a ten-second timeout. Every future is awaited through get(), also bounded at ten seconds,
 * and failure() unwraps the JSONException an agent error must carry.
 */
package com.ti.cloudagent.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.cloudagent.Agent;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventBrokerTest
{
    @Before
    public void createBrokers() throws Exception
    {
        Agent agent = Agent.instance().get(10, TimeUnit.SECONDS);
        sender = agent.createEventBroker().get(10, TimeUnit.SECONDS);
        receiver = agent.createEventBroker().get(10, TimeUnit.SECONDS);
    }

    @After
    public void closeBrokers()
    {
        // closedBrokerNoLongerCalls already closes receiver, so for that test close runs a second
        // time here.
        sender.close();
        receiver.close();
    }

    @Test
    public void firedEventsReachListenersOfAnotherBroker() throws Exception
    {
        receiver.onEvent("object", JSONObject.class).addIObjectEventListener(heard::add);
        receiver.onEvent("array", JSONArray.class).addIObjectEventListener(heard::add);
        receiver.onEvent("string", String.class).addIObjectEventListener(heard::add);
        receiver.onEvent("int", Integer.class).addIObjectEventListener(heard::add);

        get(sender.fireEvent("object", new JSONObject().put("a", 1)));
        // Each fire is awaited and its value taken from heard before the next fire, so each cast
        // matches the event just sent.
        assertEquals(1, ((JSONObject) next()).getInt("a"));
        get(sender.fireEvent("array", new JSONArray().put("b")));
        assertEquals("b", ((JSONArray) next()).getString(0));
        get(sender.fireEvent("string", "text"));
        assertEquals("text", next());
        get(sender.fireEvent("int", 42));
        assertEquals(42, next());
    }

    @Test
    public void registeredDataIsFetchedByAnotherBroker() throws Exception
    {
        get(sender.registerData("object", new JSONObject().put("a", 1)));
        get(sender.registerData("array", new JSONArray().put("b")));
        get(sender.registerData("string", "text"));
        get(sender.registerData("int", 42));

        assertEquals(1, get(receiver.fetchData("object", JSONObject.class)).getInt("a"));
        assertEquals("b", get(receiver.fetchData("array", JSONArray.class)).getString(0));
        assertEquals("text", get(receiver.fetchData("string", String.class)));
        // Boxing the expected value makes both arguments Integer, so the Object overload of
        // assertEquals is used.
        assertEquals(Integer.valueOf(42), get(receiver.fetchData("int", Integer.class)));
    }

    @Test
    public void closedBrokerNoLongerCalls() throws Exception
    {
        receiver.close();
        // A call after close may fail either through the future's ExecutionException or by
        // throwing WebsocketNotConnectedException directly, and either one passes.
        try {
            get(receiver.registerData("closed", 1));
            fail();
        } catch (ExecutionException | WebsocketNotConnectedException e) {
            // expected
        }
    }

    @Test
    public void fetchOfUnregisteredNameFailsWithTheAgentsMessage() throws Exception
    {
        // The message must match exactly, with the fetched name at its end.
        assertEquals("No data registered under nothing", failure(receiver.fetchData("nothing", String.class)));
    }

    @Test
    public void unsupportedTypesFail() throws Exception
    {
        get(sender.registerData("double", 1));
        // Registering 1 succeeds because it is an Integer, and only reading it back as Double
        // fails, through the future.
        assertEquals("Unsupported type", failure(receiver.fetchData("double", Double.class)));
        try {
            // Unlike fetchData, onEvent refuses the type at once by throwing instead of returning
            // an event.
            receiver.onEvent("double", Double.class);
            fail();
        } catch (JSONException e) {
            assertEquals("Unsupported type", e.getMessage());
        }
    }

    @Test
    public void removedListenerHearsNothingUntilAddedAgain() throws Exception
    {
        IObjectEvent<String> event = receiver.onEvent("toggle", String.class);
        IObjectEventListener<String> listener = heard::add;
        event.addIObjectEventListener(listener);
        event.removeIObjectEventListener(listener);
        // The broker answers a fire after handing the event to its own connection
        get(receiver.fireEvent("toggle", "unheard"));
        assertNull(heard.poll());

        // Adding the same listener back must restore delivery for the next fire.
        event.addIObjectEventListener(listener);
        get(receiver.fireEvent("toggle", "heard"));
        assertEquals("heard", next());
        // An empty queue here shows the event arrived once.
        assertNull(heard.poll());
    }

    @Test
    public void callsFromSeveralThreadsAtOnceAllComplete() throws Exception
    {
        List<CompletableFuture<Void>> calls = new CopyOnWriteArrayList<CompletableFuture<Void>>();
        // The barrier releases all eight callers together, so their 2000 registerData calls each
        // overlap, 16000 in all.
        CyclicBarrier together = new CyclicBarrier(8);
        Callable<Void> caller = () -> {
            together.await();
            for(int i = 0; i < 2000; i++) {
                calls.add(sender.registerData("together", i));
            }
            return null;
        };
        ExecutorService threads = Executors.newFixedThreadPool(8);
        // invokeAll returns once every caller finishes, and get() rethrows anything a caller hit,
        // such as a broken barrier.
        for(Future<Void> thread : threads.invokeAll(Collections.nCopies(8, caller))) {
            thread.get();
        }
        threads.shutdown();
        // The futures are awaited only after every thread has finished sending, each one within
        // ten seconds.
        for(CompletableFuture<Void> call : calls) {
            get(call);
        }
    }

    /**
     * A call that is never answered fails with TimeoutException instead of hanging the test.
     */
    private static <T> T get(CompletableFuture<T> future) throws Exception
    {
        return future.get(10, TimeUnit.SECONDS);
    }

    private static String failure(CompletableFuture<?> future) throws Exception
    {
        try {
            get(future);
            // The AssertionError from fail() is not an ExecutionException, so it escapes the
            // catch, and the return after it is never reached.
            fail();
            return null;
        } catch (ExecutionException e) {
            // The cause must be a JSONException, and its message goes back to the caller to
            // compare.
            assertTrue(e.getCause() instanceof JSONException);
            return e.getCause().getMessage();
        }
    }

    private Object next() throws InterruptedException
    {
        // Returns null when nothing arrives within ten seconds, which then fails the caller's
        // assertion.
        return heard.poll(10, TimeUnit.SECONDS);
    }

    /**
     * JUnit creates a new test object for each test method, so every test starts with an empty
     * queue.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();

    private EventBroker sender;
    private EventBroker receiver;
}
