/*
 * Runs as a standalone program. It gets the agent and creates two brokers. One broker listens for
 * a "greeting" event that the other fires. Then one registers data under "settings" and the other
 * fetches it.
 */
package com.ti.cloudagent;

import com.ti.cloudagent.module.EventBroker;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Starts the cloud agent, then passes an event and a piece of data between two
 * event brokers.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        Agent agent = Agent.instance().get();
        System.out.println("Cloud agent on port " + agent.getPort());

        EventBroker listener = agent.createEventBroker().get();
        EventBroker sender = agent.createEventBroker().get();

        CountDownLatch received = new CountDownLatch(1);
        listener.onEvent("greeting", String.class).addIObjectEventListener(data -> {
            System.out.println("Event received: " + data);
            received.countDown();
        });
        sender.fireEvent("greeting", "hello").get();
        // The latch holds main until the listener has actually printed, since only the fire's own
        // future is awaited.
        received.await();

        sender.registerData("settings", new JSONObject().put("speed", 115200)).get();
        System.out.println("Data fetched: " + listener.fetchData("settings", JSONObject.class).get());

        listener.close();
        sender.close();
        // System.exit ends the process even if other threads are still running.
        System.exit(0);
    }
}
