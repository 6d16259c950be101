/*
 * Finds the appender registered as InMemoryAppender in the active Log4j configuration and returns
 * it cast to InMemoryAppender.
 */
package com.nordara.storm.logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public class InMemoryAppenderHelper {
    /**
     * Retrieve the in memory appender from the log configuration.
     * 
     * @return InMemoryAppender instance
     */

	@SuppressFBWarnings(value = "USBR_UNNECESSARY_STORE_BEFORE_RETURN", 
    justification = "As designed")
    public static InMemoryAppender getAppender() {
        // The cast to the core LoggerContext holds only when Log4j core implements the logging
        // API.
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        // Looks up the appender by its configured name: null when none has that name,
        // ClassCastException when it has another type.
        final InMemoryAppender inMemoryAppender = (InMemoryAppender) config.getAppenders().get("InMemoryAppender");
        return inMemoryAppender;
    }
}
