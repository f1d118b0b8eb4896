package com.ti.cloudagent.communication;

import com.ti.logger.DSLoggerTypes;
import com.ti.logger.impl.DSLogger;

import java.net.URI;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

class Socket
{
    Socket(int port, String name)
    {
        impl = new WebSocket(URI.create("ws://localhost:" + port), name);
    }

    void send(String message)
    {
        impl.send(message);
    }

    String receive() throws InterruptedException
    {
        // Blocks until something is queued. The moduleClosed marker is pushed back to the front so
        // every later receive, on any thread, throws again instead of blocking forever; other
        // errors are consumed once. The thrown exception wraps the queued one as its cause.
        Object response = messageQueue.takeFirst();
        if(response instanceof String) {
            return (String) response;
        } else {
            if(response == moduleClosed) {
                // Keep returning this to every thread
                messageQueue.push(moduleClosed);
            }
            throw new JSONException((JSONException) response);
        }
    }

    boolean isClosed()
    {
        return impl.isClosed();
    }

    void close()
    {
        impl.close();
    }

    // object is String for messages, JSONException for errors
    // Module Closed is process closed
    private static final JSONException moduleClosed = new JSONException("Module Closed");

    private BlockingDeque<Object> messageQueue = new LinkedBlockingDeque<Object>();

    private class WebSocket extends WebSocketClient
    {
        WebSocket(URI serverURI, String _name) 
        {
            super(serverURI);

            name = _name;
            DSLogger.getLogger().log(null, DSLoggerTypes.LogComponent.LOG_WEB_SOCKET, 3, DSLoggerTypes.LogMessageType.LOG_DEBUG,
                    "Connecting to " + serverURI.toString() + " for module " + name);
            // WebSocketClient runs its connection and read loop on this thread; the constructor
            // then waits on connectLatch, which onOpen or onClose releases, so send never runs
            // before the connection exists and a failed connect surfaces as JSONException "Module
            // Closed".
            new Thread(this, "WebSocket response handler: " + name).start();

            // Wait for the connection to complete so that send can see the underlying connection
            try {
                connectLatch.await();
            } catch (Throwable e) {
                close();
            }
            if(closed) {
                throw new JSONException("Module Closed");
            }
        }

        String name;

        boolean closed = false;
    
        boolean isClosed() {
            return closed;
        }

        public void onClose(int code, String reason, boolean remote)
        {
            DSLogger.getLogger().log(null, DSLoggerTypes.LogComponent.LOG_WEB_SOCKET, 3, DSLoggerTypes.LogMessageType.LOG_DEBUG,
                    name + " closed: " + code + " " + reason + " (" + remote + ")");
            // Releasing connectLatch too lets a constructor still waiting on a connection that
            // closed before opening return and throw, and closeLatch releases a waiting close.
            closed = true;
            push(moduleClosed);
            closeLatch.countDown();
            connectLatch.countDown();
        }

        public void onError(Exception ex)
        {
            DSLogger.getLogger().log(null, DSLoggerTypes.LogComponent.LOG_WEB_SOCKET, 3, DSLoggerTypes.LogMessageType.LOG_ERROR,
                    name + ": " + ex.getMessage());
            push(new JSONException(ex.getMessage()));
        }

        public void onMessage(String message)
        {
            DSLogger.getLogger().log(null, DSLoggerTypes.LogComponent.LOG_WEB_SOCKET, 3, DSLoggerTypes.LogMessageType.LOG_DEBUG,
                    name + ": " + message);
            push(message);
        }

        public void onOpen(ServerHandshake handshake)
        {
            DSLogger.getLogger().log(null, DSLoggerTypes.LogComponent.LOG_WEB_SOCKET, 3, DSLoggerTypes.LogMessageType.LOG_DEBUG,
                    name + " open");
            connectLatch.countDown();
        }
    
        @Override
        public void send(String message) 
        {
            DSLogger.getLogger().log(null, DSLoggerTypes.LogComponent.LOG_WEB_SOCKET, 3, DSLoggerTypes.LogMessageType.LOG_DEBUG,
                    impl.name + ": " + message);
            super.send(message);
        }

        /**
         * Marks closed at once so isClosed is true before the close handshake ends, then blocks
         * until onClose runs, which also queues moduleClosed for any reader.
         */
        public void close()
        {
            closed = true;
            super.close();
            try {
                closeLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private CountDownLatch connectLatch = new CountDownLatch(1);
        private CountDownLatch closeLatch = new CountDownLatch(1);

        private void push(Object message)
        {
            try {
                // If the put is interrupted the message is lost and the connection is closed.
                messageQueue.putLast(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
                close();
            }
        }
    }

    private WebSocket impl;
}
