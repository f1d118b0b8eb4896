package com.ti.cloudagent;

import com.ti.cloudagent.communication.JSONInterface;
import com.ti.cloudagent.module.EventBroker;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.utility.filesystem.DirectoryService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Creates a handle to the ticloudagent for client modules to use.
 */
public class Agent
{
    /**
     * Gets the singleton instance of an Agent.
     * @return an instance of Agent
     * @throws IOException if the cloud agent fails to start
     */
    static public CompletableFuture<Agent> instance() throws IOException
    {
        // Only the first caller builds the Agent and starts the process. Later callers share the
        // same future, even if it completed with an error. If the constructor throws, the field
        // stays null and the next call tries again.
        if(null == instance) {
            synchronized(Agent.class) {
                if(null == instance) {
                    Agent agent = new Agent();
                    // The DS port is registered before desktop mode is set. The future yields the
                    // agent only after both calls complete.
                    instance = agent.configureDSPort()
                        .thenCompose(r -> agent.setDesktopMode())
                        .thenApply(r -> agent);
                }
            }
        }
        return instance;
    }
    
    /**
     * Get the port on which the Agent is running
     * @return the Port
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Create an EventBroker for the agent.
     * @return the event broker wrapper
     */
    public CompletableFuture<EventBroker> createEventBroker()
    {
        // A failure whose cause says "Module Closed" gets exactly one more attempt. Any other
        // failure is passed on unwrapped. handle returns a nested future, which thenCompose
        // flattens.
        return createEventBrokerImpl().handle((result, ex) -> {
            if(null == ex) {
                return CompletableFuture.completedFuture(result);
            } else {
                // Failures reach this stage wrapped in a CompletionException, so the real error is
                // its cause.
                Throwable cause = ex.getCause();
                if(cause instanceof JSONException && "Module Closed".equals(cause.getMessage())) {
                    return createEventBrokerImpl();
                } else {
                    CompletableFuture<EventBroker> cf = new CompletableFuture<EventBroker>();
                    cf.completeExceptionally(cause);
                    return cf;
                }
            }
        }).thenCompose(x -> x);
    }

    private CompletableFuture<EventBroker> createEventBrokerImpl()
    {
        return createModule("EventBroker").thenApply(port -> new EventBroker(port));
    }

    private static CompletableFuture<Agent> instance = null;
    
    private Agent() throws IOException
    {
        // Start the Agent and extract the port from the startup response
        Process process = startCloudAgent();
        // The port must be known before the connection below can be opened.
        extractPort(process);
        
        // Connect to the Agent
        connection = new JSONInterface(port, "Agent");
    }
    
    /**
     * Only the first line of stdout is read. It must be a JSON object with a numeric "port", e.g.
     * {"port":52000} gives 52000. A null line means the output ended before anything was written.
     */
    private void extractPort(Process process) throws IOException
    {
        // Read the first line from the output of the cloud agent process
        String response = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if(null == response) {
            throw new IOException("Cloud Agent failed to start");
        }
        
        // Expect that it's a JSON packet with an open port
        port = new JSONObject(response).getBigInteger("port").intValue();
    }
    
    private Process startCloudAgent() throws IOException
    {
        // Move to the correct directory.
        File cloudAgentDir = new File(DirectoryService.instance().getBaseDir() + "/cloudagent/");

        String script = "./ticloudagent.sh";
        // On Windows the batch file runs through cmd /c, elsewhere the shell script runs. Both get
        // the "not_chrome" argument.
        if(System.getProperty("os.name").contains("Windows")) {
            script = "cmd /c ticloudagent.bat";
        }

        // Start the Cloud Agent for DS
        return Runtime.getRuntime().exec(script + " not_chrome", null, cloudAgentDir);
    }

    private CompletableFuture<Void> configureDSPort()
    {
        // Register the DS websocket port with the Agent.
        return registerModule("DS", CCEDebugEngine.instance().startWebsocketInterface());
    }

    private CompletableFuture<Void> setDesktopMode()
    {
        // Make sure that the Agent runs in Desktop Mode
        return addConfigProperty("desktopMode", true);
    }

    private CompletableFuture<Integer> createModule(String name)
    {
        JSONArray args = new JSONArray();
        args.put(name);

        // The async stage moves the port read, and every stage after it, off the thread that
        // completed the response.
        return connection.call("createSubModule", args)
            .thenApplyAsync(arg -> arg.getInt("port"));
    }

    private CompletableFuture<Void> registerModule(String name, int port)
    {
        JSONArray args = new JSONArray();
        args.put(name);
        args.put(port);

        return connection.call("registerModule", args).thenApply(r -> null);
    }

    private CompletableFuture<Void> addConfigProperty(String name, boolean value)
    {
        JSONArray args = new JSONArray();
        args.put(name);
        args.put(value);

        return connection.call("addConfigProperty", args).thenApply(r -> null);
    }
    
    private int port;
    private JSONInterface connection;
}
