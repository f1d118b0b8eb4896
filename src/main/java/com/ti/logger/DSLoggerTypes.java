package com.ti.logger;

/**
 * The components and message types of the debug server log.
 */
public class DSLoggerTypes
{
    public enum LogComponent
    {
        LOG_WEB_SOCKET
    }

    /**
     * Only LOG_ERROR maps to SEVERE in DSLogger; every other type logs at FINE.
     */
    public enum LogMessageType
    {
        LOG_DEBUG,
        LOG_ERROR
    }
}
