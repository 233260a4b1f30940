/*
 * Decides whether a logback event may reach stdout by checking its level against a threshold read
 * from a system property that defaults to ERROR. Events at or above the threshold pass as NEUTRAL,
 * and all others are denied.
 */
package com.lorratec.log.filter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Filter in charge of refining the messages printed to the stdout. Messages are filtered at the level given by the
 * "tm.logger.level.stdout" system property, which defaults to ERROR.
 */
public class StdOutFilter extends AbstractMatcherFilter {

    @Override
    public FilterReply decide(final Object event) {
        // Until the filter is started, every event passes through untouched.
        if (!isStarted()) {
            return FilterReply.NEUTRAL;
        }
        final ILoggingEvent loggingEvent = (ILoggingEvent) event;

        // The property is read on every call, so a change takes effect without restarting the
        // filter.
        final String minErrorLevel = System.getProperty("tm.logger.level.stdout", Level.ERROR.levelStr);

        List<Level> eventsToKeep;

        // Matching is exact and case-sensitive, so a value such as "debug" falls through to the
        // default branch.
        switch (minErrorLevel) {
            case "TRACE":
                eventsToKeep = Arrays.asList(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR);
                break;
            case "DEBUG":
                eventsToKeep = Arrays.asList(Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR);
                break;
            case "INFO":
                eventsToKeep = Arrays.asList(Level.INFO, Level.WARN, Level.ERROR);
                break;
            case "WARN":
                eventsToKeep = Arrays.asList(Level.WARN, Level.ERROR);
                break;
            case "ERROR":
                eventsToKeep = Collections.singletonList(Level.ERROR);
                break;

            // An unrecognised value gives an empty list, so every event is denied.
            default:
                eventsToKeep = Collections.emptyList();
                break;
        }

        // For example, with the property set to WARN, an INFO event is not in [WARN, ERROR] and is
        // denied.
        if (eventsToKeep.contains(loggingEvent.getLevel())) {
            return FilterReply.NEUTRAL;
        }
        return FilterReply.DENY;
    }
}
