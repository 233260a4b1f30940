/*
 * Connects this application to a worklist database server reached over RMI. It keeps a list of
 * candidate servers from configuration and moves to the next one when a lookup fails. Queries come
 * in through the WorklistProvider subclass and the static helpers, which build TmWkDbRequest
 * objects and send them either to a WorklistDbServer running in the same process or, through
 * queryWorklist, to the remote server on a pooled thread with a bounded wait. A background scanner
 * thread gathers worklist files handed to it by the listener callback, sends them in batches
 * through addWorklists and deletes each accepted batch. Connection state, the current server index
 * and the failure counter are shared by callers, the query pool and the scanner; isReady spaces
 * automatic reconnection passes by at least 15 seconds, and repeated failures raise a watchdog or
 * console emergency.
 */
package lorratec.worklist;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.MarshalException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.LorratecSqlConstants;
import lorratec.db.util_2;
import lorratec.entity.tms.ServiceClassRspGenerator;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.WorklistDbServer;
import lorratec.net.interfaces.WorklistDbServerInterface;
import lorratec.profile.IpPortEntry;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.service.interfaces.AddWorklistMessage;
import lorratec.service.interfaces.AddWorklistReturnMessage;
import lorratec.service.interfaces.GetWorklistMetaInfoMessage;
import lorratec.service.interfaces.GetWorklistMetaInfoResultMessage;
import lorratec.service.interfaces.QueryWorklistAnswerMessage;
import lorratec.service.interfaces.QueryWorklistMessageTmSerializer;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.worklist.enums.WorklistStatus;

public class WorklistDbClient
{
    private static final Logger                         LOGGER                                         = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);
    /** En millisecondes; 5'. */
    private static final int                            MAX_RECONNECTION_ATTEMPTS_DELAY_IN_MILLISECONDS  = 300000;
    /**
     * Property read on every remote query through getDurationProperty and turned into milliseconds
     * for the Future wait; the default below gives thirty seconds, and the same raw text is echoed
     * in the timeout log message.
     */
    private static final String                         WORKLIST_QUERY_MAX_DURATION_PROPERTY_NAME        = "worklist.query.maxDuration";
    private static final String                         WORKLIST_QUERY_MAX_DURATION_DEFAULT_VALUE        = "30 sec";

    /**
     * Singleton slot filled by whichever of getInstance or synchronousInit runs first; the
     * constructor also writes it as its first step, so the object is reachable through the field
     * before configuration and the connection threads have run.
     */
    private static WorklistDbClient                     myInstance;
    /**
     * True once at least one server entry was parsed at construction and never reset afterwards,
     * so an unconfigured client stays unconfigured and isReady keeps returning false for it.
     */
    private boolean                                     configured;
    /**
     * Set by reconnect, and cleared by reconnect or by a query error whose text points at an
     * exhausted server; read by isReady from the callers' threads, the scanner thread and the pool
     * threads.
     */
    private boolean                                     connected;
    /**
     * Position in worklistServers of the server last reached or tried; reconnect starts its pass
     * here and, on success, leaves it pointing at the server that answered.
     */
    private int                                         currentServerIndexUsed;
    /**
     * Consecutive failed reconnect passes, reset to zero on any success; tryToReconnect compares
     * it with EMERGENCY_FOR_RECONNECTIONS_TRESHOLD.
     */
    private int                                         nbReconnectAttempts;
    /**
     * Start time of the last reconnection triggered by isReady, with -1 meaning none yet; used to
     * space those attempts by RECONNECTION_TRIAL_INTERVAL.
     */
    private long                                        lastReconnectionErrorDatim                       = -1;
    /**
     * Set when tryToReconnect has raised the query emergency, so that it is raised once and
     * withdrawn once, by the next query that finds a connection.
     */
    private boolean                                     isQueryWorklistEmergencySent;
    /**
     * Makes isReady log its not-configured or not-connected error once per unavailable spell
     * instead of on every call.
     */
    private boolean                                     isReadyErrorNotified;
    /**
     * Remote stub returned by Naming.lookup; it is only replaced after a successful lookup, so a
     * failed reconnect leaves the previous stub in place.
     */
    private WorklistDbServerInterface                   worklistDbServer;
    private Vector<IpPortEntry>                         worklistServers                                  = new Vector<>();
    private WorklistProvider                            provider                                         = new Provider();
    /**
     * Remote queries run here so the caller can cap its wait; at most five queries run at once and
     * further submissions queue.
     */
    private ExecutorService                             executor                                         = Executors.newFixedThreadPool( 5 );
    /**
     * Type, format and reader are copied onto each WorklistData built from a scanned file; the
     * constructor turns empty property values into null.
     */
    private String                                      worklistFormat;

    private String                                      worklistType;

    private String                                      worklistReader;

    /**
     * Encoding passed to WorklistData.createFromFile; it may be null, which the constructor logs
     * as a warning.
     */
    private final String                                worklistEncoding;

    /** In seconds. */
    private static final int RECONNECTION_TRIAL_INTERVAL = 15;

    /**
     * Number of consecutive failed reconnect passes from which tryToReconnect raises a watchdog
     * failure or console emergency; for example, the failure that brings the counter to 5 raises
     * it.
     */
    private static final int EMERGENCY_FOR_RECONNECTIONS_TRESHOLD = 5;

    /**
     * Reads the file-tagging and encoding properties and parses the server list. It then connects
     * either in the calling thread or in a separate thread, and finally starts the file scanner
     * unless a property disables it. In asynchronous mode the instance is returned while connected
     * is still false.
     */
    private WorklistDbClient( boolean synchronousServerConnection )
    {
        myInstance = this;

        worklistType = thisLorratecApplication.getProperties( "wkReaderType" );
        // An empty property is stored as null so files are tagged with null rather than an empty
        // string; the same applies to the format and reader below.
        if ( worklistType != null && worklistType.isEmpty() )
        {
            worklistType = null;
        }

        worklistFormat = thisLorratecApplication.getProperties( "wkReaderFormat" );
        if ( worklistFormat != null && worklistFormat.isEmpty() )
        {
            worklistFormat = null;
        }

        worklistReader = thisLorratecApplication.getProperties( "wkListener" );
        if ( worklistReader != null && worklistReader.isEmpty() )
        {
            worklistReader = null;
        }

        worklistEncoding = thisLorratecApplication.getProperties( "wkFileEncoding", null );
        if (worklistEncoding == null)
        {
            LOGGER.error( " - WARNING - 'wkFileEncoding' property is null. A default encoding will be used, but you should specify the encoding of the worklist files." );
        }

        // configured stays false when no entry could be parsed; reconnect then reads element 0 of
        // an empty vector, the exception is caught and logged there, and the attempt counts as a
        // failure.
        if ( loadWorklistServersConfig() )
        {
            configured = true;
        }

        // In synchronous mode the constructor, and so synchronousInit while holding the class
        // lock, blocks until one pass over all servers has ended.
        if ( synchronousServerConnection )
        {
            reconnect();
        }
        else
        {
            // Lets getInstance return at once; queries made before this pass finishes see
            // connected as false and may start their own reconnect through isReady.
            new Thread( "Reconnect Wk Server" )
            {
                @Override
                public void run()
                {
                    reconnect();
                }
            }.start();
        }

        // The scanner is on unless startWorklistFileScanner is explicitly false; its loop has no
        // exit condition, so it keeps running alongside the client.
        if (thisLorratecApplication.getBooleanProperty( "startWorklistFileScanner", true ))
        {
            new Thread( new FileScanner(), "WorklistFileScanner" ).start();
        }
    }

    /**
     * Lazily creates the client with a background connection. Whichever of this method and
     * synchronousInit runs first fixes the connection mode; later calls to either only return the
     * existing instance.
     */
    public static synchronized WorklistDbClient getInstance()
    {
        if ( myInstance == null )
        {
            myInstance = new WorklistDbClient( false );
        }

        return myInstance;
    }

    /**
     * Same as getInstance, but connects before returning when it creates the instance; an existing
     * instance is returned as is, whatever its connection state.
     */
    public static synchronized WorklistDbClient synchronousInit()
    {
        if ( myInstance == null )
        {
            myInstance = new WorklistDbClient( true );
        }

        return myInstance;
    }

    /**
     * Fills worklistServers from the semicolon-separated worklistDatabaseEntity property and
     * reports whether at least one entry was kept. With a value such as 'hostA:6441;Wk1', the
     * first entry splits into two tokens and becomes host hostA with port 6441, while 'Wk1' yields
     * one token and is resolved through the DNS profiles. Any entry that throws, such as a
     * non-numeric port or a name with no profile, is logged and skipped without stopping the
     * others.
     */
    private boolean loadWorklistServersConfig()
    {
        String definition = thisLorratecApplication.getProperties( "worklistDatabaseEntity" );
        if ( definition == null || definition.isEmpty() )
        {
            LOGGER.error( "WorklistDBClient: no 'worklistDatabaseEntity' defined ==> impossible to connect a server ==> using local worklist" );
            return false;
        }

        // There are 2 ways to define a server.
        // 1) by a symbolic name: the ones of the DNS profiles (ex: Wk1)
        // 2) by an IP address and port: ex: 192.168.3.14:6441 (preferred
        // solution when only 1 server is defined)
        StringTokenizer st = new StringTokenizer( definition, ";" );
        while ( st.hasMoreTokens() )
        {
            String server = st.nextToken().trim();
            try
            {
                // Both ',' and ':' separate host from port, so 'hostA,6441' is accepted too; any
                // entry that splits into exactly two tokens is taken as host and port.
                StringTokenizer st2 = new StringTokenizer( server, ",:" );
                if ( st2.countTokens() == 2 )
                {
                    worklistServers.addElement( new IpPortEntry( st2.nextToken(), Integer.parseInt( st2.nextToken() ) ) );
                }
                else
                {
                    // Probably a symbolic name
                    entityProfile entity = (entityProfile)profile.findEntityProfile( server );
                    worklistServers.addElement( new IpPortEntry( entity.getIp(), entity.getPort() ) );
                }
            }
            catch ( Throwable e )
            {
                LOGGER.error( "WorklistDBClient: Impossible to parse server [" + server + "] from config 'worklistDatabaseEntity' or missing profile.", e );
            }
        }

        return !worklistServers.isEmpty();
    }

    /**
     * Go through the list of configured servers (DNS); for each one we try to connect. As soon as we find
     * one, we leave and keep it.
     *
     * @return Returns whether we are connected to a server again
     *
     */
    private boolean reconnect()
    {
        // Makes one pass over the servers, starting at the current index and wrapping at the end,
        // and stops at the first that answers. With three servers and index 1, it tries 1, then 2,
        // then 0, and gives up when the index is back at 1. On failure the index ends where it
        // started, connected is cleared and the failure counter grows. Any exception is caught and
        // counts as a failure. The method is not synchronized and is called from the scanner, the
        // query pool and callers alike.
        int originalIndex = currentServerIndexUsed;
        try
        {
            IpPortEntry serverEntry = worklistServers.elementAt( currentServerIndexUsed );
            if ( connectToGivenWorklistDBServer( serverEntry ) )
            {
                connected = true;
                nbReconnectAttempts = 0;
                return true;
            }

            incrementDnsIndex();

            long reconnectionAttemptsDelayInMilliSeconds = 1000;
            // The loop ends once incrementDnsIndex has wrapped back to the starting index, so each
            // server is tried at most once per call.
            while ( currentServerIndexUsed != originalIndex )
            {
                serverEntry = worklistServers.elementAt( currentServerIndexUsed );
                if ( connectToGivenWorklistDBServer( serverEntry ) )
                {
                    connected = true;
                    nbReconnectAttempts = 0;
                    return true;
                }

                incrementDnsIndex();

                // Wait a while if there is not multiple server to try
                // One second, doubled each time up to a max (see MAX_RECONNECTION_ATTEMPTS_DELAY_IN_MILLISECONDS)
                if ( worklistServers.size() < 2 )
                {
                    Thread.sleep( reconnectionAttemptsDelayInMilliSeconds );
                    reconnectionAttemptsDelayInMilliSeconds = reconnectionAttemptsDelayInMilliSeconds * 2;

                    if ( reconnectionAttemptsDelayInMilliSeconds > MAX_RECONNECTION_ATTEMPTS_DELAY_IN_MILLISECONDS )
                    {
                        reconnectionAttemptsDelayInMilliSeconds = MAX_RECONNECTION_ATTEMPTS_DELAY_IN_MILLISECONDS;
                    }
                }
            }
        }
        catch ( Throwable t )
        {
            LOGGER.error("Problem  while reconnecting", t);
        }

        connected = false;
        nbReconnectAttempts++;
        return false;
    }

    /**
     * Update the server index
     *
     */
    private void incrementDnsIndex()
    {
        // Advances with wrap-around: with three servers, index 2 becomes 0. It is only called
        // after a failed connection, so a working server keeps its index.
        currentServerIndexUsed++;
        if ( currentServerIndexUsed >= worklistServers.size() )
        {
            currentServerIndexUsed = 0;
        }
    }

    /**
     * server = the DNS entry that should be used as the Worklist DB server
     *
     */
    private boolean connectToGivenWorklistDBServer( IpPortEntry server )
    {
        // Looks up the RMI binding named WorklistDB at the server's converted address and port, as
        // in '//host:6441/WorklistDB', and stores the stub on success. Any lookup failure is
        // logged with the URL and returns false; a null or invalid entry is rejected without a
        // lookup.
        LOGGER.info( "WorklistDBClient: about to connect to " + server );
        String url = null;
        if ( server != null && server.isValid() )
        {
            try
            {
                url = "//" + server.getConvertedAddress() + ":" + server.getPort() + "/WorklistDB";
                worklistDbServer = (WorklistDbServerInterface)Naming.lookup( url );
                LOGGER.info( "WorklistDBClient: successfully connected to " + url );
                return true;
            }
            catch ( Throwable t )
            {
                // Use of error because in the output of the application we
                // try to connect to all possible worklist server before
                // finding one
                LOGGER.error( "WorklistDBClient(" + url + "): " + t.toString() );
                return false;
            }
        }
        LOGGER.error( "LorratecDnsClient.connectToGivenWorklistDbServer: invalid Worklist server [" + server + "]" );
        return false;
    }

    private boolean addWorklists( List<WorklistData> worklists )
    {
        // Sends one batch to the remote server. It returns true when the server answered, even if
        // the answer lists per-worklist errors, which are only logged; the scanner deletes the
        // batch's files on true. It returns false on null input, when no server can be reached, or
        // on any error, so the scanner keeps those files for its next round.
        if ( worklists == null )
        {
            LOGGER.error( "WkDbClient.addWorklist: Could not send worklists to server: the worklists are null" );
            return false;
        }

        // A disconnected client gets one immediate reconnect pass here, on top of the throttled
        // pass that isReady may already have made.
        if ( !isReady() )
        {
            if ( !reconnect() )
            {
                LOGGER.error( "WkDbClient.addWorklist: Could not send worklists to server and impossible to reconnect" );
                return false;
            }
            LOGGER.info( "WkDbClient.addWorklist: new connection acquired to the worklist server" );
        }

        try
        {
            // On the first attempt, a ConnectException, NoSuchObjectException or MarshalException
            // leads to a reconnect. When that reconnect succeeds, the method returns false without
            // resending, so the batch goes out again on the scanner's next round. Other remote
            // errors, and a failed reconnect, are thrown to the outer catch, logged, and also give
            // false.
            for ( int retry = 1; retry <= 2; retry++ )
            {
                // Try/catch needed to reconnect if worklist does not answer (ex:
                // the remote server has been restarted since the last message)
                try
                {
                    AddWorklistMessage message = new AddWorklistMessage( worklists );
                    AddWorklistReturnMessage answer = null;
                    answer = (AddWorklistReturnMessage)worklistDbServer.execute( message );

                    if ( answer.isEverythingOkWithMyWorklists() )
                    {
                        LOGGER.info( worklists.size() + " worklists correctly inserted into DB (server = " + worklistServers.elementAt( currentServerIndexUsed ) + ")" );
                    }
                    else
                    {
                        // All error entries are joined into one log message, with one '[name]:
                        // error = ...' fragment per worklist.
                        String s = "Errors on inserting worklists into DB:\n";
                        Map<String, String> errors = answer.getErrors();
                        for ( String name : errors.keySet() )
                        {
                            s += "[" + name + "]: error = " + errors.get( name );
                        }
                        LOGGER.info( s );
                    }
                    return true;
                }
                catch ( RemoteException e )
                {
                    if ( retry == 1 )
                    {
                        // Probably because the server has been restarted since
                        // the beginning, so try with a new connection
                        if ( !( e instanceof ConnectException ) && !( e instanceof NoSuchObjectException )
                                && !( e instanceof MarshalException ) )
                        {
                            throw e;
                        }

                        if ( !reconnect() )
                        {
                            LOGGER.error( "RemoteException while inserting worklists", e );
                            throw new ConnectException( "WorklistDbClient: impossible to connect any worklist DB server" );
                        }
                        // We don't try more than one time to connect to the
                        // server to not retry many times it if the procedure is
                        // too long
                        return false;
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
        }
        catch ( Throwable t )
        {
            LOGGER.error( "Error sending worklists to the Worklist DB Server", t );
        }
        return false;
    }

    private List<WkObject> queryWorklist( final TmWkDbRequest request )
    {
        // When a worklist server runs in this same process it answers directly, bypassing the
        // connection checks, the pool and the timeout; this shortcut is taken before the null
        // check below.
        if ( WorklistDbServer.getInstance() != null )
        {
            return WorklistDbServer.getInstance().findWorklists( request, true );
        }

        if ( request == null )
        {
            LOGGER.error( "WkDbClient.queryWorklist: Could not send request to server, the request is null" );
            return null;
        }

        // If the client is not ready, tryToReconnect makes one pass and may raise the emergency.
        // Null is returned when that pass fails, whereas timeouts and errors further down give an
        // empty list.
        if ( !isReady() )
        {
            if ( !tryToReconnect() )
            {
                return null;
            }
        }

        // Reaching this point means a server is connected, so an emergency raised by earlier
        // failed reconnects is withdrawn through the same channel, watchdog or console, that
        // raised it.
        if ( isQueryWorklistEmergencySent )
        {
            String msg ="WkDbClient.queryWorklist - emergency canceled";
            if ( WatchdogManager.getInstance().isEnabled() )
            {
                WatchdogManagerHelper.notifyTaskCompleted( WatchdogManager.getInstance(), "worklist", "client-query", msg);
            }
            else
            {
                System_Out_Display.removeEmergency( "WkDbClient.queryWorklist.emergency", msg );
            }
            isQueryWorklistEmergencySent = false;
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug( "Querying server with " + request );
        }

        // The remote call runs on the pool so the wait can be capped. Any RemoteException on the
        // first attempt leads to a reconnect and a second send. On the second attempt, a
        // ConnectException, a NoSuchObjectException or a message containing one of the two listed
        // texts leads to a reconnect and then a null answer. Any other error, and any failed
        // reconnect, is thrown and surfaces as an ExecutionException.
        Future<QueryWorklistAnswerMessage> futureResult = executor.submit( new Callable<QueryWorklistAnswerMessage>()
        {
            @Override
            public QueryWorklistAnswerMessage call() throws Exception
            {
                QueryWorklistMessageTmSerializer message = new QueryWorklistMessageTmSerializer( request );

                for ( int retry = 1; retry <= 2; retry++ )
                {
                    try
                    {
                        return (QueryWorklistAnswerMessage)worklistDbServer.execute( message );
                    }
                    catch ( RemoteException e )
                    {
                        handleFailureOfCall( retry, e );
                    }
                }

                return null;
            }

            private void handleFailureOfCall( int retry, RemoteException e )
                    throws RemoteException
            {
                if ( !canWeRetryToConnect( retry, e ) )
                {
                    throw e;
                }

                if ( !reconnect() )
                {
                    LOGGER.error( "RemoteException while querying worklists", e );
                    throw new ConnectException( "WorklistDbClient: impossible to connect any worklist DB server" );
                }
            }

            // retry < 2 makes every first failure retryable; the type and message checks only
            // matter on the second attempt.
            private boolean canWeRetryToConnect( int retry, RemoteException e )
            {
                String remoteExceptionMessage = e.toString();

                return retry < 2  || e instanceof ConnectException || e instanceof NoSuchObjectException || remoteExceptionMessage.contains( "Refuse incoming connections" ) || remoteExceptionMessage
                        .contains( "Software caused connection abort: socket write error" );
            }
        } );

        QueryWorklistAnswerMessage answer = null;
        try
        {
            // Waits at most the configured duration; getDurationProperty yields milliseconds, so
            // the default '30 sec' gives a 30000 ms wait. On timeout only a log line is written
            // and the query returns an empty list.
            answer = futureResult.get( thisLorratecApplication.getDurationProperty( WORKLIST_QUERY_MAX_DURATION_PROPERTY_NAME, WORKLIST_QUERY_MAX_DURATION_DEFAULT_VALUE ), TimeUnit.MILLISECONDS );
        }
        catch ( InterruptedException | ExecutionException t )
        {
            IpPortEntry wServer = null;
            // The index is bounds-checked so the log line still works with an empty server list.
            if ( currentServerIndexUsed >= 0 && currentServerIndexUsed < worklistServers.size() )
            {
                wServer = worklistServers.elementAt( currentServerIndexUsed );
            }
            LOGGER.error( "Error querying worklists from the Worklist DB Server ({})",wServer, t );

            // These messages show the remote side cannot open more connections. Clearing connected
            // makes the next isReady call attempt a reconnect, subject to its 15-second spacing.
            if ( t.toString().contains( "Exception creating connection" ) || t.toString().contains( "maximum connections reached" ) )
            {
                connected = false;
            }
        }
        catch ( TimeoutException e )
        {
            LOGGER.error( "Impossible to get the worklist in less than " + thisLorratecApplication.getProperties(WORKLIST_QUERY_MAX_DURATION_PROPERTY_NAME, WORKLIST_QUERY_MAX_DURATION_DEFAULT_VALUE) );
        }

        // A null or empty answer, a timeout and an execution error all produce an empty,
        // modifiable list.
        if ( answer != null && !answer.isEmpty() )
        {
            return answer.getworklists();
        }

        return new ArrayList<>();
    }

    private boolean tryToReconnect()
    {
        // Wraps one reconnect pass for queries and escalates repeated failure. nbReconnectAttempts
        // is shared by every reconnect caller, so failures from isReady and the scanner count too.
        // For example, the query whose own pass brings the counter to 5 raises the emergency, and
        // later failures do not raise it again until a query reaches a server and clears the flag.
        if ( !reconnect() )
        {
            LOGGER.error( "WkDbClient.queryWorklist (" + nbReconnectAttempts + "): Could not send request to server and impossible to reconnect" );
            if ( nbReconnectAttempts >= EMERGENCY_FOR_RECONNECTIONS_TRESHOLD && !isQueryWorklistEmergencySent )
            {
                String error = "WkDbClient.queryWorklist (" + nbReconnectAttempts + "): Could not send request to server and impossible to reconnect";
                // With the watchdog enabled, the failure is both logged and reported as a failed
                // 'worklist'/'client-query' task; otherwise it is shown as a console emergency
                // under a fixed key, which queryWorklist later removes using the same key.
                if ( WatchdogManager.getInstance().isEnabled() )
                {
                    LOGGER.error( error );
                    WatchdogManagerHelper.notifyTaskFailed( WatchdogManager.getInstance(), "worklist", "client-query", error);
                }
                else
                {
                    System_Out_Display.addEmergency( "WkDbClient.queryWorklist.emergency", error );
                }
                isQueryWorklistEmergencySent = true;
            }
            return false;
        }
        LOGGER.info( "WkDbClient.queryWorklist: new connection acquired to the worklist server" );
        return true;
    }

    private WorklistStorer.WorklistMetaInfo getWorklistMetaInfo()
    {
        // Fetches meta information, preferring the in-process server as queryWorklist does. A null
        // answer on the first attempt causes a second send, and a second null falls through so the
        // method returns null. On the first RemoteException, only ConnectException or
        // NoSuchObjectException lead to a reconnect, after which null is returned without
        // resending. Every other failure is logged with the current server and also gives null.
        if ( WorklistDbServer.getInstance() != null )
        {
            return WorklistDbServer.getInstance().getWorklistMetaInfo();
        }

        if ( !isReady() )
        {
            if ( !reconnect() )
            {
                LOGGER.error( "WkDbClient.getWorklistMetaInfo: Could not send request to server and impossible to reconnect" );
                return null;
            }
            LOGGER.info( "WkDbClient.getWorklistMetaInfo: new connection acquired to the worklist server" );
        }

        GetWorklistMetaInfoMessage message = null;
        GetWorklistMetaInfoResultMessage answer = null;

        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.info( "WkDbClient.getWorklistMetaInfo: querying server" );
            }

            for ( int retry = 1; retry <= 2; retry++ )
            {
                try
                {
                    message = new GetWorklistMetaInfoMessage();
                    answer = (GetWorklistMetaInfoResultMessage)worklistDbServer.execute( message );
                    if ( answer != null )
                    {
                        return answer.getMetaInfo();
                    }
                }
                catch ( RemoteException e )
                {
                    if ( retry == 1 )
                    {
                        if ( !( e instanceof ConnectException ) && !( e instanceof NoSuchObjectException ) )
                        {
                            throw e;
                        }

                        if ( !reconnect() )
                        {
                            LOGGER.error( "RemoteException while querying worklists", e );
                            throw new ConnectException( "WorklistDbClient: impossible to connect any worklist DB server" );
                        }
                        return null; // We don't try more than one
                        // time to connect to the server to
                        // not retry many times it if the
                        // procedure is too long
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
        }
        catch ( Throwable t )
        {
            IpPortEntry wServer = null;
            if ( currentServerIndexUsed >= 0 && currentServerIndexUsed < worklistServers.size() )
            {
                wServer = worklistServers.elementAt( currentServerIndexUsed );
            }
            LOGGER.error( "Error querying worklists from the Worklist DB Server ({})", wServer, t );
        }
        return null;
    }

    public static WorklistStorer.WorklistMetaInfo getMetaInfo()
    {
        // Uses the in-process server when present; otherwise it goes through the client singleton,
        // creating it on first use and so starting its connection and scanner threads.
        if ( WorklistDbServer.getInstance() == null )
        {
            return getInstance().getWorklistMetaInfo();
        }
        return WorklistDbServer.getInstance().getWorklistMetaInfo();
    }

    /**
     * WorklistProvider backed by this client. Each filter method builds a TmWkDbRequest through
     * createRequest, fills criteria from the given WkObject, and runs it through queryWorklist, so
     * the request reaches either the in-process server or the remote one. Criterion keys are
     * passed as numbers, paired with the WkObject getters shown next to them.
     */
    private class Provider extends WorklistProvider
    {
        public Provider()
        {
        }

        /**
         * Looks up ACTIVE worklists only, capped by worklist.query.maxNumberAnswers (1000 by
         * default). The request matches the object's name, id, accession number and modality plus
         * the optional date and AET filters, and the hits are grouped by accession number. A null
         * result from queryWorklist, when no server can be reached, becomes an empty list.
         */
        @Override
        public List<WkDb.WorklistsForAccessionNumber> filterWorklists( final WkObject wko, String aet, List<String> aetRoom, List<String> aetModality, String date )
        {
            final TmWkDbRequest request = createRequest( thisLorratecApplication.getIntProperty( "worklist.query.maxNumberAnswers", 1000 ), new WorklistStatus[] { WorklistStatus.ACTIVE } );
            request.addCriteria( 1, wko.getPatientName() );
            request.addCriteria( 2, wko.getPatientId() );
            request.addCriteria( 5, wko.getAccessionNumber() );
            request.addCriteria( 10, wko.getModality() );
            fillRequestDate( date, request );
            // Runs after the modality criterion was added, so a modality list coming from the AET
            // can replace it.
            fillRequestFromAET( request, aet, aetRoom, aetModality );

            List<WkObject> worklists = queryWorklist( request );

            List<WkDb.WorklistsForAccessionNumber> result = new ArrayList<WkDb.WorklistsForAccessionNumber>();
            if ( worklists != null )
            {
                result = filterResults( worklists );
            }
            return result;
        }

        /**
         * Treats the date as a DICOM value. A backslash-separated multi-value with two or more
         * parts becomes a list of Calendars set on the request. A single value is turned by
         * getDateTimeCriteriaForTMRequest into three strings that fill criterion 4. A null date
         * adds nothing.
         */
        private void fillRequestDate( String date, TmWkDbRequest request )
        {
            if ( date != null )
            {
                String[] tokens = StringUtilities.getTokens( date, "\\", false );
                if ( tokens.length > 1 )
                {
                    final List<Calendar> dates = new ArrayList<Calendar>();
                    for ( final String token : tokens )
                    {
                        final Calendar subDate = util_2.getCalendarFromDicomString( token, 0 );
                        dates.add( subDate );
                    }
                    request.setDates( dates );
                }
                else
                {
                    String[] criteria = ServiceClassRspGenerator.getDateTimeCriteriaForTMRequest( date );
                    request.addCriteria( 4, false, criteria[0], criteria[1], criteria[2] );
                }
            }
        }

        /**
         * Adds one location filter for the AET, in this order of precedence. First is the room
         * list, joined with the SQL OR sub-field character, under key 43. Next is the modality
         * list joined the same way, which replaces any key 10 criterion already present. Last is
         * the AET itself under key 43. A null AET adds nothing, even when the lists are filled.
         */
        private void fillRequestFromAET( TmWkDbRequest request, String aet, List<String> aetRoom,
                List<String> aetModality )
        {
            if ( aet != null )
            {
                if ( aetRoom != null && !aetRoom.isEmpty() )
                {
                    final String rooms = StringUtilities.concatenateStrings( aetRoom, LorratecSqlConstants
                            .getSearchSubFieldOrCharacter() );
                    request.addCriteria( 43, rooms );
                }
                else if ( aetModality != null && !aetModality.isEmpty() )
                {
                    request.removeCriteriaOfType( 10 );
                    final String mods = StringUtilities.concatenateStrings( aetModality,
                            LorratecSqlConstants.getSearchSubFieldOrCharacter() );
                    request.addCriteria( 10, mods );
                }
                else
                {
                    request.addCriteria( 43, aet );
                }
            }
        }

        /**
         * Groups worklists by accession number, keeping the order in which each number first
         * appears and, within a group, the input order. For example, accession numbers A, B, A
         * give two groups: A with two items and B with one. StringUtils.equals is null-safe, so
         * worklists without an accession number share one group. Each lookup scans the groups
         * found so far.
         */
        private List<WkDb.WorklistsForAccessionNumber> filterResults( List<WkObject> worklists )
        {
            List<WkDb.WorklistsForAccessionNumber> grouped = new ArrayList<>();
            for ( WkObject worklist : worklists )
            {
                final String accessionNumber = worklist.getAccessionNumber();
                WkDb.WorklistsForAccessionNumber wa = IterableUtils.find( grouped, new Predicate<WkDb.WorklistsForAccessionNumber>()
                {
                    @Override
                    public boolean evaluate( final WkDb.WorklistsForAccessionNumber object )
                    {
                        return StringUtils.equals( object.getAccessionNumber(), accessionNumber );
                    }
                } );
                if ( wa == null )
                {
                    wa = new WkDb.WorklistsForAccessionNumber( accessionNumber, new ArrayList<WkObject>() );
                    grouped.add( wa );
                }
                wa.getWkObjects().add( worklist );
            }
            return grouped;
        }

        /**
         * When worklistLink is false, its default, the provider reports ready whatever the
         * connection state; otherwise it defers to the client's isReady, which may itself attempt
         * a throttled reconnect.
         */
        @Override
        protected boolean isReady()
        {
            return !thisLorratecApplication.getBooleanProperty( "worklistLink", false ) || WorklistDbClient.this.isReady();
        }

        /**
         * Queries ACTIVE and TERMINATED worklists. worklistCheckContent selects, by the codes
         * tested below, which of patient id, accession number, modality and dates become criteria,
         * and the placeholder 'NOT SPECIFIED_AFTER' counts as absent.
         */
        @Override
        protected List<WkObject> filterMatchingWorklists( WkObject wko, List<Calendar> dates,
                List<Integer> worklistCheckContent )
        {
            if ( CollectionUtils.isEmpty( dates )
                    && ( StringUtils.isEmpty( wko.getPatientId() ) || "NOT SPECIFIED_AFTER".equals( wko.getPatientId() ) )
                    && ( StringUtils.isEmpty( wko.getAccessionNumber() ) || "NOT SPECIFIED_AFTER".equals( wko.getAccessionNumber() ) )
                    && ( StringUtils.isEmpty( wko.getModality() ) || "NOT SPECIFIED_AFTER".equals( wko.getModality() ) )
                )
            {
                // Don't query as this will create a request without any criteria
                return new ArrayList<>();
            }

            final TmWkDbRequest request = createRequest( thisLorratecApplication.getIntProperty( "worklist.query.maxNumberAnswers", 1000 ), new WorklistStatus[] { WorklistStatus.ACTIVE, WorklistStatus.TERMINATED } );
            if ( worklistCheckContent.contains( 7 ) )
            {
                request.addCriteria( 2, wko.getPatientId() );
            }
            // The placeholder accession number is never sent as a criterion, even when code 9 asks
            // for that check.
            if ( !"NOT SPECIFIED_AFTER".equals( wko.getAccessionNumber() ) )
            {
                if ( worklistCheckContent.contains( 9 ) )
                {
                    request.addCriteria( 5, wko.getAccessionNumber() );
                }
            }
            if ( worklistCheckContent.contains( 13 ) )
            {
                request.addCriteria( 10, wko.getModality() );
            }
            if( worklistCheckContent.contains( 5 ) )
            {
                request.setDates( dates );
            }

            return queryWorklist( request );
        }

        /**
         * Searches a wider set of up to 10000 ACTIVE or TERMINATED worklists. If the object has a
         * study date, criterion 4 spans that date plus or minus wkDateValidity milliseconds; with
         * a validity of 86400000, the window covers one day on each side. Without forceQuery the
         * date is the only criterion, and with no study date the request has none at all.
         */
        @Override
        protected List<WkObject> filterNearlyMatchingWorklists(WkObject wko, boolean forceQuery)
        {
            final TmWkDbRequest request = createRequest(  10000, new WorklistStatus[] { WorklistStatus.ACTIVE, WorklistStatus.TERMINATED } );

            Calendar date = wko.getStudyDateAndTime();
            Calendar minDate = Calendar.getInstance();
            if ( date != null )
            {
                minDate.setTimeInMillis( date.getTimeInMillis() - wkDateValidity );
                Calendar maxDate = Calendar.getInstance();
                maxDate.setTimeInMillis( date.getTimeInMillis() + wkDateValidity );
                request.addCriteria( 4, false, util_2.getStringFromDateCalendar( minDate, 0 ), null, util_2.getStringFromDateCalendar( maxDate, 0 ) );
            }

            // With forceQuery, every non-empty attribute is added; sex is sent only when it is
            // exactly 'M' or 'F', and only the first referring physician is used.
            if ( forceQuery )
            {
                String patientName = wko.getPatientName();
                if ( patientName != null && !patientName.isEmpty() )
                {
                    request.addCriteria( 1, true, null, patientName, null );
                }
                String patientId = wko.getPatientId();
                if ( patientId != null && !patientId.isEmpty() )
                {
                    request.addCriteria( 2, patientId );
                }
                String patientBirthDate = wko.getPatientBirthdate();
                if ( patientBirthDate != null && !patientBirthDate.isEmpty() )
                {
                    request.addCriteria( 3, patientBirthDate );
                }
                String patientSex = wko.getSex();
                if ( patientSex != null && !patientSex.isEmpty() && ( "M".equals( patientSex ) || "F".equals( patientSex ) ) )
                {
                    request.addCriteria( 41, patientSex );
                }
                String patientWeight = wko.getPatientWeight();
                if ( patientWeight != null && !patientWeight.isEmpty() )
                {
                    request.addCriteria( 56, patientWeight );
                }
                String modality = wko.getModality();
                if ( modality != null && !modality.isEmpty() )
                {
                    request.addCriteria( 10, modality );
                }
                String accessionNumber = wko.getAccessionNumber();
                if ( accessionNumber != null && !accessionNumber.isEmpty() )
                {
                    request.addCriteria( 5, accessionNumber );
                }
                String studyId = wko.getStudyUID();
                if ( studyId != null && !studyId.isEmpty() )
                {
                    request.addCriteria( 23, studyId );
                }
                String studyDescription = wko.getDescription();
                if ( studyDescription != null && !studyDescription.isEmpty() )
                {
                    request.addCriteria( 24, true, null, studyDescription, null );
                }
                List<String> physicians = wko.getReferringPhysicians();
                if ( physicians != null && !physicians.isEmpty() )
                {
                    request.addCriteria( 9, physicians.get(0) );
                }
                String patientHeight = wko.getPatientHeight();
                if ( patientHeight != null && !patientHeight.isEmpty() )
                {
                    request.addCriteria( 59, patientHeight );
                }
            }

            return queryWorklist( request );
        }
    }

    /**
     * Collects worklist files reported through the WorklistListener callback and, on its own
     * thread, forwards them to the remote server in batches, deleting each batch after the server
     * has accepted it.
     */
    private class FileScanner extends WorklistListener implements Runnable
    {
        private List<File>  files   = new ArrayList<>();

        /**
         * Upper bound on the number of files sent in one AddWorklistMessage.
         */
        private static final int PACKET_SIZE           = 100;

        /**
         * Seconds slept between rounds: 60 unless timeBetweenCheck is set.
         */
        private int timeBetweenChecks = thisLorratecApplication.getIntProperty( "timeBetweenCheck", 60 );

        public FileScanner()
        {
        }

        /**
         * Move notifications are ignored by this scanner.
         */
        @Override
        protected void fileMoved( String fileMoved )
        {
        }

        @Override
        protected void handleFile( File f )
        {
            // The list is shared between the listener callback and the scanner thread. Every
            // access goes through this lock. A file still queued after a failed transfer is listed
            // again by the next scan and is not queued twice.
            synchronized ( files )
            {
                if ( !files.contains( f ) )
                {
                    files.add( f );
                }
            }
        }

        /**
         * Reads the sub-list into WorklistData, skipping entries that no longer exist as regular
         * files or that createFromFile returns null for, and tags each with the configured type,
         * format and reader. If addWorklists reports success, every file of the sub-list still on
         * disk is removed through deleteOnDisk with DELETE_OLD; on false, nothing is deleted.
         */
        private boolean transfer( List<File> subList )
        {
            List<WorklistData> worklists =new ArrayList<>();
            for( File file: subList)
            {
                if(file.exists() && file.isFile() )
                {
                    WorklistData data = WorklistData.createFromFile( file, worklistEncoding );
                    if(data != null )
                    {
                        data.setFileType( worklistType );
                        data.setFileFormat( worklistFormat );
                        data.setFileReader( worklistReader );
                        worklists.add( data );
                    }
                }
            }
            if ( addWorklists( worklists ) )
            {
                for( File file: subList)
                {
                    if ( file.exists() )
                    {
                        deleteOnDisk( file.getName(), DeletePolicy.DELETE_OLD );
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Runs an endless loop: refresh through updateTheWorklistDB, drain the queue in batches,
         * then sleep. With 250 queued files the batches are 100, 100 and 50, and moveCount ends at
         * 250. A failed batch stops the draining for that round. An exception anywhere in a round
         * is logged and skips that round's sleep, so the next round starts at once.
         */
        @Override
        public void run()
        {
            while ( true )
            {
                try
                {
                    updateTheWorklistDB();

                    boolean isEmpty;
                    synchronized ( files )
                    {
                        isEmpty =  files.isEmpty();
                    }

                    if ( !isEmpty)
                    {
                        int moveCount = 0;
                        while (!files.isEmpty())
                        {
                            int filesCount;
                            final int pack;
                            List<File> subList;
                            synchronized ( files )
                            {
                                filesCount = files.size();
                                pack = Math.min( filesCount, PACKET_SIZE );
                                subList = new ArrayList<>( pack );
                                for ( int i = 0; i < pack & !files.isEmpty(); i++ )
                                {
                                    subList.add( files.get( i ) );
                                }
                            }
                            LOGGER.info( "About to transfer to server " + pack + " worklists (" + filesCount + " files in directory) (already moved: " + moveCount + ")" );
                            if ( transfer( subList ))
                            {
                                // The batch was copied under the lock, and the same count is now
                                // removed from the front. This is correct because handleFile only
                                // appends, so the first pack entries are still the ones that were
                                // sent.
                                synchronized ( files )
                                {
                                    for ( int i = 0; i < pack & !files.isEmpty(); i++ )
                                    {
                                        files.remove( 0 );
                                        moveCount++;
                                    }
                                }
                            }
                            else
                            {
                                // Remaining files are retried after the wait between scans.
                                break;
                            }
                        }
                        LOGGER.info( "WorklistDbClient.run: " + moveCount + " files moved to server " + worklistServers.elementAt( currentServerIndexUsed ) );
                    }
                    // timeBetweenChecks is in seconds; the default 60 gives a 60000 ms sleep.
                    Thread.sleep( timeBetweenChecks * 1000 );
                }
                catch ( Exception e )
                {
                    LOGGER.error( "WkFileListScanner.run : Exception ", e );
                }
            }
        }
    }

    /**
     * Reports whether a configured server is connected, trying to restore the link first. A
     * reconnect pass starts at most every RECONNECTION_TRIAL_INTERVAL seconds, and the timestamp
     * is taken before the pass. So after a failed attempt at time 0, a call at 10 s skips it and a
     * call at 16 s tries again. The pass blocks the caller, and its outcome is read from connected
     * just after.
     */
    private boolean isReady()
    {
        if ( configured && !connected )
        {
            if ( lastReconnectionErrorDatim < 0 || ( System.currentTimeMillis() - lastReconnectionErrorDatim ) > ( 1000 * RECONNECTION_TRIAL_INTERVAL ) )
            {
                lastReconnectionErrorDatim = System.currentTimeMillis();
                reconnect();
            }
        }

        // The error is logged once when the client becomes unavailable and is rearmed once the
        // client is ready again.
        if ( !configured || !connected )
        {
            if ( !isReadyErrorNotified )
            {
                if ( !configured )
                {
                    LOGGER.error( "not configured!!!" );
                }
                else
                {
                    LOGGER.error( "not connected!!!" );
                }
                isReadyErrorNotified = true;
            }
            return false;
        }

        isReadyErrorNotified = false;
        return true;
    }

    public WorklistProvider getProvider()
    {
        return provider;
    }

    /**
     * Common request setup: all criteria must match, answers are capped at maxNbAnswers, sorting
     * uses key 1 and direction 1, and only the given statuses are searched.
     */
    private static TmWkDbRequest createRequest( final int maxNbAnswers, final WorklistStatus[] statusList )
    {
        final TmWkDbRequest request = new TmWkDbRequest();
        request.setMatchingAny( false );
        request.setMaxNumberOfAnswers( maxNbAnswers );
        request.setSortCriterion( 1 );
        request.setSortDirection( 1 );
        request.setStatusList( statusList );
        return request;
    }

    /**
     * Static lookup over ACTIVE and TERMINATED worklists matching name, id, accession number and
     * modality, plus the exam station AET when set. dates must hold at least three entries, which
     * fill criterion 4 in order. The request goes to the in-process server when one exists, else
     * through the client singleton, which is created on first use.
     */
    public static  List<WkObject> findWorklists( WkObject wko, String[] dates )
    {
        TmWkDbRequest request = createRequest( thisLorratecApplication.getIntProperty( "worklist.query.maxNumberAnswers", 1000 ), new WorklistStatus[] { WorklistStatus.ACTIVE, WorklistStatus.TERMINATED } );
        request.addCriteria( 1, wko.getPatientName() );
        request.addCriteria( 2, wko.getPatientId() );
        request.addCriteria( 5, wko.getAccessionNumber() );
        request.addCriteria( 10, wko.getModality() );
        if ( wko.getExamStationAET() != null )
        {
            request.addCriteria( 43, wko.getExamStationAET() );
        }
        request.addCriteria( 4, false, dates[0], dates[1], dates[2] );

        if ( WorklistDbServer.getInstance() == null )
        {
            return getInstance().queryWorklist( request );
        }
        else
        {
            return WorklistDbServer.getInstance().findWorklists( request, true );
        }
    }

    /**
     * Snapshot of the configured servers as 'address : port' strings plus the index in use; later
     * changes to the client do not alter the returned object.
     */
    public WorklistServers getWorklistServersInfo()
    {
        WorklistServers result = new WorklistServers();
        for ( IpPortEntry server : worklistServers )
        {
            result.addServer( server );
        }
        result.setCurrentServer( currentServerIndexUsed );

        return result;
    }

    /**
     * Display holder: servers keeps insertion order, and currentServer indexes into it, staying -1
     * until set.
     */
    public static class WorklistServers
    {
        List<String> servers       = new Vector<>();
        int          currentServer = -1;

        public void addServer( IpPortEntry server )
        {
            servers.add( server.getAddress() + " : " + server.getPort() );
        }

        public void setCurrentServer( int index )
        {
            currentServer = index;
        }

        public List<String> getListOfServers()
        {
            return servers;
        }

        /**
         * Valid only after setCurrentServer was given an index inside the list; with -1 or an
         * empty list, List.get throws IndexOutOfBoundsException.
         */
        public String getCurrentServer()
        {
            return servers.get( currentServer );
        }
    }
}
