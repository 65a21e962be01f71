package com.teldavel.cpox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The one logger shared by the whole run, printing to the console.
 */
public class SimpleLogger extends Logger {

    private static final SimpleLogger INSTANCE = new SimpleLogger();

    protected SimpleLogger() {
        super(SimpleLogger.class.getName(), null);
        setUseParentHandlers(false);
        final Handler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(Level.ALL);
        addHandler(handler);
        setLevel(Level.parse(Configuration.LOG_LEVEL_DEFAULT));
    }

    /**
     * @return the shared logger
     */
    public static SimpleLogger getSimpleLogger() { return INSTANCE; }

    /**
     * Set the level from LOG_LEVEL, or its default.
     */
    public void configureLogger(final Properties _props) {
        setLevel(Level.parse(_props.getProperty(
                Configuration.LOG_LEVEL_KEY, Configuration.LOG_LEVEL_DEFAULT)));
    }

    /**
     * Log an exception with its stack trace.
     */
    public void logException(final Exception e) {
        final StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        severe(trace.toString());
    }

}
