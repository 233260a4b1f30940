package com.lorratec.log.util;

import ch.qos.logback.classic.LoggerContext;

import com.lorratec.log.exception.LoggerNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * LogBackUtils provides utility methods to retrieve the list of defined loggers, or to specify if a logger exists, or to
 * manage the lowest required log level between two log levels.
 * 
 */
public final class LogBackUtils {
    /**
     * The loggers who have this prefix "tm.*" are considered as Exchange NG loggers. Ex: tm.core.XxxYyy
     */
    private static final String LORRATEC_PREFIX = "tm.";

    /**
     * The loggers who have this prefix "perf.*" are considered as Exchange NG loggers to performance tracking. Ex:
     * perf.DaoBam.Annotation.saveAnnotation
     */
    private static final String PERFORMANCE_PREFIX = "perf.";

    /**
     * Private constructor of the LogBackUtils class. As all methods are static, the constructor is useless.
     */
    private LogBackUtils() {

    }

    /**
     * Returns the list of Loggers defined in Exchange NG by using their name starting by "tm." or by "perf.".
     * 
     * @return A List of defined loggers who have their name starting by "tm." or by "perf.". Returns an empty list if
     *         there are no NG loggers defined.
     */
    public static List<Logger> getDefinedLoggers() {
        // The cast assumes logback is the SLF4J binding; with another binding this throws
        // ClassCastException.
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        final List<Logger> loggers = new ArrayList<>();
        for (final Logger logger : context.getLoggerList()) {
            // StringUtils.startsWith is null-safe, so a logger without a name is skipped instead
            // of throwing.
            if (StringUtils.startsWith(logger.getName(), LORRATEC_PREFIX)
                    || StringUtils.startsWith(logger.getName(), PERFORMANCE_PREFIX)) {
                loggers.add(logger);
            }
        }
        return loggers;
    }

    /**
     * Retrieves the lowest log level between 2 provided log levels.
     * 
     * @param l1 The first log level.
     * @param l2 The second log level.
     * @return The lowest log level between l1 and l2. If one of them is <code>null</code>, returns the other log level,
     *         which may also be <code>null</code> !
     */
    @SuppressWarnings("static-method")
    public static Level min(final Level l1, final Level l2) {
        // Lower toInt means a finer level, e.g. min(WARN, DEBUG) gives DEBUG. If both are null,
        // the result is null.
        Level result;
        if (l1 != null) {
            result = l1;
            if (l2 != null && l2.toInt() < l1.toInt()) {
                result = l2;
            }
        } else {
            result = l2;
        }
        return result;
    }

    /**
     * @param loggerName The name of the logger we search.
     * @return The effective log level of the logger identified by the provided name.
     * @throws LoggerNotFoundException in case no Logger with the provided loggerName can be found.
     */
    @SuppressWarnings("static-method")
    public static String getLogLevel(final String loggerName) throws LoggerNotFoundException {
        final ch.qos.logback.classic.Logger logger = findLogger(loggerName);
        // The effective level is inherited from the nearest ancestor that has one, so this is
        // never null for an existing logger.
        return logger.getEffectiveLevel().toString();
    }

    /**
     * Updates the log level of a given logger identified by it's loggerName.
     * 
     * @param loggerName The name of the logger which level has to be updated.
     * @param level The new level of the logger, if the Level is not recognized, it is set to DEBUG.
     * @return The Level which was set.
     * @throws LoggerNotFoundException if no Logger with the provided loggerName could be found.
     */
    @SuppressWarnings("static-method")
    public static String setLogLevel(final String loggerName, final String level) throws LoggerNotFoundException {
        final ch.qos.logback.classic.Logger logger = findLogger(loggerName);

        // Logback's toLevel returns DEBUG for null or unrecognised text, so a typo silently sets
        // DEBUG; the returned string shows the level that was actually applied.
        final ch.qos.logback.classic.Level logbackLevel = ch.qos.logback.classic.Level.toLevel(level);

        logger.setLevel(logbackLevel);

        return logbackLevel.toString();
    }

    private static ch.qos.logback.classic.Logger findLogger(final String loggerName) throws LoggerNotFoundException {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // exists() only looks up a logger and never creates one, unlike getLogger(), so an unknown
        // name throws here instead of adding a logger.
        final ch.qos.logback.classic.Logger logger = context.exists(loggerName);
        if (logger == null) {
            throw new LoggerNotFoundException("The logger " + loggerName + " doesn't exist.");
        }
        return logger;
    }

    /**
     * Indicates if a logger exists.
     * 
     * @param loggerName The name of the Logger we search for.
     * @return <code>true</code> if this Logger still exists.
     */
    public static boolean loggerExists(final String loggerName) {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        final ch.qos.logback.classic.Logger logger = context.exists(loggerName);
        if (logger == null) {
            return false;
        } else {
            return true;
        }
    }
}
