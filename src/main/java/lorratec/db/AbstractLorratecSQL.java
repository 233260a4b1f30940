package lorratec.db;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.skysql.jdbc.exception.SQLQueryCancelledException;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.BasicEntity;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.SessionImpl;
import lorratec.util.MailSender;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.ThreadSynchronisationQueue;

/**
 * Shared base for the database access classes. It owns one JDBC connection and retries a query or
 * update once when the connection looks lost. It also raises and clears watchdog or emergency
 * notices about the database, and restarts the application when it sees too many connections or a
 * corrupted table.
 */
public abstract class AbstractLorratecSQL implements IdocIdCounter, LorratecDatabaseInterface {

    //************************************************************************
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //
    //	Variables declaration
    //
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //************************************************************************
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger SQL_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_SQL);
    private static final Logger DATABASE_PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_DATABASE);
    protected int serialID = 0;
    private static ThreadSynchronisationQueue synchro = new ThreadSynchronisationQueue();
    protected Object parentClass = null;
    protected DatabaseConnectionProperties connectionInfo = null;
    protected Connection connection = null;

    private long timeOfTheLastdbConnectionError = -1;

    static {
        // The static queue is shared by every instance, so these settings apply to all of them:
        // emergency timeouts of 120 and 180, with the lock released once the emergency timeout
        // passes.
        synchro.setEmergencyTimeout(2 * 60, 3 * 60);
        synchro.setUnlockAfterEmergencyTimeOut(true);
        synchro.setLogAccesses(false);
    }

    //************************************************************************
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //
    //	Constructors
    //
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //************************************************************************
    public AbstractLorratecSQL(Object parentClass) {
        // A random number that is kept per instance. Only this constructor sets it, so instances
        // built from another interface keep 0.
        serialID = Math.abs(new Random().nextInt());
        this.parentClass = parentClass;
    }

    /**
     * Shares the other object's connection. parentClass and connectionInfo stay null here, so a
     * later createConnection throws "No database properties defined!" instead of reconnecting.
     */
    public AbstractLorratecSQL(LorratecDatabaseInterface databaseInterface) {
        this.connection = databaseInterface.getConnection();
    }

    //************************************************************************
//------------------------------------------------------------------------
//------------------------------------------------------------------------
//
//	Error Management : Synchronized SQL error access
//
//------------------------------------------------------------------------
//------------------------------------------------------------------------
//************************************************************************

    /*!---------------------------------------------------------------<BR>
    CLASS - MEMBER FUNCTION : isIdle <BR>
    --------------------------------------------------------------<BR>
    */
    public boolean isIdle() {
        return synchro.isIdle();
    }

    /*!---------------------------------------------------------------<BR>
    CLASS - MEMBER FUNCTION : lockLorratecSQL <BR>
    Locks the Lorratec DB variables.
    This is done using the LOCK TABLES sintax.
    Arguments :<BR>
    . String lockCommand : sql logged command
    . String methodname : just to add some explanation text for debugging
    --------------------------------------------------------------<BR>
    Throw : SQLException
    Returns nothing
    */
    @Override
    public void lockLorratecSQL(String sqlCommand, String methodName) throws SQLException, NoDBconnectionException {
		this.executeUpdate(sqlCommand);
	}
	
	
/*!---------------------------------------------------------------<BR>
    CLASS - MEMBER FUNCTION : unlockLorratecSQL <BR>
    Unlocks the Lorratec DB variables.
    This is done using the UNLOCK TABLES sintax.

    Argument : <BR>
    . String methodname : just to add some explanation text for debugging
    --------------------------------------------------------------<BR>
    Throw : SQLException
    Returns nothing
*/
	@Override
	public void unlockLorratecSQL(String methodName) throws SQLException, NoDBconnectionException {
		this.executeUpdate("UNLOCK TABLES;");
	}

    //===========================================================
//===========================================================
//
//	Error Management : SQL error access
//
//===========================================================
    //===========================================================
//===========================================================


    /**
     * SQL errors management <BR>
     * Log what happened, and log the current stack trace.<BR>
     * Throws a LorratecDBException if rethrow is set<BR>
     * @param e the source exception
     * @param message the message (optional information) about the current run,
     * to improve the error message
     * @param rethrow whether an exception must be thrown after logging
     **/
    @Override
    public void SQLerror(Throwable e,String message,boolean rethrow) throws LorratecDBException
	{ SQLerror(e,message,rethrow,true); }


    /**
     * Logs the failure and optionally rethrows it. On a socket failure it also closes the parent
     * and this connection. The emergency flag is accepted but not read in this body.
     */
    void SQLerror(Throwable e, String message, boolean rethrow, boolean emergency) throws LorratecDBException {
        LOGGER.error("LorratecSQL.SQLerror: " + message, e);
        try {
            // Tables are unlocked only when the error is rethrown, so a caller that aborts does
            // not leave a LOCK TABLES held on this connection.
            if (rethrow) unlockLorratecSQL("LorratecSQL.SQLerror");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        String errmsg = "";

        String origErrormessage = null;
        // The first message is kept apart, because the loop below walks the chain and leaves e
        // null.
        if (e != null) origErrormessage = e.getMessage();

        // Every chained SQLException is logged, and its message is appended to errmsg, the text of
        // the rethrown exception.
        if (e instanceof SQLException) {
            while (e != null) {
                LOGGER.error("LorratecSQL.SQLerror: " + "[" + message + "] " + "EXCEPTION : " + e.getMessage(), e);
                errmsg += e.getMessage();

                e = ((SQLException) e).getNextException();
            } // FOR
        }
        else if (e != null) {
            LOGGER.error("LorratecSQL.SQLerror: " + "[" + message + "] " + "EXCEPTION : " + e.getMessage(), e);
            errmsg += e.toString();
        }

        LOGGER.error("LorratecSQL.SQLerror : message [" + origErrormessage + "]");
        // Only the first exception's message is tested. A socket failure means the connection is
        // unusable, so the owning maintenance object or session is closed as well.
        if (origErrormessage != null && origErrormessage.contains("java.net.SocketException")) {
            if (parentClass != null)
            {
                if (parentClass instanceof DBmaintenance)
                    ((DBmaintenance) parentClass).close(true);
                else if (parentClass instanceof SessionImpl)
                    ((SessionImpl)parentClass).close();
            }
            // Cleared before closing, and closeDataBaseConnection clears it again, so the parent
            // is closed at most once from here.
            parentClass = null;
            closeDataBaseConnection();
        }

        if ( rethrow ) {
            // After an SQLException chain e is null, so only a non-SQL
            // LorratecInvalidElementException gets past this test and is rethrown unchanged.
            // Everything else becomes a LorratecDBException that carries the collected messages.
            if ( e!= null && e instanceof LorratecInvalidElementException ) {
                throw (LorratecInvalidElementException) e;
            }
            else {
                throw new LorratecDBException( message + "(Original error message=["+errmsg+"])" );
            }
        }
        else {
            LOGGER.error("LorratecSQL.SQLerror: " + message);
        }
    }

    //************************************************************************
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //
    //    Connection to/from database
    //
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //************************************************************************

    /**
     * Close database MySQL connection
     */
    public void closeDataBaseConnection() {
        parentClass = null;

        // Closing is serialized on the connection object. When no connection exists, nothing
        // happens beyond clearing parentClass.
        if (connection != null) synchronized (connection) {
            this.resetConnection();
        }
    }

    public boolean isConnected()
    { return connection != null; }

    public void close()
    { this.resetConnection(); }

    /**
     * Always leaves connection null, even when close fails or connection was already null. The
     * NullPointerException from a null connection is caught and logged.
     */
    void resetConnection() {
        LOGGER.info("LorratecSQL.resetConnection");
        try {
            connection.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        connection = null;
    }

    /**
     * To be called to create a MySQL connection, according to the initialisation parameters.
     * @throws LorratecDBException
     * @throws SQLException
     */
    protected synchronized void createConnection() throws SQLException,LorratecDBException {
        // connectionInfo must be set by the subclass before the first connection. Without it this
        // is an unchecked failure, not an SQLException.
        if ( connectionInfo == null )
            throw new RuntimeException("No database properties defined!");

        LOGGER.info("Connecting to database <"+connectionInfo.getDatabaseName()+"> from url <"+connectionInfo.getUrl()+">");

        // *** Connect to the database
        int connectionTries = 0;
        // With a maximum of one try the loop runs once. It ends either by setting connectionTries
        // to the maximum on success or by throwing.
        int maxNbTries = 1;


        while( connectionTries < maxNbTries )  {
            try {
                // An existing connection is kept as is; only the registration below is repeated.
                if ( connection == null ) {
                    long startTime = new Date().getTime();
                    try {
                        Class.forName(connectionInfo.getDriver());
                    }
                    catch( Exception e ) {
                        LOGGER.error("LorratecSQL.init: Unable to load JDBC driver: " + e.getMessage(),e);
                        throw new SQLException("LorratecSQL.Init: Unable to load JDBC driver ("+e.toString()+")");
                    }

                    connection = DriverManager.getConnection( connectionInfo.getConnectionString() );

                    // Undoes the refusal reason that executeQuery adds after a second failed
                    // connection attempt.
                    thisLorratecApplication.removeRefuseIncomingConnectionsReason("database unreachable");

                    LOGGER.info("TSQL: $$$$ create connection [" + Thread.currentThread() + "]: connection = " + connection + " + obtained in " + (new Date().getTime() - startTime) + " msec");
                }

                // Marks success so the while loop ends.
                connectionTries = maxNbTries;
                // Register this connection for the online info
                SqlOnlineInfo.register(this);
                DatabaseTableStructureInfoGroup.register(this);
            }
            catch( Exception e ) {
                // "Too many connections" triggers an application restart whether it appears in the
                // exception or in its cause.
                if  ( (e.getMessage().contains("Too many connections") ||
                        (e.getCause() != null && e.getCause().getMessage().contains("Too many connections"))  ) ) {
                    String error = "Too many DB connections !!! RESTARTING. " + e.getMessage();
                    if (WatchdogManager.getInstance().isEnabled()) {
                        LOGGER.error(error);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db", "DB_TOO_MANY_CONNECTIONS", error);
                    }
                    else {
                        System_Out_Display.addEmergency(error);
                    }
                    BasicEntity.getInstance().restart();
                }

                connectionTries ++;
                LOGGER.error("LorratecSQL.init: Warning: Connection to database failed "+connectionTries+"/"+maxNbTries+" : ["+e.getMessage()+"]",e);
                if ( connectionTries >= maxNbTries ) {
                    // A handshake or server-not-running failure shows a 40 second dialog,
                    // restarts, and rethrows when the exception is an SQLException.
                    if (
                            e.toString().contains("Communications link2failure") ||
                                    e.toString().contains("Is there a MySQL server running") ||
                                    e.toString().contains("Giving up")
                    ) {
                        System_Out_Display.addSaveMailError(e,"Communication failure during handshake on "+thisLorratecApplication.getApplicationProfile().getLogin()+" ==> REBOOT");
                        LorratecDialog.timeOutDialog("Communication failure with DB ==> REBOOT AFTER 40 sec",40);
                        BasicEntity.getInstance().restart();
                        if ( e instanceof SQLException ) throw (SQLException) e;
                    }

                    // A failure that is not an SQLException is only logged. The method then
                    // returns normally with connection still null, and callers detect that through
                    // the null connection.
                    if ( e instanceof SQLException ) {
                        throw (SQLException) e;
                    }


                } // IF MAXIMUM NUMBER OF CONNECTION TRIES REACHED
            }
        } // WHILE
    }

    /**
     * To be called to re-establish a MySQL connection, according to the initialisation parameters.
     * @throws LorratecDBException
     * @throws SQLException
     */
    @Override
    public void restartConnection() throws SQLException, LorratecDBException {
        // Always drops the current connection first, so the new one is created even if the old one
        // still worked.
        resetConnection();
        createConnection();
    }

    //---------------------------------------
    // checking the loaded password
    //---------------------------------------
    public boolean checkPassword(String password) {
        // A null password never matches; otherwise it is compared exactly with the configured one.
        if (password == null) return(false);
        else                  return(password.equals(connectionInfo.getPassword()));
    }

    public DatabaseConnectionProperties getConnectionInfo()
    { return connectionInfo; }

    //************************************************************************
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //
    //	SQL interface management
    //    ** executeQuery(string)
    //    ** SQLError(throwable)
    //    ** executeUpdate(string)
    //    ** getNextDocIdCounter()
    //    ** Transactions management
    //
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //************************************************************************
    /**
     * executeQuery : SQL command delivery<BR>
     * In case of a problem, we try a new time (Extension of fault-tolerance to
     * MySQL conections loss).<BR>
     * The resultset MUST be closed after being used !!! : resultset.close(); <BR>
     * @param SQLcommand the script to perform
     * @throws org.skysql.jdbc.exception.SQLQueryCancelledException If the Statement.cancel() method was called
     * @throws SQLException If an SQL error occurs
     * @throws NoDBconnectionException If no database connection to database
     **/
    @Override
    public java.sql.ResultSet executeQuery(String SQLcommand) throws SQLException, NoDBconnectionException{
        return executeQuery(SQLcommand, null, null);
    }

    /**
     * executeQuery : SQL command delivery<BR>
     * Extension of fault-tolerance to MySQL conections loss.<BR>
     * The resultset MUST be closed after being used !!! : resultset.close(); <BR>
     * @param SQLcommand the script to perform
     * @throws org.skysql.jdbc.exception.SQLQueryCancelledException If the Statement.cancel() method was called
     * @throws SQLException If an SQL error occurs
     * @throws NoDBconnectionException If no database connection to database
     **/
    @Override
    public java.sql.ResultSet executeQuery(String SQLcommand, String logDetail, String queryId) throws SQLException, NoDBconnectionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("(" + Thread.currentThread() + ")( classe " + this + ") for [" + logDetail + "], sql = [" + SQLcommand + "], i.e. " + (SQLcommand != null ? SQLcommand.length() : "NULL") + " characters");
        }

        // The debug log above runs before this check, so a null command is still logged as "NULL".
        if (SQLcommand == null) throw new NullPointerException("LorratecSQL.executeQuery: SQLcommand may not be null");

        // Execute the query
        // If there is a database connection problem (Communication failure with the DB),
        // retry once and once only
        for (int retry = 0; retry < 2; retry++) {
            ResultSet rs = null;
            long startTime = new Date().getTime();
            // Both times are taken before the query, so the logged reserve time is close to 0 and
            // the query time equals the total.
            long afterReserveSQLtime = new Date().getTime();
            try {
                // The firstTime flag lets executeQuery_sub stay quiet about a LOCK TABLES error on
                // the first try and unlock only on the retry.
                rs = executeQuery_sub(SQLcommand, logDetail, retry == 0, queryId);
                if (logDetail != null) {
                    long endTime = new Date().getTime();
                    DATABASE_PERF_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) +
                            " - executeQuery[" + Thread.currentThread().getName() + "]" +
                            "[" + logDetail + "]" +
                            "; reserve time (msec);" + (afterReserveSQLtime - startTime) +
                            "; query time;" + (endTime - afterReserveSQLtime) +
                            "; total time;" + (endTime - startTime) +
                            ";query=" + SQLcommand);
                }

                // The first successful query after an outage clears the NO_MYSQL notice once and
                // resets the marker to -1.
                if (timeOfTheLastdbConnectionError != -1 && rs != null) {
                    String msg = "MySQL connection is back";
                    if (WatchdogManager.getInstance().isEnabled()) {
                        WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "db", "NO_MYSQL", msg);
                    }
                    else {
                        System_Out_Display.removeEmergency("NO_MYSQL", msg);
                    }
                    timeOfTheLastdbConnectionError = -1;
                }


                return rs;
            } catch (NoDBconnectionException ndbe) {
                // A first failure to connect just drops the connection and loops. A second one
                // marks the database as unreachable and makes the application refuse incoming
                // connections.
                if (retry != 0) {
                    // The notice is raised only at the start of an outage, but the timestamp is
                    // refreshed on every further failure.
                    if ( timeOfTheLastdbConnectionError == -1 ) {
                        String error = "No connection to MySQL. Is there still a MySQL running on this computer ?";
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db", "NO_MYSQL", error);
                        }
                        else {
                            System_Out_Display.addEmergency("NO_MYSQL",error);
                        }
                    }
                    timeOfTheLastdbConnectionError = new java.util.Date().getTime();
                    thisLorratecApplication.addNewRefuseIncomingConnectionsReason("database unreachable");

                    throw ndbe; // leave the loop
                } // IF no database problem
                else {
                    LOGGER.info("[No DB connection] : restarting the connection and retrying", ndbe);
                    connection = null;
                }
            } catch(SQLQueryCancelledException qce) {
                throw qce;
            } catch (Throwable t) {
                LOGGER.error("LorratecSQL.executeQuery: intermediate error = [" + t.toString() + "]. Current thread = ["+Thread.currentThread()+"]", t);
                // A SQL error occurred
                if ( t.toString().contains("was not locked with LOCK TABLES") || t.toString().contains("java.net.SocketException") ) {
                    // this happens for example if the database is switched off and then on
                    // so, the command will be re-executed a second time;
                    // if it happens again ==> the query has reached its max. two tries
                    if (retry == 0) continue;
                }else if(t.toString().contains("repair")){
                    // Any error text containing "repair" restarts the application after notifying.
                    // The error is then still rethrown below.
                    handleRestartBecauseTableCorrupted(t.toString());
                }else if ( isConnectionBrokenByDB(t.toString()) &&
                        retry == 0) {
                    LOGGER.info("[Communications link failure] : restarting the connection and retrying");
                    connection = null;
                    continue;
                }
                // Every other failure, and any retryable one on the second try, is rethrown as a
                // plain SQLException carrying only the text.
                throw new SQLException(t.toString());
            }
        } // FOR RETRY

        throw new SQLException("LorratecSQL.executeQuery: unexpected error in routine. End of routine should not be reached");
    }



    /**
     * Notifies about the corruption, waits so the notification mail can leave, then restarts. The
     * wait is at least one cleaning delay and at most two. Example: with a 5000 ms delay it sleeps
     * 5000 ms, then polls every 100 ms until 10000 ms after the start or until no DB_CORRUPTED
     * mail is queued.
     */
    private void handleRestartBecauseTableCorrupted(String message){
        String error = "DB Corrupted !!! STOPPING. " + message;
        if (WatchdogManager.getInstance().isEnabled()) {
            LOGGER.error(error);
            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db", "DB_CORRUPTED", error);
        }
        else {
            System_Out_Display.addEmergency(error);
        }
        long time = System.currentTimeMillis();
        try{
            // Wait to have time to send the notification e-mail
            Thread.sleep(lorratec.util.MailSender.getInstance().getCleaningDelayInMilliseconds());
        }catch(Throwable e){
            LOGGER.error(e.getMessage(),e);
        }
        long maxTime=time+2*lorratec.util.MailSender.getInstance().getCleaningDelayInMilliseconds();
        while(System.currentTimeMillis()<maxTime && MailSender.hasCorrespondingRequestInQueue("DB_CORRUPTED")) {
            try{
                Thread.sleep(100);
            }catch(Throwable e){
                LOGGER.error(e.getMessage(),e);
            }
        }
        BasicEntity.getInstance().restart();
    }

    /**
     * executeQuery subroutine.<BR>
     * @param SQLcommand the script to perform
     * @param logDetail a key for profiling analysis
     * @param firstTime whether this is the first try of the query
     * @param queryId the id under which the statement is registered for cancellation, may be null
     * @return Returns the resultSet
     * @throws java.sql.SQLException if errors occur during SQLcommand performance
     */
    private ResultSet executeQuery_sub(String SQLcommand, String logDetail, boolean firstTime, String queryId) throws NoDBconnectionException, SQLException {
        // A closed connection is also treated as missing. Reconnect failures surface as
        // NoDBconnectionException, which drives the retry in executeQuery.
        if (connection == null || connection.isClosed())  {
            LOGGER.error("LorratecSQL.executeQuerySub: null/closed Connection ==> trying to reconnect.");
            try{
                createConnection();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("LorratecSQL.executeQuery_sub: connection seems to be correctly restarted: connection = [" + connection + "]");
                }
            }catch(SQLException| LorratecDBException se){
                LOGGER.error("LorratecDB.executeQuery : createConnection", se);
                connection = null;
                throw new NoDBconnectionException("Lorratec SQL: impossible to establish a new connection to database ("+se.toString()+")");
            }
        } // IF CONNEXION was NULL

        try{
            Statement stm=null;
            try {
                stm = connection.createStatement();
                // Registered so that cancelQuery can reach the statement. The outer finally
                // removes the registration on every exit path.
                if (queryId != null) {
                    QueryIdStoreServer.getInstance().addQueryId(queryId, stm);
                }
            }catch(SQLException se){
                if (stm != null) stm.close();
                LOGGER.error("LorratecDB.executeQuery : createStatement", se);
                connection=null;
                // The request is logged under MAX_PACKET only when the message does not contain
                // the max_allowed_packet text.
                if (!se.getMessage().contains("larger than max_allowed_packet")) {
                    LOGGER.error("LorratecSQL.executeQuery: MAX_PACKET: request = [" + SQLcommand + "]");
                }
                throw new SQLException("LorratecSQL.executeQuery : " + se.toString());
            }catch(Throwable e){
                LOGGER.error("LorratecDB.executeQuery : createStatement", e);
                connection = null;
                throw new SQLException("LorratecSQL.executeQuery : " + e.toString());
            }
            long startDate = 0;
            try {
                ResultSet rs = null;
                SQL_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - Q bef [" + Thread.currentThread() + "]: " + SQLcommand + " ("+Thread.currentThread().getId()+")");
                startDate = new Date().getTime();
                // On a collation clash the query is run once more on the same statement, with the
                // command reduced to ASCII. Later logs show the reduced command.
                try{
                    rs = stm.executeQuery(SQLcommand);
                }catch (SQLException se) {
                    // Try the exact same request by removing any character not belonging to ASCII
                    if (!se.getMessage().contains("Illegal mix of collations")) {
                        throw se;
                    }
                    else {
                        LOGGER.error("Illegal mix of collations in '" + SQLcommand + "' -> retry with only ASCII characters", se);
                        SQLcommand = StringUtilities.reduceToASCII(SQLcommand);
                        rs = stm.executeQuery(SQLcommand);
                    }
                }
                SQL_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - Q aft (" + ((new Date().getTime() - startDate) / 1000.0) + " sec) [" + Thread.currentThread() + "]: " + SQLcommand + " ("+Thread.currentThread().getId()+")");
                // the statement is not closed here, so that the result set stays usable
                return new AutoClosedResultSet(rs);
            } catch(SQLQueryCancelledException qce) {
                try {
                    LOGGER.error(qce.getMessage() + " (SQL was ["+SQLcommand+"], after "+((new Date().getTime() - startDate)/1000.0)+" sec", qce);
                    // A cancelled query may have been waiting under a table lock, so tables are
                    // unlocked before the cancellation is rethrown.
                    unlockLorratecSQL("not locked with LOCK TABLES for ["+logDetail+"]");
                    throw qce;
                } finally {
                    if (stm != null) stm.close();
                }
            } catch(SQLException se){
                try {
                    // On the first try a LOCK TABLES mismatch is logged only at info level. On the
                    // retry the tables are unlocked, so the caller's next attempt starts without a
                    // lock.
                    if ( se.getMessage().contains("not locked with LOCK TABLES") ) {
                        if ( firstTime ) LOGGER.info("LorratecDB.executeQuery_sub : executing Query :'"+SQLcommand+"'",se);
                        else {
                            LOGGER.error("LorratecDB.executeQuery_sub : executing Query :'"+SQLcommand+"'",se);
                            unlockLorratecSQL("not locked with LOCK TABLES for ["+logDetail+"]");
                        }
                    }
                    else LOGGER.error("LorratecDB.executeQuery_sub : executing Query :'"+SQLcommand+"'",se);
                    // Error 127 or a table marked as crashed restarts the application through the
                    // corruption handler.
                    if(se.toString().contains("error 127 from")||se.toString().contains("is marked as crashed and should be repaired")){
                        handleRestartBecauseTableCorrupted(se.toString());
                    }

                    if  ( (se.getMessage().contains("Too many connections") ||
                            (se.getCause() != null && se.getCause().getMessage().contains("Too many connections"))  ) ) {
                        String error = "Too many DB connections !!! RESTARTING. " + se.getMessage();
                        if (WatchdogManager.getInstance().isEnabled()) {
                            LOGGER.error(error);
                            WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "db", "DB_TOO_MANY_CONNECTIONS", error);
                        }
                        else {
                            System_Out_Display.addEmergency(error);
                        }
                        BasicEntity.getInstance().restart();
                    }
                    // Dropping the connection makes the retry in executeQuery reconnect. The
                    // exception is rethrown either way.
                    if(se.getMessage().contains("java.net.SocketException")){
                        LOGGER.info("LorratecSQL.executeQuery_Sub: DB connection problem ==>  setting connection=null");
                        connection=null;
                        throw se;// to enable a query retry
                    }else{
                        throw se;
                    }
                } finally {
                    if (stm != null) stm.close();
                }
            }catch(Throwable e){
                if (stm != null) stm.close();
                LOGGER.error("LorratecDB.executeQuery_sub", e);
                throw new SQLException("LorratecSQL.executeQuery_sub : " + e.toString());
            }
        } finally {
            if (queryId != null) {
                QueryIdStoreServer.getInstance().removeQueryId(queryId);
            }
        }
    }

    /**
     * Cancels and closes the statement registered under queryId. An unknown id does nothing, and
     * errors are only logged.
     */
    public void cancelQuery(String queryId) {
        try {
            Statement statement = QueryIdStoreServer.getInstance().getStatementForQueryId(queryId);
            if (statement != null) {
                statement.cancel();
                LOGGER.info("LorratecSQL.cancelQuery(" + queryId + ")");
                statement.close();
            }
        } catch(Throwable t) {
            LOGGER.error("cancelling queryId ["+queryId+"]", t);
        }
    }

    /**
     * SQLupdate : SQL command delivery<BR>
     * In case of a problem, we try a new time (Extension of fault-tolerance to
     * MySQL conections loss).<BR>
     * If it fails again, an exception is thrown.
     * @param SQLcommand the script to perform
     * @throws SQLException If an SQL erroc occurs
     * @throws NoDBconnectionException If there is no conection to database
     * @return the update count; for "INTO OUTFILE" commands 1 if a ResultSet was returned, -1 otherwise
     **/
    @Override
    public int executeUpdate(String SQLcommand) throws SQLException, NoDBconnectionException {
        return executeUpdate(SQLcommand,null);
    }

    /**
     * When patientI is given, the first generated key of the update is inserted at index 0 of that
     * list.
     */
    public int executeUpdate(String SQLcommand,List<Integer> patientI) throws SQLException, NoDBconnectionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("("+Thread.currentThread()+")( classe "+this+"), sql = ["+SQLcommand+"]") ;
        }
        // An empty command is rejected as well, with the same NullPointerException.
        if(SQLcommand==null || SQLcommand.isEmpty()) throw new NullPointerException("LorratecSQL.executeUpdate: SQLcommand may not be null");
        try{

            // Execute the query
            // If there is a database connection problem (Communication failure with the DB),
            // retry once and once only
            for (int retries = 1; retries <= 2; retries++) {
                if (connection == null) {
                    LOGGER.error("LorratecSQL.executeUpdate: null Connection");
                    try {
                        createConnection();
                        LOGGER.info("LorratecSQL.executeUpdate: connection seems to be correctly restarted: connection = [" + connection + "]");
                    } catch (SQLException | LorratecDBException se) {
                        LOGGER.error("LorratecDB.executeUpdate : createConnection", se);
                        connection = null;
                        throw new NoDBconnectionException("Lorratec SQL: impossible to establish a new connection to database (" + se.toString() + ")");
                    }
                } // IF is null
                Statement stm = null;
                try {
                    stm = connection.createStatement();
                } catch (Throwable se) {
                    // On the first try a failed createStatement leaves stm null. The execution
                    // below then fails with a NullPointerException, which the Throwable handler
                    // logs before the loop retries.
                    if (isConnectionBrokenByDB(se.toString())) LOGGER.warn("database connection closed by the DB engine. Trying a second time ("+se+")",se);
                    else LOGGER.error("LorratecDB.executeUpdate : createStatement", se);

                    if (retries == 2) { // if the second time still wrong, finish to death !
                        connection = null;
                        throw new NoDBconnectionException("Lorratec SQL: impossible to establish a new Statement to database (" + se.toString() + ")");
                    }
                }
                try {
                    try {
                        int ret = -1;
                        long startDate = -1;
                        SQL_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - U: [" + Thread.currentThread() + "]" + SQLcommand + " ("+Thread.currentThread().getId()+")");
                        startDate = new Date().getTime();

                        // INTO OUTFILE commands go through execute. They return 1 when a ResultSet
                        // was produced and -1 otherwise.
                        if (!SQLcommand.contains("INTO OUTFILE")) ret = stm.executeUpdate(SQLcommand);
                        else {
                            if (stm.execute(SQLcommand))
                                ret = 1;
                        } //  sql command contains "INTO OUTFILE"

                        if (patientI != null) {
                            ResultSet rs = stm.getGeneratedKeys();
                            if (rs.next()) {
                                patientI.add(0,rs.getInt(1));
                            }
                        }
                        SQL_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - U (" + ((new Date().getTime() - startDate) / 1000.0) + " sec) (" + Thread.currentThread() + "): " + ret + " results for [" + SQLcommand + "]"+ " ("+Thread.currentThread().getId()+")");

                        return ret;
                    } catch (SQLException se) {

                        // A broken connection is dropped so that the next try reconnects. On the
                        // second try the error is thrown.
                        if (isConnectionBrokenByDB(se.getMessage())) {

                            LOGGER.error("AbstractLorratecSQL.executeUpdate: error implying restarting the DB connection ==> setting connection=null", se);
                            connection = null;

                            if (retries == 2) {
                                throw new java.sql.SQLException("LorratecSQL.executeUpdate : " + se.toString());
                            }
                        } else {
                            // Log the InnoDB status to help finding the transaction holding the lock
                            if (isTransactionStillOpened(se.getMessage())) {
                                try {
                                    ResultSet rs = executeQuery("SHOW ENGINE INNODB STATUS;");
                                    if (rs.next()) {
                                        LOGGER.error("Debug log: SHOW ENGINE INNODB STATUS\n" + rs.getString("Status"));
                                    }
                                } catch (Exception e2) {
                                    LOGGER.error("Impossible to get the SHOW ENGINE INNODB STATUS", e2);
                                }
                            }

                            // Other SQL errors are not retried.
                            throw se;
                        }
                    } catch (Throwable e) {
                        LOGGER.error("LorratecDB.executeUpdate : executeUpdate", e);
                        if (retries == 2) // trying for the second time
                            throw new java.sql.SQLException("LorratecSQL.executeUpdate : " + e.toString());
                    }
                } finally {
                    if (stm != null) {
                        try {
                            stm.close();
                        } catch (Throwable e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
                if (retries == 1) Thread.sleep(5000);
            }
            // Reached only if both tries fell through without returning or throwing.
            return 0;
        }catch(InterruptedException e){
            LOGGER.error("LorratecSQL.executeUpdate: Interrupted Exception", e);
        }
        return 0;
    }

    /**
     * Executes the given SQL commands one after the other.
     * @param sqlCommands the commands to execute
     * @param debug whether each command is logged before execution
     * @param abortOnError  abortOnError
     * @return the number of successfully executed commands
     * @throws SQLException
     * @throws NoDBconnectionException
     */
    @Override
    public int executeUpdates(String[]   sqlCommands,boolean debug,boolean abortOnError) throws SQLException, NoDBconnectionException {
        // Null or empty input executes nothing and returns 0.
        if (sqlCommands == null || sqlCommands.length == 0) return 0;

        int nbCommandsSuccessful = 0;

        for (String SQLcommand : sqlCommands) {

            if (debug) LOGGER.debug("Executing SQL ["+SQLcommand+"]");

            try{
                this.executeUpdate(SQLcommand);
            }
            catch(Throwable t){

                // In all cases, log the error
                LOGGER.error("executing ["+SQLcommand+"]", t);

                // With abortOnError the first failure is rethrown and later commands are skipped.
                // Without it, failures are logged and left out of the count.
                if ( abortOnError ) {
                    if ( t instanceof SQLException ) throw (SQLException) t;
                    else if ( t instanceof NoDBconnectionException ) throw (NoDBconnectionException) t;
                    else                                             throw new SQLException(t.toString());
                }
                continue;
            }
            nbCommandsSuccessful ++;
        }
        return nbCommandsSuccessful;
    }

    /**
     * A short Docid format approach to localID : this one is built
     * on the DB table InternalCounter .<BR>
     * @return Returns the next free ID
     */
    @Override
    public int getNextDocIdCounter() throws NoDBconnectionException, LorratecDBException
    {
        // The FOR UPDATE row lock inside the transaction serializes concurrent callers, so no id
        // is handed out twice. Example: with a stored value of 41 the caller gets 41 and 42 is
        // stored.
        java.sql.ResultSet rs = null;
        boolean transactionFinished = false;
        try {
            startTransaction();
            rs = executeQuery("SELECT nextDocId FROM InternalCounter FOR UPDATE;");
            // The table is expected to hold one row.
            rs.next();

            int nextDocId = rs.getInt("nextDocId");
            executeUpdate("UPDATE InternalCounter SET nextDocId=" + (nextDocId+1) + ";");
            commitTransaction();
            transactionFinished = true;
            return nextDocId;
        }  // TRY TO UPDATE TABLE
        catch ( NoDBconnectionException e ) {
            // The connection failure is rethrown under the checkIfDocExistsInDB label.
            throw new NoDBconnectionException("LorratecSQL.checkIfDocExistsInDB : "+e.toString());
        }
        catch(Throwable e) {
            // SQLerror rethrows here, so the return of -1 is reached only if it does not throw.
            SQLerror(e,"LorratecSQL.getNextDocIdCounter: Unable to get the internal counters value",true);
            return -1;
        }
        finally {
            // Any exit before the commit rolls back, which releases the row lock.
            if ( !transactionFinished ) rollbackTransactionNoThrow();
        }
    }


    @Override
    public void startTransaction() throws SQLException, NoDBconnectionException
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Start transaction: Thread name={}, id={} at {}", Thread.currentThread().getName(), Thread.currentThread().getId(), StringUtilities.getInlineStackTrace());
        }

        executeUpdate("START TRANSACTION");
    }
    @Override
    public void commitTransaction() throws SQLException, NoDBconnectionException
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Commit transaction (thread name="+Thread.currentThread().getName()+", id="+Thread.currentThread().getId()+")");
        }

        executeUpdate("COMMIT");
    }
    @Override
    public void rollbackTransaction() throws SQLException, NoDBconnectionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Rollback transaction (thread name="+Thread.currentThread().getName()+", id="+Thread.currentThread().getId()+")");
        }

        executeUpdate("ROLLBACK ");
    }
    public void rollbackTransactionNoThrow(){
        try{
            rollbackTransaction();
        }catch(Throwable e){
            LOGGER.error("Impossible to rollback the transaction: "+e.getMessage(), e);
        }
    }

    @Override
    public int getLastInsertId() throws SQLException, NoDBconnectionException {
        java.sql.ResultSet executeQuery = this.executeQuery("SELECT LAST_INSERT_ID() as id");
        executeQuery.next();
        return executeQuery.getInt("id");
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * Matches on message text. "ast packet" covers both capitalizations of the leading L.
     */
    boolean isConnectionBrokenByDB(String errorMessage) {
        return errorMessage.contains("Communications link failure") ||
            errorMessage.contains("The last packet successfully received from the server")  ||
            errorMessage.contains("Software caused connection abort") ||
            errorMessage.contains("SQLNonTransientConnectionException") ||
            errorMessage.contains("ast packet not finished") ||
            errorMessage.contains("java.net.SocketException");
    }
    boolean isTransactionStillOpened(String errorMessage) {
        return errorMessage.contains("Lock wait timeout exceeded");
    }

    // --------------------------------------------------------------------------------------------------------------
    // New Patient Identifiers management
    // --------------------------------------------------------------------------------------------------------------

    /**
     * Get the DatabasePropertiesReader from class extending AbstractLorratecSQL. Return null if class doesn't have DatabasePropertiesReader
     * @return DatabasePropertiesReader or null
     */
    public DatabasePropertiesReaderInterface getDatabasePropertiesReader() {
        // Subclasses that own such a reader override this.
        return null;
    }

    public void addPersonIdentifiersFromResultSet(PersonIdentifiers personIdentifiers, ResultSet rs) throws SQLException {
        PersonIdentifier personIdentifier = new PersonIdentifier();
        setPersonIdentifierFromResultSet(personIdentifier,rs);
        // Add to personIdentifiers
        Issuer local = IssuerManager.getInstance().getLocal();
        // An identifier counts as primary when either the issuer namespace or the oid equals the
        // local issuer's.
        if (local.namespace.equals(rs.getString("issuerName")) || local.oid.equals(rs.getString("issuerOid"))) {
            personIdentifiers.setPrimaryIdentifier(personIdentifier);
        }
        else {
            personIdentifiers.addOtherPatientId(personIdentifier);
        }
    }

    public void setPersonIdentifierFromResultSet(PersonIdentifier personIdentifier, ResultSet rs) {
        try {
            personIdentifier.setValue(rs.getString("value"));
            personIdentifier.setIssuer(rs.getString("issuerName"));
            personIdentifier.setIssuerUid(rs.getString("issuerOid"));
            // typeCode is upper-cased to map onto IdType. A value that is not a constant throws
            // IllegalArgumentException, which is not caught here.
            personIdentifier.setType(rs.getString("typeCode") == null ? null : IdType.valueOf(rs.getString("typeCode").toUpperCase()));
            personIdentifier.setExpirationDateFromOIS(rs.getString("expirationDate"));
            personIdentifier.setEffectiveDateFromOIS(rs.getString("effectiveDate"));
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Returns true when the list can be given a single local primary id. In that case the list is
     * mutated so that the primary, set to the local issuer, sits at index 0 and any temporary id
     * is removed. Returns false on conflicting or missing primaries.
     */
    public boolean identifierListContainsLocalId(List<PersonIdentifier> identifiers) {
        /*
            Check if the list contains several local ids
         */
        Issuer local = IssuerManager.getInstance().getLocal();

        int numberOfPrimaryId = (int) identifiers.stream().filter(PersonIdentifier::isLocal).count();

        // Several local ids are allowed only when all non-empty oids agree and all non-empty
        // namespaces agree.
        if(numberOfPrimaryId > 1){
            LOGGER.warn("The list contains several local ids");
            String oid = null;
            String nameSpace = null;
            List<PersonIdentifier> primaryIds = identifiers.stream().filter(PersonIdentifier::isLocal).collect(Collectors.toList());
            for(PersonIdentifier personIdentifier : primaryIds){
                if (oid == null && StringUtils.isNotEmpty(personIdentifier.getIssuerUid())) {
                    oid = personIdentifier.getIssuerUid();
                }else if (StringUtils.isNotEmpty(personIdentifier.getIssuerUid()) && !personIdentifier.getIssuerUid().equals(oid)) {
                    LOGGER.error("The list of identifiers contains different local ids");
                    return false;
                }
                if (nameSpace == null && StringUtils.isNotEmpty(personIdentifier.getIssuer())) {
                    nameSpace = personIdentifier.getIssuer();
                }else if (StringUtils.isNotEmpty(personIdentifier.getIssuer()) && !personIdentifier.getIssuer().equals(nameSpace)) {
                    LOGGER.error("The list of identifiers contains different local ids");
                    return false;
                }
            }
        }

        PersonIdentifier primary = identifiers.stream().filter(PersonIdentifier::isLocal).findAny().orElse(null);

        PersonIdentifier temp = identifiers.stream().filter(PersonIdentifier::isTemporary).findAny().orElse(null);
        /*
         * Check if there is a dual primary id (local and temp)
         */
        if ( primary != null  && temp != null)  {
            identifiers.remove(temp);
        }else if(temp != null){
            return true;
        }
        /*
         * If reached, there can be only one primary id (local id)
         */
        if (primary == null) {
            /*
             * Tries if a primary type
             */
            LOGGER.warn("local identifier not found, search for a primary type id without issuer");
            // Without a local id, exactly one PRIMARY id with no issuer oid and no namespace is
            // adopted as the local id.
            int match = (int) identifiers.stream().filter(id -> id.getType() == IdType.PRIMARY && StringUtils.isEmpty(id.getIssuerUid()) && StringUtils.isEmpty(id.getIssuer())).count();
            if (match > 1) {
                LOGGER.error("Several primary ids without issuer found.");
                return (false);
            }else {
                primary = identifiers.stream().filter(id -> id.getType() == IdType.PRIMARY && StringUtils.isEmpty(id.getIssuerUid()) && StringUtils.isEmpty(id.getIssuer())).findAny().orElse(null);
                if (primary == null) {
                    LOGGER.error("No identifier with primary type and without issuer found");
                    return (false);
                }
            }
        }

        // The chosen id is moved to the front and given the local oid and namespace.
        identifiers.remove(primary);
        primary.setIssuerUid(local.oid);
        primary.setIssuer(local.namespace);
        identifiers.add(0, primary);
        return true;
    }

    /**
     * Special routine to update patients tables.<BR>
     * enables the un-precise updating of some fields, by keeping those ones
     * that were already existing into database
     * @param pat The Patient obj to update.<BR>
     *            It may be possible that some of its fields be NULL, in which case we shall
     *            leave untouched the database values
     * @param oldPatient the previous patient values, only used for logging
     * @throws NoDBconnectionException If no Lorratec connection still available
     * @throws LorratecDBException If the update in database fails
     */
    public void updatePatient(Patient pat,Patient oldPatient) throws LorratecDBException, NoDBconnectionException
    {
        if ( pat == null )
            return;

        // Rows are addressed by patientI, so a non-positive id means there is nothing to update.
        if ( pat.getPatientI() <= 0 ) // this is the ID key
            return;

        String sql=null;

        boolean sthToUpdate = false;
        boolean sexUpdate = false;
        try
        {
            sql = "UPDATE Patient SET ";

            // Null fields are left out of the SET list, so the database keeps their current
            // values. sthToUpdate controls the comma separators.
            if ( pat.getName() != null )
            {
                sthToUpdate = true;
                sql += "name=" + util_2.Quote(StringUtilities.trimHats(pat.getName()));
            }

            // Birth dates on or before the 1890 reference are treated as unknown and not written.
            if ( pat.getBirthDate() != null && pat.getBirthDate().after(LorratecSqlHelper.calendar1890))
            {
                if (sthToUpdate) sql+=", ";
                sthToUpdate = true;
                sql += "birthdate=" + util_2.Quote(util_2.getStringFromDateCalendar(pat.getBirthDate(),0));
            }

            if ( pat.getSex() != null )
            {
                if (sthToUpdate) sql+=", ";
                sthToUpdate = true;
                sexUpdate = true;
                sql += "sex=" + util_2.Quote((pat.getSex()!=null)?pat.getSex().getDicomEquivalent():"O");
            }

            if ( StringUtils.isNotEmpty(pat.getBirthPlace()) )
            {
                if (sthToUpdate) sql+=", ";
                sthToUpdate = true;
                sql += "birthPlace=" + util_2.Quote(pat.getBirthPlace());
            }

            // The VIP flag can only be set to 1 here, never cleared.
            if ( pat.getVipStatus()) {
                if (sthToUpdate) sql+=", ";
                sthToUpdate = true;
                sql += "vipStatus=1";
            }

            // When no field was given, no SQL is sent and no transaction is opened.
            if ( sthToUpdate )
            {
                sql = sql + " WHERE patientI=" + pat.getPatientI()+";";

                startTransaction();
                boolean committed = false;
                try {
                    this.executeUpdate(sql);
                    commitTransaction();
                    committed = true;
                } finally {
                    if (!committed) rollbackTransactionNoThrow();
                }
            }

            if (sexUpdate) {
                try {
                    LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - [" + pat.getName() + "][patient sex set to " + util_2.Quote((pat != null && pat.getSex() != null) ? pat.getSex().getDicomEquivalent() : ((oldPatient != null && oldPatient.getSex() != null) ? oldPatient.getSex().getDicomEquivalent() : "O")) + "]");
                } catch (Throwable t) {
                    LOGGER.error("Error while logging report status", t);
                }
            }
        } // TRY
        catch (NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.updatePatient : "+e.getMessage(),e);
        }
        catch (Throwable te)
        {
            // SQLerror does not rethrow here; the LorratecDBException below is always thrown
            // instead.
            SQLerror(te,"LorratecSQL.updatePatient: Error in sending to the database the command ["+sql+"]",false);
            throw new LorratecDBException("LorratecSQL.updatePatient: Error in sending to the database the command ["+sql+"]");
        }

    }
    /**
     * Add or remove the personIdentifier to the database
     * @param personIdentifiers
     * @param patientI
     */
    public void updatePersonIdentifiers(PersonIdentifiers personIdentifiers, int patientI) throws NoDBconnectionException, SQLException, LorratecDBException {
        Patient patient;
        try {
            // Read errors inside findPatientFromPatientI are only logged, so an unknown patient
            // can come back as an empty patient with patientI 0.
            patient =  findPatientFromPatientI(patientI); // get patient personIdentifiers from DB
        }
        catch(LorratecDBException e) {
            LOGGER.error("Unable to find patient with patientI [{}]", patientI);
            throw(e);
        }
        PersonIdentifiers dbPersonIdentifiers = patient.personIdentifiers;
        // Compare each identifier
        for (PersonIdentifier identifier : personIdentifiers.getAllIdentifiers()) {

            // Values are trimmed before being compared with the stored ones.
            identifier.setValue(StringUtils.trim(identifier.getValue()));
            PersonIdentifier personIdentifier = dbPersonIdentifiers.getIdentifierFromIssuer(identifier.getIssuerObject());

            if (personIdentifier == null) {
                // Add personIdentifier to db
                if (identifier.isTemporary()) {
                    // If the person has already a local id, do not replace it by the temporary id.
                    if ( dbPersonIdentifiers.getLocalIdentifier() != null) continue;
                }

                LorratecSqlHelper.addPersonIdentifier(this,identifier,patientI);

                // Adding a local id removes the stored temporary id.
                if (identifier.isLocal() && dbPersonIdentifiers.getTemporaryId() != null) {
                    LorratecSqlHelper.removePersonIdentifierByIssuer(this, IssuerManager.getInstance().getTemp(), patientI);
                }

            }
            else if (personIdentifier.getValue() != null && !personIdentifier.getValue().equals(identifier.getValue()) )  {
                // An empty value, or the literal two-quote text, removes the identifier. A local
                // identifier is never removed this way and is left untouched.
                if (!StringUtils.isEmpty(identifier.getValue()) && !"\"\"".equals(identifier.getValue())) {
                    // Update personIdentifier
                    LorratecSqlHelper.updatePersonIdentifier(this,identifier,patientI);
                } else if (!identifier.isLocal()) {
                    // Remove personIdentifier
                    LorratecSqlHelper.removePersonIdentifierByIssuer(this, identifier.getIssuerObject(),patientI);

                }
            }
        }
    }

    /**
     * Find patients list in database from an object containing identifiers
     * @param personIdentifiers
     * @param birthDate
     * @return
     */
    @Override
    public List<Patient> findPatientIFromIdentifiers(PersonIdentifiers personIdentifiers,String name,Calendar birthDate) throws LorratecDBException, NoDBconnectionException {
        return findPatientIFromIdentifiers(personIdentifiers,name,birthDate,false);
    }
    public List<Patient> findPatientIFromIdentifiers(PersonIdentifiers personIdentifiers, String name, Calendar birthDate, boolean strictBirthDate) throws NoDBconnectionException, LorratecDBException {
        return LorratecSqlHelper.findPatientIFromIdentifiers(this, personIdentifiers,name,birthDate,strictBirthDate);
    }

    public List<PersonIdentifier> findIdentifiersFromPatientI(int patientI, boolean removeInternal) throws SQLException, NoDBconnectionException {
        List<PersonIdentifier> identifiers = new ArrayList<>();
        String sql = "SELECT DISTINCT PersonIdentifier.* FROM PersonIdentifier"
                + " WHERE patientI = " + util_2.Quote(patientI);

        Issuer local = IssuerManager.getInstance().getLocal();
        Issuer temp = IssuerManager.getInstance().getTemp();
        try(ResultSet rs = this.executeQuery(sql, "Retrieve identifiers from patientI", null)) {
            PersonIdentifier pid;

            while (rs.next()) {
                String issuerName = rs.getString("personIdentifier.issuerName");
                String issuerOid = rs.getString("personIdentifier.issuerOid");
                IdType idType = IdType.SECONDARY;
                Issuer identifierIssuer = new Issuer(null, issuerName, issuerOid);
                // Only ids with an oid that matches the local or the temporary issuer are marked
                // PRIMARY.
                if ( issuerOid != null && (Issuer.compare(local, identifierIssuer) || Issuer.compare(temp, identifierIssuer)) ) {
                    idType = IdType.PRIMARY;
                }

                pid = new PersonIdentifier(idType,
                        rs.getString("value"),
                        issuerName,
                        issuerOid,
                        null);

                if (removeInternal && pid.isInternal()) {
                    // Do not add
                }
                else {
                    identifiers.add(pid);
                }
            }
            // The statement is closed after the last row is read.
            rs.getStatement().close();
        }
        catch (NoDBconnectionException e){
            throw new NoDBconnectionException("LorratecSQL.findPatientFromHospitalId : " + e.getMessage(), e);
        }

        return identifiers;
    }


    /**
     * Find patients from hospital id identifier
     * @param personIdentifiers
     * @return
     * @throws lorratec.db.NoDBconnectionException
     */
    public List<Patient> findPatientFromHospitalId(PersonIdentifiers personIdentifiers) throws NoDBconnectionException, LorratecDBException {
        // Find patientIs from database from hospital id (and aliases)
        String sql = "SELECT DISTINCT Patient.*, PersonIdentifier.* " +
                "FROM patient LEFT JOIN PersonIdentifier USING (patientI)" +
                "WHERE PersonIdentifier.patientI IN (SELECT patientI FROM personidentifier WHERE " +
                LorratecSqlHelper.personIdentifiersSQLCondition(personIdentifiers) + ");";

        Map<Integer, Patient> patients = new HashMap<>();
        try(ResultSet rs = this.executeQuery(sql,"findPatientFromHospitalId",null)) {
            LorratecSqlHelper.extractPatientsFromResultSet(patients, rs, this);
            rs.getStatement().close();
        }
        catch (NoDBconnectionException e){
            throw new NoDBconnectionException("LorratecSQL.findPatientFromHospitalId : " + e.getMessage(), e);
        }
        catch (Throwable e){
            SQLerror(e,"LorratecSQL.findPatientFromHospitalId: impossible to get the patient",false,false);
        }
        // A copy of the map values is returned, never null.
        if ( patients.isEmpty() ) return new ArrayList<>();
        else                      return new ArrayList<>(patients.values());

    }

    /**
     * Find patient from his patientI value
     * @param patientI
     * @return
     * @throws NoDBconnectionException
     * @throws LorratecDBException
     */
    public Patient findPatientFromPatientI(int patientI) throws NoDBconnectionException, LorratecDBException {
        String sql = "SELECT DISTINCT Patient.*, PersonIdentifier.* " +
                "FROM patient LEFT JOIN PersonIdentifier USING (patientI)" +
                "WHERE PersonIdentifier.patientI = " + util_2.Quote(patientI) + ";";
        // patientI 0 marks "not found" when no row is read.
        Patient patient = new Patient();
        patient.setPatientI(0);

        try (ResultSet rs = this.executeQuery(sql,"findPatientFromHospitalId",null)) {
            LorratecSqlHelper.extractPatientFromResultSet(patient, rs);
            rs.getStatement().close();
        }
        catch (NoDBconnectionException e){
            throw new NoDBconnectionException("LorratecSQL.findPatientFromHospitalId : " + e.getMessage(), e);
        }
        catch (Throwable e){
            SQLerror(e,"LorratecSQL.findPatientFromHospitalId: impossible to get the patient",false,false);
        }
        return patient;
    }

    /**
     * Retrieve the local identifier saved in db from patientI value parameter
     * @param patientI
     * @return the local person identifier or null if not found
     * @throws NoDBconnectionException
     */
    public PersonIdentifier findLocalIdentifierInDbFromPatientI(int patientI) throws NoDBconnectionException
    {
        String sql = "SELECT DISTINCT PersonIdentifier.* " +
                "FROM PersonIdentifier " +
                "WHERE patientI = " + util_2.Quote(patientI) +
                " AND (" + LorratecSqlHelper.issuerCondition(IssuerManager.getInstance().getLocal())+")";

        try(ResultSet rs = this.executeQuery(sql,"findLocalIdentifierFromPatientI",null)) {
            if(rs.next()){
                String issuerName = rs.getString("personIdentifier.issuerName");
                String issuerOid = rs.getString("personIdentifier.issuerOid");
                PersonIdentifier pid = new PersonIdentifier(IdType.PRIMARY, rs.getString("value"), issuerName, issuerOid, null);
                rs.getStatement().close();
                return pid;
            }
        }
        catch (NoDBconnectionException e){
            throw new NoDBconnectionException("LorratecSQL.findPatientFromHospitalId : " + e.getMessage(), e);
        }
        catch (Throwable e){
            LOGGER.error("LorratecSQL.findLocalIdentifierFromPatientI: impossible to get the local identifier",e);
        }

        return null;
    }

    /**
     * Update patientI of all identifiers from oldPatientI to newPatientI
     * @param newPatientI
     * @param oldPatientI
     * @throws NoDBconnectionException
     * @throws LorratecDBException
     */
    public void updatePersonIdentifiersFromPatientI(int oldPatientI, int newPatientI) throws NoDBconnectionException, LorratecDBException {
        String sql=null;
        try
        {
            // Delete duplicate identifiers
            sql= "DELETE oldIds FROM PersonIdentifier oldIds INNER JOIN PersonIdentifier newIds" +
                    " WHERE oldIds.patientI="+oldPatientI+" AND newIds.patientI="+newPatientI+" AND (newIds.issuerOid = oldIds.issuerOid OR newIds.issuerName = oldIds.issuerName);";

            this.executeUpdate(sql);
            // Update patientI
            sql= "UPDATE PersonIdentifier SET patientI="+newPatientI+" WHERE patientI="+oldPatientI+";";
            this.executeUpdate(sql);


        } // TRY
        catch (NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.updateIdentifiersFromPatientI : "+e.getMessage(),e);
        }
        catch (Throwable te)
        {
            SQLerror(te,"LorratecSQL.updateIdentifiersFromPatientI: Error in sending to the database the command ["+sql+"]",false);
            throw new LorratecDBException("LorratecSQL.updateIdentifiersFromPatientI: Error in sending to the database the command ["+sql+"]");
        }
    }

    public void updatePrimaryIdentifier(Patient newPatient, Patient oldPatient, int patientI) throws NoDBconnectionException, SQLException {
        PersonIdentifier newLocal = newPatient.getLocalId();
        // Without a new local id the stored identifiers are left unchanged.
        if (newLocal == null) return;

        PersonIdentifier old = oldPatient.getPrimaryIdentifier();
        PersonIdentifier localInDb = findLocalIdentifierInDbFromPatientI(patientI);
        // If the new local is wrong (TMId) but there is a correct local id in db, remove the
        // wrong local id from Patient and add correct local id from database.
        if(localInDb != null && localInDb.isLocal() && newLocal.isTemporary()){
            LorratecSqlHelper.removePersonIdentifierByIssuer(this, IssuerManager.getInstance().getTemp(),patientI);
            newPatient.setPrimaryIdentifier(localInDb);
        }

        // If the new primary id (local or temporary) for the current patient is different from the old one for that patient : the identifier is changed
        else if (StringUtils.isNotEmpty(newLocal.getValue()) && !newLocal.getValue().equals(old.getValue())) {
            // The old identifier is temporary and the new one is not a temporary value: the identifier is added with the local Issuer
            if ( old.isTemporary() && !newLocal.getValue().contains("TmId-")) {

                newLocal.cleanSavedIssuerInMemory();
                newLocal.setIssuer(IssuerManager.getInstance().getLocal());
            }
             // The old primary row is deleted before the new one is added, so only one primary
             // stays stored for the patient.
             LorratecSqlHelper.removePersonIdentifierByIssuer(this, old.getIssuerObject(), patientI);
            // When the new identifier is temporary and the old one is a correct local identifier,
            // keep the old local identifier and delete the temporary identifier
            if ( newLocal.isTemporary()  && old.isLocal()) {
                newLocal = old;
                newPatient.setPrimaryIdentifier(newLocal);
                LorratecSqlHelper.removePersonIdentifierByIssuer(this, IssuerManager.getInstance().getTemp(), patientI); // check that there is no temporary id in database
            }

            LorratecSqlHelper.addPersonIdentifier(this,newLocal, patientI);

        }

    }

    /**
     * Special routine to update patients tables.<BR>
     * This function deletes the patient in the db given as param
     * @param patient The Patient to delete
     * @throws NoDBconnectionException If no Lorratec connection still available
     * @throws LorratecDBException If problems during the sql request
     */
    public void deletePatient(Patient patient) throws LorratecDBException, NoDBconnectionException
    {
        deletePatient(patient, null);
    }

    /**
     * Special routine to update patients tables.<BR>
     * This function deletes the patient in the db given as param
     * @param patient The Patient to delete
     * @throws NoDBconnectionException If no Lorratec connection still available
     * @throws LorratecDBException If problems during the sql request
     */
    public void deletePatient(Patient patient, UserInstance userInstance) throws LorratecDBException, NoDBconnectionException
    {
        // A non-positive patientI is ignored, and then no audit event is written either.
        if ( patient.getPatientI() <= 0 ) // this is the ID key
            return;

        String sql=null;

        try
        {
            sql = "DELETE FROM Patient WHERE patientI=" + patient.getPatientI() + ";";
            this.executeUpdate(sql);

            // The audit event is written only after the delete succeeded.
            AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
                    .withPatientInformation(patient.getPrimaryIdentifierValue(), patient.getName())
                    .withAuditorEventType(AuditorEventType.AUDIT_DELETE_PATIENT);
            if (userInstance != null) {
                auditorBuilder.withUserSource(
                        userInstance.getId(),
                        userInstance.getName(),
                        userInstance.getLastLoginAddress());
            }
            Auditor.audit(auditorBuilder);
        }
        catch (NoDBconnectionException e)
        {
            throw new NoDBconnectionException("LorratecSQL.deletePatient : "+e.getMessage(),e);
        }
        catch (Throwable te)
        {
            SQLerror(te,"LorratecSQL.deletePatient: Error in sending to the database the command ["+sql+"]",false);
            throw new LorratecDBException("LorratecSQL.deletePatient: Error in sending to the database the command ["+sql+"]");
        }
    }

    /**
     * Update the issuer of each identifier stored in the database
     */
    public void updateIssuerForEachIdentifierInDb() throws NoDBconnectionException, SQLException {
        LOGGER.debug("Update issuer for each identifier in database");
        // Get all issuers with both a namespace and an oid
        List<Issuer> issuers = IssuerManager.getInstance().getIssuerList().stream().filter(issuer -> StringUtils.isNotEmpty(issuer.namespace) && StringUtils.isNotEmpty(issuer.oid)).collect(Collectors.toList());

        // Get the issuers contained in db that need an update
        List<Issuer> issuersToUpdate = getIssuerListFromDB().stream().filter(is -> issuerUploadNeeded(is, issuers)).collect(Collectors.toList());
        Issuer correctIssuer;
        // If no issuer to change, do nothing
        if (!issuersToUpdate.isEmpty()) {
            // For each wrong issuer in db : change issuer
            LOGGER.debug("Modifications to the issuers are required in DB");
            for (Issuer issuer : issuersToUpdate) {
                // The first configured issuer that Issuer.compare matches becomes the replacement;
                // without a match the stored issuer is left as is.
                correctIssuer = issuers.stream().filter(is -> Issuer.compare(issuer, is)).findFirst().orElse(null);
                if (correctIssuer == null) {
                    LOGGER.debug("No issuer found to update  " + issuer.toString());
                    continue;
                }
                LOGGER.debug("replace issuer {} by issuer {}", issuersToUpdate, correctIssuer);
                changeIssuer(issuer, correctIssuer);
            }
        }
        // Runs even when no issuer needed changing.
        removeTemporaryIdIfLocalPresent();
        updateTypeCode();
    }
    private void removeTemporaryIdIfLocalPresent() throws NoDBconnectionException {
        LOGGER.debug("Remove temporary identifier if local identifier present ");
        // The inner query is wrapped in a derived table because MySQL does not let a DELETE read
        // the same table directly in a subquery.
        String sql = "DELETE FROM personidentifier WHERE issuerOid = " + util_2.trimAndQuote(IssuerManager.getInstance().getTemp().oid) +
                " AND patientI IN ( SELECT * FROM  (SELECT patientI FROM personidentifier as pid WHERE pid.issuerOid = "+util_2.trimAndQuote(IssuerManager.getInstance().getLocal().oid)+") as T );";
        try {
            this.executeUpdate(sql);
        } catch (SQLException e) {
            LOGGER.error("SQL error during issuers update ", e);
        }
    }

    private void updateTypeCode() throws NoDBconnectionException {
        LOGGER.debug("Update identifier type code in database");
        String sql = "UPDATE personidentifier set typeCode = "+ util_2.Quote("PRIMARY") + " WHERE issuerOid != " + util_2.Quote("SECONDARY") + " AND issuerOid = "
                + util_2.trimAndQuote(IssuerManager.getInstance().getLocal().oid) + ";";
        String sql2 = " UPDATE personidentifier set typeCode = "+ util_2.Quote("SECONDARY") + " WHERE typeCode = " + util_2.Quote("PRIMARY") + " AND  issuerOid != "
                + util_2.trimAndQuote(IssuerManager.getInstance().getLocal().oid) + " AND issuerOid != "+util_2.trimAndQuote(IssuerManager.getInstance().getTemp().oid)+";";
        try {
            this.executeUpdate(sql);
            this.executeUpdate(sql2);
        } catch (SQLException e) {
            LOGGER.error("SQL error during issuers update ", e);
        }
    }

    /**
     * Modify an Issuer by a corrected Issuer.
     * Find the identifier with params issuer and update issuer oid and name <br>
     * Update type code  (primary if local or temporary, secondary otherwise)
     * @param issuerInDb issuer contains in db
     * @param correctIssuer modified Issuer
     * @throws NoDBconnectionException
     */
    private void changeIssuer(Issuer issuerInDb, Issuer correctIssuer) throws NoDBconnectionException {
        // The local and temporary issuers give PRIMARY; every other issuer gives SECONDARY.
        String typeCode = !IssuerManager.getInstance().getLocal().equals(correctIssuer) && !IssuerManager.getInstance().getTemp().equals(correctIssuer) ? "SECONDARY" : "PRIMARY";
        String sql = "UPDATE personidentifier SET issuerOid="+ util_2.trimAndQuote(correctIssuer.oid)+" ,issuerName="+util_2.trimAndQuote(correctIssuer.namespace)+" ,typeCode= " +
                util_2.Quote(typeCode) + " WHERE (issuerOid="+util_2.trimAndQuote(issuerInDb.oid)+" AND issuerName="+util_2.trimAndQuote(issuerInDb.namespace) +")";
        try {
            this.executeUpdate(sql);
        } catch (SQLException e) {
            LOGGER.error("SQL error during issuers update ", e);
        }
    }

    public List<Issuer> getIssuerListFromDB() throws NoDBconnectionException, SQLException {
        String sql = "SELECT DISTINCT issuerName, issuerOid FROM personidentifier";
        java.sql.ResultSet rs;
        List<Issuer> issuers = new ArrayList<>();
        rs = this.executeQuery(sql);
        while (rs.next()) {
            String oid = rs.getString("issuerOid");
            String ns = rs.getString("issuerName");
            issuers.add(new Issuer(null, ns, oid));
        }
        return issuers;
    }
    /**
     * An update is needed when the issuer lacks a namespace or an oid, when no configured issuer
     * shares either of them, or when the first one sharing one of them differs in the other.
     */
    private boolean issuerUploadNeeded(Issuer issuer,List<Issuer> issuers) {
        if ( StringUtils.isNotEmpty(issuer.namespace) && StringUtils.isNotEmpty(issuer.oid)) {
            // Check if issuers contains identifier issuerOid and issuerName
            Issuer findIssuer = issuers.stream().filter(i->(i.oid.equals(issuer.oid) || i.namespace.equals(issuer.namespace))).findFirst().orElse(null);
            return findIssuer == null || !findIssuer.namespace.equals(issuer.namespace) || !findIssuer.oid.equals(issuer.oid);
        }
        else return true;
    }
}
