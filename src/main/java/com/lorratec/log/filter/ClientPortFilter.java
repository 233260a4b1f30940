package com.lorratec.log.filter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.lorratec.log.dynamic.PortClientLogLevels;
import com.lorratec.log.factory.LoggerFactory;

import java.util.Map;
import java.util.Set;

/**
 * Filter to add to your logback.xml to specify different levels of logging per port and/or client id
 */
public class ClientPortFilter extends Filter<ILoggingEvent> {
    /** The client ids must have an error level. */
    private Set<String> clientsError;

    /** The client ids must have a warn level. */
    private Set<String> clientsWarn;

    /** The client ids must have a debug level. */
    private Set<String> clientsDebug;

    /** The client ids must have a trace level. */
    private Set<String> clientsTrace;

    /** The port ids must have an error level. */
    private Set<String> portsError;

    /** The port ids must have a warn level. */
    private Set<String> portsWarn;

    /** The port ids must have a debug level. */
    private Set<String> portsDebug;

    /** The port ids must have a trace level. */
    private Set<String> portsTrace;

    /**
     * An event passes (NEUTRAL) only if its client or its port is allowed at the event's level;
     * otherwise it is denied. Events with neither id pass only at INFO or above.
     */
    @Override
    public FilterReply decide(final ILoggingEvent iLoggingEvent) {
        // A filter that failed to start, because a set was missing, lets every event through
        // rather than denying them all.
        if (!isStarted()) {
            return FilterReply.NEUTRAL;
        }

        String client = null;
        String port = null;

        // Both ids come only from the MDC; a missing key leaves the id null, and a null id counts
        // as absent below.
        final Map<String, String> mdcPropertyMap = iLoggingEvent.getMDCPropertyMap();
        if (mdcPropertyMap != null) {
            client = mdcPropertyMap.get("client");
            port = mdcPropertyMap.get("port");
        }

        final Level queryLevel = iLoggingEvent.getLevel();

        // the default value is denied !!
        FilterReply reply = FilterReply.DENY;

        // Each set holds its own ids plus those of all finer levels, merged at start, so a trace
        // client also appears in the debug, warn and error sets.
        boolean inClientError = clientsError.contains(client);
        boolean inClientWarn = clientsWarn.contains(client);
        boolean inClientDebug = clientsDebug.contains(client);
        boolean inClientTrace = clientsTrace.contains(client);
        // INFO has no set of its own: an id listed for debug or trace is allowed at INFO.
        boolean inClientInfo = inClientDebug || inClientTrace;
        // if we are not specifically in the defined sets, everything down to INFO must be accepted
        if (!(inClientError || inClientWarn || inClientDebug || inClientTrace)) {
            // An id that appears in no set gets default behaviour: ERROR, WARN and INFO pass,
            // DEBUG and TRACE are denied.
            inClientError = inClientWarn = inClientInfo = true;
        }

        boolean inPortError = portsError.contains(port);
        boolean inPortWarn = portsWarn.contains(port);
        boolean inPortDebug = portsDebug.contains(port);
        boolean inPortTrace = portsTrace.contains(port);
        boolean inPortInfo = inPortDebug || inPortTrace;
        // if we are not specifically in the defined sets, everything down to INFO must be accepted
        if (!(inPortError || inPortWarn || inPortDebug || inPortTrace)) {
            inPortError = inPortWarn = inPortInfo = true;
        }

        // the logging event does not contain any port or client id, we let it through only if it is at a level >= INFO
        if (client == null && port == null) {
            // With no ids, only INFO, WARN and ERROR pass; DEBUG and TRACE are denied.
            if (queryLevel.isGreaterOrEqual(Level.INFO)) {
                reply = FilterReply.NEUTRAL;
            }
            // otherwise, we need to check if the port or the client id is amongst the defined ones for this level of log.
        } else {
            if (Level.ERROR.equals(queryLevel)) {
                // Client and port are OR-ed: e.g. client "a" unlisted (so ERROR to INFO allowed)
                // with port "2043" in portsDebug lets a DEBUG event through via the port.
                if ((client != null && inClientError) || (port != null && inPortError)) {
                    reply = FilterReply.NEUTRAL;
                }
            } else if (Level.WARN.equals(queryLevel)) {
                if ((client != null && inClientWarn) || (port != null && inPortWarn)) {
                    reply = FilterReply.NEUTRAL;
                }
            } else if (Level.INFO.equals(queryLevel)) {
                if ((client != null && inClientInfo) || (port != null && inPortInfo)) {
                    reply = FilterReply.NEUTRAL;
                }
            } else if (Level.DEBUG.equals(queryLevel)) {
                if ((client != null && inClientDebug) || (port != null && inPortDebug)) {
                    reply = FilterReply.NEUTRAL;
                }
            } else if (Level.TRACE.equals(queryLevel)) {
                if ((client != null && inClientTrace) || (port != null && inPortTrace)) {
                    reply = FilterReply.NEUTRAL;
                }
            } else if (Level.ALL.equals(queryLevel)) {
                // ALL is never the level of a real event, so this branch only matters if such an
                // event is built by hand.
                reply = FilterReply.NEUTRAL;
            }
        }
        return reply;

    }

    // *******************************************************************************************
    // Specific configuration for this Filter.
    // *******************************************************************************************
    /**
     * Sets the Client id to not filter at Error level (Comma separated).
     * 
     * @param configurationString Comma separated client ids
     */
    public void setClientsError(String configurationString) {
        // Each setter replaces the whole set; the level merge only happens in start(), so a setter
        // called after start() loses it.
        this.clientsError = PortClientLogLevels.parseValueList(configurationString);
    }

    /**
     * Sets the Client id to not filter at Warn level (Comma separated).
     * 
     * @param configurationString Comma separated client ids
     */
    public void setClientsWarn(String configurationString) {
        this.clientsWarn = PortClientLogLevels.parseValueList(configurationString);
    }

    /**
     * Sets the Client id to not filter at Debug level (Comma separated).
     * 
     * @param configurationString Comma separated client ids
     */
    public void setClientsDebug(String configurationString) {
        this.clientsDebug = PortClientLogLevels.parseValueList(configurationString);
    }

    /**
     * Sets the Client id to not filter at Trace level (Comma separated).
     * 
     * @param configurationString Comma separated client ids
     */
    public void setClientsTrace(String configurationString) {
        this.clientsTrace = PortClientLogLevels.parseValueList(configurationString);
    }

    /**
     * Sets the Port id to not filter at Error level (Comma separated). Ex: 2043,1543,2846,3045,2094
     * 
     * @param configurationString Comma separated port ids
     */
    public void setPortsError(String configurationString) {
        this.portsError = PortClientLogLevels.parseValueList(configurationString);
    }

    /**
     * Sets the Port id to not filter at Warn level (Comma separated). Ex: 2043,1543,2846,3045,2094
     * 
     * @param configurationString Comma separated port ids
     */
    public void setPortsWarn(String configurationString) {
        this.portsWarn = PortClientLogLevels.parseValueList(configurationString);
    }

    /**
     * Sets the Port id to not filter at Debug level (Comma separated). Ex: 2043,1543,2846,3045,2094
     * 
     * @param configurationString Comma separated port ids
     */
    public void setPortsDebug(String configurationString) {
        this.portsDebug = PortClientLogLevels.parseValueList(configurationString);
    }

    /**
     * Sets the Port id to not filter at trace level (Comma separated). Ex: 2043,1543,2846,3045,2094
     * 
     * @param configurationString Comma separated port ids
     */
    public void setPortsTrace(String configurationString) {
        this.portsTrace = PortClientLogLevels.parseValueList(configurationString);
    }

    /**
     * The order matters: trace goes into debug before debug goes into warn, so trace ids reach
     * every coarser set. Reversing the order would leave trace ids out of warn and error.
     */
    private void completeAllPortsAndClientsLevels() {
        clientsDebug.addAll(clientsTrace);
        clientsWarn.addAll(clientsDebug);
        clientsError.addAll(clientsWarn);

        portsDebug.addAll(portsTrace);
        portsWarn.addAll(portsDebug);
        portsError.addAll(portsWarn);
    }

    /**
     * All eight sets must be configured, even as empty lists; if one is missing, an error is
     * logged and the filter stays stopped, so it passes everything.
     */
    @Override
    public void start() {
        // If one of these parameters is not set, the filter is not started.
        if (clientsError == null || clientsWarn == null || clientsDebug == null || clientsTrace == null
                || portsError == null || portsWarn == null || portsDebug == null || portsTrace == null) {
            final String errorMsg = "Impossible to instantiate the ClientPortFilter: all combinations of clients/ports and error/warn/debug/trace must be present";
            LoggerFactory.getInstance().getDefaultLogger().error(errorMsg);
        } else {
            completeAllPortsAndClientsLevels();
            super.start();
        }
    }
}
