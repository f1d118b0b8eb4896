/*
 * Checks that Agent.instance() resolves to the same agent on repeated calls, and that a
 * JSONInterface connected to that agent's port can ask for an EventBroker submodule.
 */
package com.ti.cloudagent;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ti.cloudagent.communication.JSONInterface;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;

public class AgentTest
{
    @Test
    public void instanceStartsTheCloudAgentOnce() throws Exception
    {
        Agent agent = Agent.instance().get(10, TimeUnit.SECONDS);
        assertSame(agent, Agent.instance().get(10, TimeUnit.SECONDS));

        JSONInterface connection = new JSONInterface(agent.getPort(), "Test");
        JSONArray args = new JSONArray().put("EventBroker");
        // createSubModule gets the module name as its only argument, and its reply must carry a
        // positive port.
        assertTrue(connection.call("createSubModule", args).get(10, TimeUnit.SECONDS).getInt("port") > 0);
        connection.close();
    }
}
