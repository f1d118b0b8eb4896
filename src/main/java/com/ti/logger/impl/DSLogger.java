package com.ti.logger.impl;

import com.ti.logger.DSLoggerTypes.LogComponent;
import com.ti.logger.DSLoggerTypes.LogMessageType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The debug server log, written through java.util.logging: errors at SEVERE,
 * debug messages at FINE.
 */
public class DSLogger
{
    public static DSLogger getLogger()
    {
        return instance;
    }

    /**
     * Log a message.
     * @param source the object that logs, or null
     * @param component the component that logs
     * @param level the verbosity of the message
     * @param type the type of the message
     * @param message the text
     */
    public void log(Object source, LogComponent component, int level, LogMessageType type, String message)
    {
        // Source and level are ignored. FINE messages are dropped under the default INFO threshold
        // of java.util.logging unless the logger is configured lower.
        logger.log(type == LogMessageType.LOG_ERROR ? Level.SEVERE : Level.FINE, component + ": " + message);
    }

    /**
     * One shared instance.
     */
    private static final DSLogger instance = new DSLogger();

    private final Logger logger = Logger.getLogger("com.ti.logger");
}
