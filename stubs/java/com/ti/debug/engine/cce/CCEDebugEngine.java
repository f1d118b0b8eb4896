/*
 * Stand-in for TI's CCE debug engine, a host that commands target devices and
 * that is not part of this library. It only opens the listening socket whose
 * port the Agent registers with the cloud agent; it serves nothing on it.
 */
package com.ti.debug.engine.cce;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class CCEDebugEngine
{
    public static CCEDebugEngine instance()
    {
        return instance;
    }

    /**
     * Open the websocket interface on a free loopback port, once.
     * @return the port
     */
    public synchronized int startWebsocketInterface()
    {
        if(null == server) {
            try {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server.getLocalPort();
    }

    private static final CCEDebugEngine instance = new CCEDebugEngine();

    private ServerSocket server;
}
