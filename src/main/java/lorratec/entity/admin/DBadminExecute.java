/*
 * Runs database administration commands on one background thread on behalf of a DBadmin window. A
 * caller books one command at a time through setCommand. run takes the booked command, clears the
 * slot, dispatches it to the matching private method and then pauses 200 ms. Each handler reports
 * progress and results back through mDBadmin.report or fillSQLresults. The connect command opens
 * the mDBmaintenance/mLorratecSQL pair, which most other commands require. SQLoutputContent keeps
 * the last query grid so the element and patient edit commands can find and rewrite a row. Bulk
 * commands walk lists of files or paths and write per-item outcomes to dedicated category loggers.
 */
package lorratec.entity.admin;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.Doctor;
import lorratec.db.ElUserAccess;
import lorratec.db.EntityList;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.Storage;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.UserIdentification;
import lorratec.db.Users;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.image.DicomStudyCompressor;
import lorratec.om.image.DicomStudySaver;
import lorratec.om.image.ReadDicomAndCompress;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.FileUtilities;
import lorratec.util.StorageUtilities;
import lorratec.util.StringMultiTokenizer;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

/**
 * Each instance owns exactly one worker thread, started by its constructor and running until
 * CMD_STOP is found in the command slot. The command and parameter fields are the only hand-off
 * between the booking thread and the worker, so commands execute one after another on the worker,
 * never in parallel with each other.
 */
public class DBadminExecute extends Thread 
{
    /**
     * General logger for progress lines and exceptions. The category loggers below receive short
     * entries, mostly one per processed file or path, so their output can be read as lists of
     * outcomes.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * IMPORTED_LOGGER and NOT_IMPORTED_LOGGER receive the name of each .tme file handled by
     * convertTMEtoDBentries_sub, depending on whether its database entry was stored.
     */
    private static final Logger IMPORTED_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_IMPORTED);
    private static final Logger NOT_IMPORTED_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_NOT_IMPORTED);
    
    /**
     * DICOMIZED_LOGGER and NOT_DICOMIZED_LOGGER receive the .tme file names handled by
     * importElementsOnly. A file lands in the first only when at least one decoded image was
     * collected for saving.
     */
    private static final Logger DICOMIZED_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOMIZED);
    private static final Logger NOT_DICOMIZED_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_NOT_DICOMIZED);
    /**
     * Written by updateURL and updateSeriesIUID as "elId<tab>url" for a path that yields no
     * element id. updateURL also writes here when the id is not found in the MMel table.
     */
    private static final Logger EL_ID_NOT_FOUND_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_EL_ID_NOT_FOUND);
    /**
     * Written only by doReorganiseURLs: a dated banner line first, then one file name per element
     * whose file could not be located.
     */
    private static final Logger FILES_NOT_FOUND_IN_STORAGE_PATHS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_FILES_NOT_FOUND_IN_STORAGE_PATHS);
    
    /**
     * Connection pair used by most commands. connectToDB sets both from the same DBmaintenance,
     * and disconnectFromDB clears both. Most handlers refuse to run unless neither is null.
     * getLorratecSQL exposes the first to other classes.
     */
    protected LorratecSQL          mLorratecSQL = null;
    protected DBmaintenance             mDBmaintenance = null;
    
    /**
     * Owner window. Every report, every fillSQLresults call and every edit dialog goes through it.
     * run sets it to null only after the final disconnect, because disconnectFromDB still reports
     * to it.
     */
    private DBadmin			   mDBadmin = null;
    /**
     * Grid of the last query that fully succeeded. Element 0 is the vector of column titles, and
     * each following element is one string vector per result row. modifyElement and modifyPatient
     * look rows up here, overwrite edited cells in place and send the grid back to the window.
     */
    private Vector				   SQLoutputContent = null;

    /**
     * Last edit dialog opened by modifyElement or modifyPatient. Its isUpdated and updatedValues
     * vectors are read right after setVisible returns.
     */
    private ModificationDialog     modif = null;
    
    private static final int     NOT_BORN = 0,      // The Thread is initialized
        				  	     RUNNING = 1,       // ("busy" state) The thread is performing a command
        				  	     WAITING = 2;       // ("ready" state) The thread is ready to receive another command
    /*package*/static final int  STOPPED = 3;       // The Thread is stopped
    /**
     * Lifecycle value returned by getThreadState. NOT_BORN until the first handler sets RUNNING,
     * then RUNNING while a command works, WAITING after most commands end, and STOPPED once the
     * run loop is left. Apart from the constructor, only the worker thread writes it.
     */
    private int                    state;
    
    /**
     * Command codes. CMD_NOTHING marks an empty slot, for which run calls no handler. Every other
     * code selects one private method in run's switch. Codes declared private can only be named
     * inside this class.
     */
    private static final int     CMD_NOTHING = 0;
    /*package*/static final int  CMD_STOP = 1,
        						 CMD_CONNECT = 2,
        						 CMD_DISCONNECT = 3,
        						 CMD_BACKUP = 4,
        						 CMD_OPTIMIZE = 5,
        						 CMD_SQL_UPDATE = 6,
        						 CMD_SQL_QUERY = 7,
        						 CMD_EDIT_ELEMENT = 8,
        						 CMD_EDIT_PATIENT = 9,
        						 CMD_IMPORT = 10,
        						 CMD_RESTORE = 11,
        						 CMD_EDIT_PATIENT_FROM_EL = 12,
        						 CMD_REORGANISE = 13,
        						 CMD_IMPORT_EM = 14,	// dicomize a directory of .tme files without header
        						 CMD_UPDATE_URL = 15;  // only update some urls in database from external file.
    /**
     * Both codes are private, yet run still dispatches them to synchronisePatientsTable and
     * updateSeriesIUID.
     */
    private static final int     CMD_SYNCHRO_PATIENTS = 16,  // only update patient lines in database from external file.
        						 CMD_UPDATE_SERIES_IUID = 17;
    /*package*/static final int  CMD_FILL_IN_URL_BACKUP = 18,
        						 CMD_FILL_DB_FROM_HEADERS = 19;   // fill db from a set of .header files 
    /**
     * The only public command code. run sends it to saveDBtoHeaderFiles, which expects the SQL
     * query and the output path as its two parameters.
     */
    public static final int      CMD_EXTRACT_DB_TO_HEADERS = 20;   // save db content to  .header files 
    /*package*/static final int  CMD_TME_TO_DB = 21,			// import all elements from a .tme file into DB
                                 CMD_CHECK_STORAGE_PATH = 22,	// check if any url/backupUrl of elements in database points to an existing file
                                 CMD_REMOVE_PATIENTS_DOUBLE_ENTRIES = 23;	// database maintenance
    /**
     * One-slot mailbox filled by setCommand and emptied by run. run copies it and
     * commandParameters into locals and resets both before dispatching, so a new command can be
     * booked while the current one executes.
     */
    private int                    command;
    /**
     * Parameters of the booked command. Their count, order and types differ per command; each
     * handler reads them by position.
     */
    private Vector                 commandParameters = null;
    
    /**
     * True when the serverType property equals "tmp", ignoring case and outer blanks. It is passed
     * on by doBackup, restoreDB and removePatientsDoubleEntries.
     */
    protected boolean  managesTMP = false;
    // Compression type / version pairs tried in turn when reading a .tme file
    private byte[] compressionType = {3, 2, 2, 3, 2};
    /**
     * Paired index by index with compressionType. convertTMEtoDBentries may replace both arrays
     * from properties, and the replacement stays for later commands of this instance.
     * importElementsOnly uses its own local pairs instead.
     */
    private byte[] compressionVersion = {5, 2, 4, 3, 6}; 
    
    /**
     * Constructor. Starts the worker thread.
     */
    public DBadminExecute(DBadmin pDBadmin)
    {
        // The owner and the initial state are set before start is called, so the worker sees them
        // from its first pass.
        mDBadmin = pDBadmin;
        state = NOT_BORN;
        command = CMD_NOTHING;
        try
        {
            // Any exception while reading or trimming serverType is logged, and managesTMP then
            // stays false.
            if("tmp".equalsIgnoreCase(thisLorratecApplication.getProperties("serverType").trim()))
            {
                managesTMP = true;
            }
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(),e);
        }
        
        setName("DBAdminExecute");
        // Starting the thread last lets run see every field set above. The loop then idles on
        // CMD_NOTHING until setCommand books something.
        start();
    }

    /**
     * State changes only when the worker picks a command up, so just after a booking this may
     * still return WAITING or NOT_BORN.
     */
    int getThreadState()
    {
        return(state);
    }
    
    /**
     * Returns the connection opened by connectToDB, or null before any connection and after
     * disconnectFromDB.
     */
    public LorratecSQL getLorratecSQL()
    {
        return(mLorratecSQL);
    }
    
    /**
     * Books a command without parameters. The slot may only be overwritten when it is empty, or
     * when the new code is CMD_NOTHING or CMD_STOP; otherwise an IllegalStateException is thrown.
     * Example: with CMD_BACKUP still pending, booking CMD_SQL_QUERY throws, while booking CMD_STOP
     * replaces the backup so that it never runs.
     */
    void setCommand(int pCommand) throws IllegalAccessException
    {
        if(command != CMD_NOTHING && pCommand != CMD_NOTHING && pCommand != CMD_STOP)
        {
            throw(new IllegalStateException("The running thread is already booked"));
        }
        
        command = pCommand;
        // Parameters left over from an earlier booking are dropped, so the new command never reads
        // them.
        commandParameters = null;
    }

    /**
     * Same booking rule as the one-argument form. The vector is stored by reference, not copied,
     * and its handler reads it by position.
     */
    public void setCommand(int pCommand, Vector pParameters) throws IllegalAccessException
    {
        if(command != CMD_NOTHING && pCommand != CMD_NOTHING && pCommand != CMD_STOP)
        {
            throw(new IllegalStateException("The running thread is already booked"));
        }
        
        command = pCommand;
        commandParameters = pParameters;
    }

    @Override
    public void run()
    {
        int cmd = -1;
        Vector params = null;
        
        // The slot is tested only at the top of each pass. A stop booked while a command executes
        // takes effect after that command and the pause that follows it.
        while(command != CMD_STOP)
        {
            // The booked command and its parameters are taken and the slot is cleared before
            // dispatching. The handler then works on local copies, and a booking made meanwhile
            // waits for the next pass.
            cmd = command;
            params = commandParameters;
            command = CMD_NOTHING;
            commandParameters = null;
            
            // With CMD_NOTHING, or any code without a case, no handler runs. The pass reduces to
            // the pause below, so an idle worker checks the slot every 200 ms or so.
            switch(cmd)
            {
                case CMD_CONNECT :
                    connectToDB();
                    break;

                case CMD_DISCONNECT :
                    disconnectFromDB();
                    break;

                case CMD_BACKUP :
                    doBackup();
                    break;

                case CMD_OPTIMIZE :
                    doOptimize();
                    break;

                case CMD_SQL_UPDATE :
                    sqlUpdate(params);
                    break;
                    
                case CMD_SQL_QUERY :
                    sqlQuery(params);
                    break;
                    
                case CMD_EDIT_ELEMENT :
                    modifyElement(params);
                    break;

                    
                case CMD_EDIT_PATIENT :
                    modifyPatient(params);
                    break;
                    
                case CMD_IMPORT :
                    importDirectory(params);
                    break;
                    
                case CMD_RESTORE :
                    restoreDB(params);
                    break;
                    
                case CMD_REORGANISE :
                    doReorganiseURLs(params);
                    break;
                    
                case CMD_IMPORT_EM :
                    importElementsOnly(params);
                    break;
                	
                case CMD_UPDATE_URL :
                    updateURL(params);
                    break;
                	
                case CMD_SYNCHRO_PATIENTS :
                    synchronisePatientsTable(params);
                    break;
                	
                case CMD_UPDATE_SERIES_IUID :
                    updateSeriesIUID(params);
                    break;
                	
                case CMD_FILL_IN_URL_BACKUP :
                    doFillBackupUrl(params);
                    break;
                	
                case CMD_FILL_DB_FROM_HEADERS :
                    fillDBFromHeaders(params);
                    break;
                	
                case CMD_EXTRACT_DB_TO_HEADERS :
                    saveDBtoHeaderFiles(params);
                    break;
                	
                case CMD_TME_TO_DB :
                    convertTMEtoDBentries(params);
                    break;
                	
                case CMD_CHECK_STORAGE_PATH :
                    doCheckStoragePath(params);
                    break;
                    
                case CMD_REMOVE_PATIENTS_DOUBLE_ENTRIES :
                    removePatientsDoubleEntries();
                    break;
            }
            
            try 
            {
                // The pause follows every pass, idle or not. An interrupt only shortens it; it is
                // logged and the loop goes on.
                Thread.sleep(200); // Laisse le temps de lire les informations
            }
            catch(InterruptedException ie)
            {
                LOGGER.error(ie.getMessage(),ie);
            }
        }
        
        // After the loop, any open connection is closed first, then the window reference is
        // dropped, and STOPPED is written last. disconnectFromDB itself reports to the window and
        // sets WAITING, so this order leaves STOPPED as the final state.
        disconnectFromDB();
        mDBadmin = null;
        
        state = DBadminExecute.STOPPED;
    }
    
    /**
     * Expects exactly one String parameter naming the kind of URL to check. Anything else is
     * reported, and the thread returns to WAITING without calling the checker.
     * checkStoragePathsAgainstUrl receives the window so it can report as it goes. A non-empty
     * result is taken as the name of a log listing the missing files; null or empty means every
     * referenced file was found.
     */
    private void doCheckStoragePath(Vector params)
    {
        state = DBadminExecute.RUNNING;
                    
        String errorMessage = null;
        String typeOfUrl = null;
        
        // A null vector, a wrong size or a non-String first element all take this branch. A null
        // vector appears as [null] in the message.
        if(params==null || params.size()!=1 || !(params.elementAt(0) instanceof String))
        {
            mDBadmin.report("Error during the storage path check: bad parameter ["+params+"]", 0);
        	state = DBadminExecute.WAITING;
        	return;
        }
        else
        {
        	typeOfUrl = (String)params.elementAt(0);
        }
        
        mDBadmin.report("StoragePath check for " + typeOfUrl + " in progress ...", 2);
        try
        {
            // The checker needs both halves of the connection pair. Without them, the
            // no-connection message is reported and nothing is checked.
            if (mDBmaintenance == null || mLorratecSQL == null)
            {
                mDBadmin.report("There is no active connection to a database.", 0);
                
                state = DBadminExecute.WAITING;
                return;
            }

            
            // Call the checking function
            errorMessage = mDBmaintenance.checkStoragePathsAgainstUrl(typeOfUrl,
            														  mDBadmin,
            														  null); 

            // Only a non-empty result counts as a failure here. The success message below is
            // reached only on a null or empty result.
            if(errorMessage != null && !errorMessage.isEmpty())
            {
                mDBadmin.report("Some [" + typeOfUrl + "] miss their file. See [" + errorMessage +"] log for missing files", 0);
                
                state = DBadminExecute.WAITING;
                return;
            }
            
            // Check done
            mDBadmin.report("Check is successfull. All the referred [" + typeOfUrl + "] have a corresponding file.", 1);

            state = DBadminExecute.WAITING;
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Exception during the storage path check: [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
        catch (Error er)
        {
            LOGGER.error(er.getMessage(),er);
            mDBadmin.report("Error during the storage path check: [" + er.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }

    /**
     * Refuses when both connection fields are already set. If only one of them is set, that
     * half-open connection is closed first. A new DBmaintenance is then built and mLorratecSQL is
     * taken from it, so the pair refers to the same connection. Exceptions and Errors alike are
     * reported to the window.
     */
    private void connectToDB()
    {
        state = DBadminExecute.RUNNING;
        
        mDBadmin.report("Connection to database in progress ...", 2);
        try
        {

            
            if (mDBmaintenance != null && mLorratecSQL != null)
            {
                mDBadmin.report("There is an active connection to a database. Close it before opening a new one", 0);
                
                state = DBadminExecute.WAITING;
                return;
            }
            // At most one of the pair can be set at this point. Closing it keeps an old connection
            // from staying open once the fields are replaced. A failing close is only logged.
            if(mDBmaintenance!=null)
            	try{mDBmaintenance.close(true);}catch(Exception e){LOGGER.error(e.getMessage(),e);}
            else if(mLorratecSQL!=null)
            	try{mLorratecSQL.closeDataBaseConnection();}catch(Exception e){LOGGER.error(e.getMessage(),e);}
            
            // Connection to database 
            try
            {
            	// If this constructor throws, the field keeps its earlier value. The handler below
            	// tries to close that value, logs any failure, and then clears the field before
            	// returning to WAITING.
            	mDBmaintenance = new DBmaintenance(4);
            }
            catch(Exception e)
            {
                LOGGER.error(e.getMessage(),e);
                mDBadmin.report("Impossible to start the DBmaintenance class: reported error is [" + e.toString() + "]", 0);
                try{mDBmaintenance.close(true);}catch(Exception e2){LOGGER.error(e2.getMessage(),e2);}
                mDBmaintenance = null;
                
                state = DBadminExecute.WAITING;
                return;
            }
            // The SQL half comes from the new DBmaintenance, so the two fields are always set
            // together here.
            mLorratecSQL = mDBmaintenance.getLorratecSQL();
            
            // Connection done
            mDBadmin.report("DB connection correctly opened", 1);
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Exception during the connection to the DB : [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
        catch (Error er)
        {
            LOGGER.error(er.getMessage(),er);
            mDBadmin.report("Error during the connection to the DB : [" + er.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }

    /**
     * Closes whichever half of the pair is set and clears both fields. A failing close is only
     * logged, so the fields are cleared even then. With no connection at all, it reports that fact
     * and returns to WAITING. run also calls this method after its loop ends.
     */
    private void disconnectFromDB()
    {
        state = DBadminExecute.RUNNING;
        
        mDBadmin.report("Disconnection from database in progress ...", 2);
        try
        {            
            if (mDBmaintenance == null && mLorratecSQL == null)
            {
                mDBadmin.report("There is no active connection to a database.", 1);
                
                state = DBadminExecute.WAITING;
                return;
            }
            
            if(mDBmaintenance!=null)
            	try{mDBmaintenance.close(true);}catch(Exception e){LOGGER.error(e.getMessage(),e);}
            mDBmaintenance = null;
            if(mLorratecSQL!=null)
            	try{mLorratecSQL.closeDataBaseConnection();}catch(Exception e){LOGGER.error(e.getMessage(),e);}
            mLorratecSQL = null;
            
            // Disconnection done
            mDBadmin.report("DB connection correctly closed", 1);
            
            state = DBadminExecute.WAITING;
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Exception during the disconnection from the DB : [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
        catch (Error er)
        {
            LOGGER.error(er.getMessage(),er);
            mDBadmin.report("Error during the disconnection from the DB : [" + er.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }

    /**
     * Backs up the connected database through backupDB, passing the localHeaderPath property and
     * managesTMP. A non-null string returned by backupDB is an error text; null means success. A
     * NoDBconnectionException gets its own message. Other exceptions and Errors are reported by
     * the outer handlers, and every path ends in WAITING.
     */
    private void doBackup()
    {
        state = DBadminExecute.RUNNING;
        
        String errorMessage = null;
        
        mDBadmin.report("Database backup in progress ...", 2);
        try
        {
            if (mDBmaintenance == null || mLorratecSQL == null)
            {
                mDBadmin.report("There is no active connection to a database.", 0);
                
                state = DBadminExecute.WAITING;
                return;
            }

            try
            {
                // Call the backup function
                errorMessage = mDBmaintenance.backupDB(thisLorratecApplication.getProperties("localHeaderPath"),
                                                      managesTMP); 

                if(errorMessage != null)
                {
                    mDBadmin.report("Error during the backup of the DB: " + errorMessage, 0);
                    
                    state = DBadminExecute.WAITING;
                    return;
                }
            }
            catch(NoDBconnectionException e)
            {
                LOGGER.error(e.getMessage(),e);
                mDBadmin.report("Error during the backup of the DB: " + e.toString(), 0);

                state = DBadminExecute.WAITING;
                return;
            }
            
            // Backup done
            mDBadmin.report("Database backup done.", 1);
            
            state = DBadminExecute.WAITING;
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Exception during the backup of the DB: [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
        catch (Error er)
        {
            LOGGER.error(er.getMessage(),er);
            mDBadmin.report("Error during the backup of the DB: [" + er.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }

    /**
     * Parameters: [0] the kind of URL, one of "url", "urlBackup" or "iconUrl"; [1] a String passed
     * on as the first argument; [2] an optional File whose lines are passed on; [3] a Boolean. Any
     * other kind leaves kindOfUrl null and still calls reorganiseURLsAndStoragePaths. A null
     * vector or a size other than four is only logged, and the method returns before state
     * changes.
     */
    private void doReorganiseURLs(Vector params)
    {
        if(params==null || params.size() != 4)
        {
            LOGGER.info("doReorganiseURLs: Invalid parameters "+params);
            return;
        }
        state = DBadminExecute.RUNNING;
        
        Hashtable<Integer,String> errorMessage = null;
        
        mDBadmin.report("URL - Storage paths reorganisation in progress ...", 2);
        try
        {
            if (mDBmaintenance == null || mLorratecSQL == null)
            {
                mDBadmin.report("There is no active connection to a database.", 0);
                return;
            }

            try
            {
                DBmaintenance.KindOfUrl kindOfUrl = null;
                if("url".equals(params.elementAt(0)))
                {
                    kindOfUrl = DBmaintenance.KindOfUrl.URL;
                }
                else if("urlBackup".equals(params.elementAt(0)))
                {
                    kindOfUrl = DBmaintenance.KindOfUrl.URL_BACKUP;
                }
                else if("iconUrl".equals(params.elementAt(0)))
                {
                    kindOfUrl = DBmaintenance.KindOfUrl.ICON_URL;
                }
                // The File in [2] is read with the application's default encoding, and its lines
                // are passed on. A null entry passes null instead.
                errorMessage = mDBmaintenance.reorganiseURLsAndStoragePaths((String)params.elementAt(1), 
                																 kindOfUrl,
                																 (params.elementAt(2) != null)?
                																 FileUtilities.getLinesDefaultLorratecEncoding((File)params.elementAt(2)):null,
                																 (Boolean)params.elementAt(3)); 

                // The result maps element index to the file name that could not be located; an
                // empty table means every file was found. Each entry goes to the missing-files
                // log, to the window and to the saved error list, and the success message is then
                // skipped.
                if(!errorMessage.isEmpty())
                {
                    // Write log window
                    Enumeration<Integer> filenames = errorMessage.keys();
                    FILES_NOT_FOUND_IN_STORAGE_PATHS_LOGGER.info("================================================================================\n" +
                                 										  "============ ReorganizeUrls and storagePaths : "+ 
                    													  util_2.getStringFromCalendar(Calendar.getInstance(), 0) + 
                    													  " =============");
                    Integer elI = null;
                    while(filenames.hasMoreElements())
                    {
                        elI = filenames.nextElement();
                        FILES_NOT_FOUND_IN_STORAGE_PATHS_LOGGER.info(errorMessage.get(elI));
                        mDBadmin.report("Impossible to locate file name [" + errorMessage.get(elI) +"] for elI = " + elI, 2);
                        System_Out_Display.addSaveError("Impossible to locate file name [" + errorMessage.get(elI) +"] for elI = " + elI);
                    }
                    mDBadmin.report("There were errors during URL - Storage paths reorganisation", 0);
                    
                    return;
                }
            }
            catch(LorratecDBException e)
            {
                LOGGER.error(e.getMessage(),e);
                mDBadmin.report(e.getMessage(), 0);
                
                return; // "finally" cause state to change
            }
            
            // Reorganisation done
            mDBadmin.report("Reorganisation done.", 1);
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Exception during the reorganisation: [" + e.toString() + "]", 0);
        }
        catch (Error er)
        {
            LOGGER.error(er.getMessage(),er);
            mDBadmin.report("Error during the reorganisation: [" + er.toString() + "]", 0);
        }
        finally 
        { 
        	// Runs on every exit once state has become RUNNING, including the no-connection return
        	// and the error returns above, so this handler never leaves the thread busy.
        	state = DBadminExecute.WAITING;
        }
    }
    
    /**
     * The parameter vector is handed unchanged to fillBackupUrlFromStorageLibrary as its list of
     * directories, and a false result is reported as a failure. Catching Throwable returns the
     * thread to WAITING even after an Error.
     */
    private void doFillBackupUrl(Vector listOfDirectories)
    {
        
        
        state = DBadminExecute.RUNNING;
        
        mDBadmin.report("URL - backup url fill-in in progress ...", 2);
        try
        {
            if (mDBmaintenance == null || mLorratecSQL == null)
            {
                mDBadmin.report("There is no active connection to a database.", 0);
                state = DBadminExecute.WAITING;
                return;
            }
            
            boolean result = mDBmaintenance.fillBackupUrlFromStorageLibrary(listOfDirectories); 
            
            if(!result)
            {
                mDBadmin.report("There were errors during backupUrl fill-in", 0);
                state = DBadminExecute.WAITING;
                return;
            }
            
            // Fill-in done
            mDBadmin.report("backupUrl fill-in.", 1);
            
            state = DBadminExecute.WAITING;
        }
        catch (Throwable e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Error during the backupUrl fill-in: [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }
    
    /**
     * Same pattern as doFillBackupUrl. The parameter vector goes unchanged to fillDBFromHeaders,
     * and false from it means errors were met.
     */
    private void fillDBFromHeaders(Vector listOfDirectories)
    {
        
        
        state = DBadminExecute.RUNNING;
        
        mDBadmin.report("DB fill-in from .headers in progress ...", 2);
        try
        {
            if (mDBmaintenance == null || mLorratecSQL == null)
            {
                mDBadmin.report("There is no active connection to a database.", 0);
                state = DBadminExecute.WAITING;
                return;
            }
            
            boolean result = mDBmaintenance.fillDBFromHeaders(listOfDirectories); 
            
            if(!result)
            {
                mDBadmin.report("There were errors during DB fill-in from .headers", 0);
                state = DBadminExecute.WAITING;
                return;
            }
            
            // Fill-in done
            mDBadmin.report("DB fill-in from .headers completed.", 1);
            
            state = DBadminExecute.WAITING;
        }
        catch (Throwable e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Error during the DB fill-in from .headers: [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }
    
    /**
     * Parameters: [0] the SQL query, [1] the output path. The count is checked before state
     * becomes RUNNING. The window is passed along with the query and the path, and a false result
     * is reported as a failed extraction.
     */
    private void saveDBtoHeaderFiles(Vector params)
    {
        if(params.size()!=2)
        {
            mDBadmin.report("saveDBtoHeaderFiles: missing parameters", 0);
            return;
        }
        String sqlQuery = (String)params.elementAt(0);
        String outputPath = (String)params.elementAt(1);
        
        
        
        state = DBadminExecute.RUNNING;
        
        mDBadmin.report("Extracting DB content to files.header ...", 2);
        try
        {
            if (mDBmaintenance == null || mLorratecSQL == null)
            {
                mDBadmin.report("There is no active connection to a database.", 0);
                state = DBadminExecute.WAITING;
                return;
            }
            
            boolean result = mDBmaintenance.saveDBtoHeaderFiles(sqlQuery, outputPath, mDBadmin); 
            
            if(!result)
            {
                mDBadmin.report("There were errors during the extraction of the DB to files.header", 0);
                state = DBadminExecute.WAITING;
                return;
            }
            
            // Extraction done
            mDBadmin.report("DB content extracted to files.header", 1);
            
            state = DBadminExecute.WAITING;
        }
        catch (Throwable e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Error during the DB extraction to files.header: [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }
    
    
    /**
     * optimizeTables receives the connection held by the DBmaintenance singleton, not
     * mLorratecSQL. The check above still requires this instance's pair to be open. A non-null
     * result is an error text.
     */
    private void doOptimize()
    {
        state = DBadminExecute.RUNNING;
        
        String errorMessage = null;
        
        mDBadmin.report("Database tables optimization in progress ...", 2);
        try
        {
            if (mDBmaintenance == null || mLorratecSQL == null)
            {
                mDBadmin.report("There is no active connection to a database.", 0);
                
                state = DBadminExecute.WAITING;
                return;
            }

            try
            {
                // Call the optimize function
                errorMessage = mDBmaintenance.optimizeTables(DBmaintenance.getInstance().getLorratecSQL(), "DB"); 

                if(errorMessage != null)
                {
                    mDBadmin.report("Error during the optimization of the DB tables: " + errorMessage, 0);
                    
                    state = DBadminExecute.WAITING;
                    return;
                }
            }
            catch(NoDBconnectionException e)
            {
                LOGGER.error(e.getMessage(),e);
                mDBadmin.report("Error during the optimization of the DB tables: " + e.toString(), 0);

                state = DBadminExecute.WAITING;
                return;
            }
            
            // Optimization done
            mDBadmin.report("Table optimization done.", 1);
            
            state = DBadminExecute.WAITING;
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Exception during the optimization of the DB tables: [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
        catch (Error er)
        {
            LOGGER.error(er.getMessage(),er);
            mDBadmin.report("Error during the optimization of the DB tables: [" + er.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }

    /**
     * Executes each parameter as one SQL update, in order. The first null or empty entry, or the
     * first failing statement, stops the run, and this method issues no rollback. Example: with
     * three statements where the second fails, the first stays applied and the third is never
     * executed.
     */
    private void sqlUpdate(Vector commandParameters)
    {
        state = DBadminExecute.RUNNING;
        
        String SQLcommand = null;
        
        mDBadmin.report("SQL update command in progress ...", 2);
        if (mDBmaintenance == null || mLorratecSQL == null)
        {
            mDBadmin.report("There is no active connection to a database.", 0);
            
            state = DBadminExecute.WAITING;
            return;
        }

        try
        {
            for (int i = 0; i < commandParameters.size(); i++)
            {
                SQLcommand = (String)commandParameters.elementAt(i);

                // A blank entry stops the whole sequence, so the statements before it have already
                // run.
                if(SQLcommand == null || (SQLcommand != null && SQLcommand.isEmpty()))
                {
                    mDBadmin.report("You must type an SQL command", 0);
                    
                    state = DBadminExecute.WAITING;
                    return;
                }

                try 
                { 
                    mLorratecSQL.executeUpdate(SQLcommand); 
                }
                catch (SQLException | NoDBconnectionException se)
                { 
                    LOGGER.error(se.getMessage(),se);
                    mDBadmin.report("Error during the execution of the SQL update [" + SQLcommand + "] : " + se.toString(), 0);

                    state = DBadminExecute.WAITING;
                    return;
                }
                mDBadmin.report("SQL update command finished [" + SQLcommand + "].", 2);
            }

            // After every statement has its own report, an empty message is sent with level 1.
            mDBadmin.report("", 1);

            state = DBadminExecute.WAITING;
        }
        catch (Exception | Error e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Error during the execution of the SQL update: [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }

    /**
     * Parameters: [0] an Integer display mode, [1] the query text. The grid sent to fillSQLresults
     * holds the column titles as row 0 and one string row per record. It then replaces
     * SQLoutputContent, so the edit commands work on what the window shows. Fewer than two
     * parameters return at once, without a report.
     */
    private void sqlQuery(Vector commandParameters)
    {
        int SQLmode = -1;
        
        state = DBadminExecute.RUNNING;
        
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int colCount = 0;
        Vector<Vector<String>> results = null;
        Vector<String> line = null;
        Vector<String> title = null;
        int j = 0;

        String SQLcommand = null;
        
        mDBadmin.report("SQL query command in progress ...", 2);
        if (mDBmaintenance == null || mLorratecSQL == null)
        {
            mDBadmin.report("There is no active connection to a database.", 0);
            
            state = DBadminExecute.WAITING;
            return;
        }

        if (commandParameters.size() < 2)
        {
            return;
        }

        try
        {
            SQLmode = ((Integer)commandParameters.elementAt(0)).intValue();
            SQLcommand = (String)commandParameters.elementAt(1);

            if(SQLcommand == null || (SQLcommand != null && SQLcommand.isEmpty()))
            {
                mDBadmin.report("You must type an SQL command", 0);
                
                state = DBadminExecute.WAITING;
                return;
            }

            try 
            { 
                rs = mLorratecSQL.executeQuery(SQLcommand); 
    
                rsmd = rs.getMetaData();
                colCount = rsmd.getColumnCount();
                title = new Vector<>();
                // Only columns of these types get a title. Columns of any other type are left out
                // of both titles and rows below, which keeps each cell at the index of its title.
                for (j = 1; j <= colCount; j++)
                {
                    switch (rsmd.getColumnType(j))
                    {
                        case Types.TINYINT:
                        case Types.BIGINT:
                        case Types.LONGVARBINARY:
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.INTEGER:
                        case Types.SMALLINT:
                        case Types.VARCHAR:
                        case Types.DATE:
                        case Types.TIMESTAMP:
                            title.addElement(rsmd.getColumnLabel(j));
                            break;
                    }
                }

                results = new Vector<>();
                results.addElement(title);

                while(rs.next())
                {
                    line = new Vector<>();
                    for(j = 1; j <= colCount; j++)
                    {
                        switch(rsmd.getColumnType(j))
                        {
                            case Types.TINYINT :
                            case Types.BIGINT :
                            case Types.CHAR :
                            case Types.INTEGER :
                            case Types.SMALLINT :
                            case Types.VARCHAR :
                            case Types.DATE :
                            case Types.TIMESTAMP :
                                // Modes 101 and 103 show every value as text, with SQL NULL as an
                                // empty cell. Modes 102 and 104 also translate the coded columns
                                // below into readable values. Any other mode adds no cell for
                                // these column types.
                                if(SQLmode == 101 || SQLmode == 103)
                                {
                                    if(rs.getString(j) != null)
                                    {
                                        line.addElement(rs.getString (j));
                                    }
                                    else
                                    {
                                        line.addElement("");
                                    }
                                }
                                else if(SQLmode == 102 || SQLmode == 104)
                                {
                                    // coded columns are shown with their readable value
                                    if(title.elementAt(line.size()).compareTo("creatorUserI") == 0)
                                    {
                                        // title.elementAt(line.size()) is the title of the cell
                                        // about to be added, because titles and cells grow in the
                                        // same column order. A code with no translation falls back
                                        // to its raw value.
                                        if(Users.getTmAddressFromUserI (rs.getInt(j)) != null)
                                        {
                                            line.addElement(Users.getTmAddressFromUserI (rs.getInt(j)));
                                        }
                                        else
                                        {
                                            line.addElement(rs.getString (j));
                                        }
                                    }
                                    else if(title.elementAt(line.size()).compareTo("creatorEntityI") == 0)
                                    {
                                        if(EntityList.getTmAddressFromEntityI (rs.getInt(j)) != null)
                                        {
                                            line.addElement(EntityList.getTmAddressFromEntityI (rs.getInt(j)));
                                        }
                                        else
                                        {
                                            line.addElement(rs.getString (j));
                                        }
                                    }
                                    else if(title.elementAt(line.size()).compareTo("elementType") == 0)
                                    {
                                        if(Correspondancies.getElementTypeFromI (rs.getInt(j)) != null)
                                        {
                                            line.addElement(Correspondancies.getElementTypeFromI(rs.getInt(j)));
                                        }
                                        else
                                        {
                                            line.addElement(rs.getString (j));
                                        }
                                    }
                                    else if(title.elementAt(line.size()).compareTo("compressionType") == 0)
                                    {
                                        if(Correspondancies.getCompressionTypeFromI (rs.getInt(j)) != null)
                                        {
                                            line.addElement(Correspondancies.getCompressionTypeFromI(rs.getInt(j)));
                                        }
                                        else
                                        {
                                            line.addElement(rs.getString (j));
                                        }
                                    }
                                    else if(title.elementAt(line.size()).compareTo("compressionVersion") == 0)
                                    {
                                        if(Correspondancies.getCompressionVersionFromI (rs.getInt(j)) != null)
                                        {
                                            line.addElement(Correspondancies.getCompressionVersionFromI(rs.getInt(j)));
                                        }
                                        else
                                        {
                                            line.addElement(rs.getString (j));
                                        }
                                    }
                                    else
                                    {
                                        if(rs.getString(j) != null)
                                        {
                                            line.addElement(rs.getString (j));
                                        }
                                        else
                                        {
                                            line.addElement("");
                                        }
                                    }
                                }
                                break;
                                    
                            // Long binary and long text values are never copied into the grid. A
                            // non-null value shows as six asterisks, and NULL shows as an empty
                            // cell.
                            case Types.LONGVARBINARY :
                            case Types.LONGVARCHAR :
                                if(rs.getString(j) != null)
                                {
                                    line.addElement("******");
                                }
                                else
                                {
                                    line.addElement("");
                                }
                                break;
                        }
                    }
                    results.addElement(line);
                }
                // SQLoutputContent is replaced only after the whole result has been read. A failed
                // query keeps the previous grid for the edit commands.
                mDBadmin.fillSQLresults(results);
                SQLoutputContent = results;
            }
            catch (SQLException | NoDBconnectionException se)
            { 
                LOGGER.error(se.getMessage(),se);
                mDBadmin.report("Error during the execution of the SQL query [" + SQLcommand + "] : " + se.toString(), 0);

                state = DBadminExecute.WAITING;
                return;
            }

            mDBadmin.report("SQL query command finished [" + SQLcommand + "].", 1);

            state = DBadminExecute.WAITING;
        }
        catch (Exception | Error e)
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("Error during the execution of the SQL query: [" + e.toString() + "]", 0);

            state = DBadminExecute.WAITING;
        }
    }

    /**
     * Parameter [0] is the element id as shown in column 0 of the current grid. Rows from 1 onward
     * are compared on that column. The id must be present; otherwise selectedRow stays -1 and
     * fetching that row throws. The user edits a few fields in a ModificationDialog, the changed
     * fields are written to MMel, and the change is traced to the general log.
     */
    private void modifyElement(Vector commandParameters)
    {
        // Préparer requête et envoyer exécution
        
        int selectedRow = -1;
        int j;
        String elI = (String)commandParameters.elementAt(0);
        
        for(j = 1; j < SQLoutputContent.size() && selectedRow == -1; j++)
        {
            if(elI.compareTo((String)((Vector)SQLoutputContent.elementAt(j)).elementAt(0)) == 0)
            {
                selectedRow = j;
            }
        }
                            
        Vector title = (Vector)SQLoutputContent.elementAt(0);
        Vector line = (Vector)SQLoutputContent.elementAt(selectedRow);
        Vector updateTitles = new Vector();
        Vector updatedValues = new Vector();
        Vector originalValues = new Vector();
        Vector constraints = new Vector();
        Vector isUpdated = new Vector();
        
        // Only these five columns are offered for editing, in the order they appear in the grid,
        // each with an empty constraint. Columns absent from the grid are simply not offered.
        for(j = 0; j < title.size(); j++)
        {
            if(((String)title.elementAt(j)).compareTo("name") == 0 ||
               ((String)title.elementAt(j)).compareTo("description") == 0 ||
               ((String)title.elementAt(j)).compareTo("examIndex") == 0 ||
               ((String)title.elementAt(j)).compareTo("orderingPhysician") == 0 ||
               ((String)title.elementAt(j)).compareTo("performingPhysician") == 0)
            {
                updateTitles.addElement(title.elementAt(j));
                updatedValues.addElement(line.elementAt(j));
                originalValues.addElement(line.elementAt(j));
                constraints.addElement("");
            }
        }
        modif = new ModificationDialog(mDBadmin, 
                                       "Element " + line.elementAt(0) + " modification", 
                                       updateTitles,
                                       updatedValues,
                                       constraints,
                                       true);

        (modif).setVisible(true);
        // The dialog's results are read once setVisible returns. A null isUpdated, or one whose
        // size differs from the offered fields, means nothing is written and nothing is traced.
        isUpdated = modif.getIsUpdated();
        updatedValues = modif.getUpdatedValues();
        if(isUpdated == null)
            return;

        if(isUpdated.size() != updateTitles.size())
            return;

        String sql = "";
        String traceFileText = "elI = " + elI;
        // Builds the SET list from the flagged fields only. Example: with name and examIndex
        // changed, sql becomes "name=<quoted name> , examIndex=<quoted index> " including the
        // trailing space. The trace text lists each change as title [old] --> [new].
        for(j = 0; j < isUpdated.size(); j++)
        {
            if(((Integer)isUpdated.elementAt(j)).intValue() != 0)
            {
                if(sql.isEmpty() == false)
                {
                    sql += ", ";
                }
                sql += updateTitles.elementAt(j) + "=" + util_2.Quote((String)updatedValues.elementAt(j)) + " ";
                traceFileText += ", " + updateTitles.elementAt(j) + " [" + originalValues.elementAt(j) + "] --> [" + updatedValues.elementAt(j) + "]";
            }
        }

        if(sql.isEmpty() == false)
        {
            // The WHERE clause compares the first grid title with the row's first cell, unquoted,
            // so that column is expected to hold a number. The statement targets MMel whatever
            // query produced the grid.
            sql = "UPDATE MMel SET " + sql + "WHERE " + title.elementAt(0) + "=" + line.elementAt(0) + ";";

            try 
            { 
                mLorratecSQL.executeUpdate(sql); 
            }
            catch (SQLException | NoDBconnectionException se)
            {
                LOGGER.error(se.getMessage(),se);
                mDBadmin.report("Error during the execution of the SQL modification [" + sql + "] : " + se.toString(), 0);

                state = DBadminExecute.WAITING;
                return;
            }
            mDBadmin.report("SQL modification command finished [" + sql + "].", 2);
        }
        //trace
        LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) +
                     " USER = [" + mDBadmin.getConnectedUser().getTmAddress() + "] : ELEMENT CHANGED - " + traceFileText);
        // Modifier les valeurs dans l'affichage
        String titleToSearch;
        // The trace line above is written even when no field changed. Edited values are copied
        // into the same row vector of SQLoutputContent, matched by title, and the grid is sent
        // back so the window shows the new values without another query.
        for(int i = 0; i < isUpdated.size(); i++)
        {
            if(((Integer)isUpdated.elementAt(i)).intValue() != 0)
            {
                titleToSearch = (String)updateTitles.elementAt(i);
                for(j = 0; j < title.size(); j++)
                {
                    if(titleToSearch.compareTo((String)title.elementAt(j)) == 0)
                    {
                        line.setElementAt(updatedValues.elementAt(i), j);
                    }
                }
            }
        }
        mDBadmin.fillSQLresults(SQLoutputContent);
    }

    /**
     * Same flow as modifyElement, against the Patient table. name and hospitalID are editable
     * freely, and birthdate is offered with the "Date" constraint. The row must be present in the
     * current grid, and the WHERE clause uses column 0 of the grid, unquoted.
     */
    private void modifyPatient(Vector commandParameters)
    {
        // Préparer requête et envoyer exécution
        
        int selectedRow = -1;
        int j;
        String patientI = (String)commandParameters.elementAt(0);
        
        for(j = 1; j < SQLoutputContent.size() && selectedRow == -1; j++)
        {
            if(patientI.compareTo((String)((Vector)SQLoutputContent.elementAt(j)).elementAt(0)) == 0)
            {
                selectedRow = j;
            }
        }
                            
        Vector title = (Vector)SQLoutputContent.elementAt(0);
        Vector line = (Vector)SQLoutputContent.elementAt(selectedRow);
        Vector updateTitles = new Vector();
        Vector originalValues = new Vector();
        Vector updatedValues = new Vector();
        Vector isUpdated = new Vector();
        Vector constraints = new Vector();
        Patient patient = new Patient();
        
        // Each grid column is checked twice: once to decide whether it is offered for editing, and
        // once to copy known fields into patient.
        for(j = 0; j < title.size(); j++)
        {
            if(((String)title.elementAt(j)).compareTo("name") == 0 ||
               ((String)title.elementAt(j)).compareTo("hospitalID") == 0)
            {
                updateTitles.addElement(title.elementAt(j));
                updatedValues.addElement(line.elementAt(j));
                originalValues.addElement(line.elementAt(j));
                constraints.addElement("");
            }
            else if(((String)title.elementAt(j)).compareTo("birthdate") == 0)
            {
                updateTitles.addElement(title.elementAt(j));
                updatedValues.addElement(line.elementAt(j));
                originalValues.addElement(line.elementAt(j));
                constraints.addElement("Date");
            }
            
            if(((String)title.elementAt(j)).compareTo("name") == 0)
            {
                patient.setName((String)line.elementAt(j));
            }
            if(((String)title.elementAt(j)).compareTo("hospitalID") == 0)
            {
                patient.setPrimaryIdValue((String)line.elementAt(j));
            }
            if(((String)title.elementAt(j)).compareTo("birthdate") == 0)
            {
                patient.setBirthDate(util_2.getCalendarFromString ((String)line.elementAt(j), 0));
            }
            if(((String)title.elementAt(j)).compareTo("patientI") == 0)
            {
                // Integer.valueOf throws NumberFormatException when the patientI cell is not a
                // number, for example an empty cell produced from a NULL value.
                patient.setPatientI(Integer.valueOf((String)line.elementAt(j)));
            }
        }
        modif = new ModificationDialog(mDBadmin, 
                                       "Patient " + line.elementAt(0) + " modification", 
                                       updateTitles,
                                       updatedValues,
                                       constraints,
                                       true);
 
        (modif).setVisible(true);
        isUpdated = modif.getIsUpdated();
        updatedValues = modif.getUpdatedValues();
        // As in modifyElement, a dialog returning no results, or results that do not match the
        // offered fields, ends the command with no update and no trace.
        if(isUpdated == null)
            return;

        if(isUpdated.size() != updateTitles.size())
            return;

        String sql = "";
        String traceFileText = "patientI = " + patientI;
        Patient newPatient = Patient.copy(patient);
        for(j = 0; j < isUpdated.size(); j++)
        {
            if(((Integer)isUpdated.elementAt(j)).intValue() != 0)
            {
                if(sql.isEmpty() == false)
                {
                    sql += ", ";
                }
                sql += updateTitles.elementAt(j) + "=" + util_2.Quote((String)updatedValues.elementAt(j)) + " ";
                traceFileText += ", " + updateTitles.elementAt(j) + " [" + originalValues.elementAt(j) + "] --> [" + updatedValues.elementAt(j) + "]";
                
                if(((String)updateTitles.elementAt(j)).compareTo("name") == 0)
                {
                    newPatient.setName((String)updatedValues.elementAt(j));
                }
                if(((String)updateTitles.elementAt(j)).compareTo("hospitalID") == 0)
                {
                    newPatient.setPrimaryIdValue((String)updatedValues.elementAt(j));
                }
                if(((String)updateTitles.elementAt(j)).compareTo("birthdate") == 0)
                {
                    newPatient.setBirthDate(util_2.getCalendarFromString ((String)updatedValues.elementAt(j), 0));
                }
            }
        }

        if(sql.isEmpty() == false)
        {
            // Example: with only birthdate changed, the statement is "UPDATE Patient SET
            // birthdate=<quoted text> WHERE <first title>=<first cell>;". The date is sent as the
            // text returned by the dialog.
            sql = "UPDATE Patient SET " + sql + "WHERE " + title.elementAt(0) + "=" + line.elementAt(0) + ";";

            try 
            { 
                mLorratecSQL.executeUpdate(sql); 
            }
            catch (SQLException | NoDBconnectionException se)
            {
                LOGGER.error(se.getMessage(),se);
                mDBadmin.report("Error during the execution of the SQL modification [" + sql + "] : " + se.toString(), 0);

                state = DBadminExecute.WAITING;
                return;
            }
            mDBadmin.report("SQL modification command finished [" + sql + "].", 2);
        }
        //trace
        LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) +
                     " USER = [" + mDBadmin.getConnectedUser().getTmAddress() + "] : PATIENT CHANGED - " + traceFileText);
        // Modifier les valeurs dans l'affichage
        String titleToSearch;
        // Same in-place refresh as in modifyElement, so the grid shows the values just written.
        for(int i = 0; i < isUpdated.size(); i++)
        {
            if(((Integer)isUpdated.elementAt(i)).intValue() != 0)
            {
                titleToSearch = (String)updateTitles.elementAt(i);
                for(j = 0; j < title.size(); j++)
                {
                    if(titleToSearch.compareTo((String)title.elementAt(j)) == 0)
                    {
                        line.setElementAt(updatedValues.elementAt(i), j);
                    }
                }
            }
        }
        mDBadmin.fillSQLresults(SQLoutputContent);
    }

    /**
     * Parameter [0] is a directory path. Each .header file in it is loaded as a document and
     * stored through storeDoc. The .header file is deleted only after a successful store, so a
     * failed file stays where it was. No connection check is made here; with no open connection,
     * storeDoc is called on null and each file is reported as not stored. state is left unchanged.
     */
    private void importDirectory(Vector commandParameters)
    {
        String directory = (String)commandParameters.elementAt(0);
        dm doc = null;
        boolean everythingOK = true;

        File dir = new File(directory);
        
        // A missing or unreadable directory makes list return null, and nothing is imported.
        String[] fileList = dir.list(new ExtOnlyFilter(".header"));
        
        // A missing, unreadable or empty directory returns here without any final report.
        if(fileList == null || fileList.length == 0)
        {
            return;
        }
        for(String aFileList : fileList)
        {
            mDBadmin.report("Importing document [" + aFileList + "]", 2);
            
            doc = new dm();
        
            if(doc.loadFromDisk(aFileList, directory) == true)
            {
                try
                {
                    // Sauver le document
                    mLorratecSQL.storeDoc(doc, null, true, null);
                    (new File(directory + File.separator + aFileList)).delete();
                }
                catch(Exception e)
                {
                    LOGGER.error("Impossible to store the document (id=[" + doc.getId() + "]) to the server : " + e.getMessage(),e);
                    mDBadmin.report("ERROR during document importation: Impossible to store the document (id=[" + doc.getId() + "]) to the server : " + e.toString(), 2);
                    everythingOK = false;
                }
            }
            else
            {
                System_Out_Display.addSaveError("DBadminExecute.importDirectory: Impossible to load the document (" + directory + File.separator + aFileList + ")");
                mDBadmin.report("ERROR during document importation: Impossible to load the document (" + directory + File.separator + aFileList + ")", 2);
                everythingOK = false;
            }
        }
        // The final report only tells whether every file loaded and stored. Per-file failures were
        // reported one by one above.
        if(everythingOK)
        {
            mDBadmin.report("IMPORTATION perfectly succeeded", 1);
        }
        else
        {
            mDBadmin.report("There were errors during the importation", 0);
        }
    }

    /**
     * Parameters: [0] input directory, [1] output directory. Each .tme file is wrapped in a new
     * document and DICOM study that carry no header data. The compression pairs below are tried
     * until one decodes, and the decoded images are saved by DicomStudySaver into the output
     * directory under the element id. A failure in one file is logged, and the next file is
     * handled.
     */
    private void importElementsOnly(Vector commandParameters)
    {
        String inputDirectory = (String)commandParameters.elementAt(0);
        String outputDirectory = (String)commandParameters.elementAt(1);
        LOGGER.info("DBadminExecute: input dir = [" + inputDirectory + "], output dir = [" + outputDirectory + "]");
        
        String fileName = null;
        String docId = null;
        String elId = null;
        String creator = null;
        
        File dir = new File(inputDirectory);
        
        String[] fileList = dir.list(new ExtOnlyFilter(".tme"));
        
        // A directory without any .tme file returns here, without a report.
        if(fileList.length == 0)
        {
            return;
        }
        dm doc = null;
        dicomStudy ds = null;
        dicomImage di = null;
        boolean instantiated = false;
        boolean lastImageReached = false;
        
        // Compression type / version pairs tried in turn
        byte[] compressionType = {2, 2, 3, 3, 2};
		// These local pairs shadow the fields, so properties read by convertTMEtoDBentries never
		// change the order of attempts here.
		byte[] compressionVersion = {2, 4, 5, 3, 6}; 

		for(int fileIndex = 0; fileIndex < fileList.length; fileIndex++)
        {
        	try
        	{
            
            // process fileName
	            fileName = fileList[fileIndex];
	            LOGGER.info("import images #" + fileIndex + " [" + fileName + "]");
			mDBadmin.report(fileIndex + " / " + fileList.length + ": Dicomizing document [" + fileName + "]", 2);
            
            doc = new dm();
            
            // The file name is cut at its dots, working from the right. Example: p.q.r.s.t.tme
            // gives elId p.q.r.s.t, docId p.q.r.s and creator p.q.r. A name with too few dots
            // makes lastIndexOf return -1, and substring then throws; the per-file catch logs it.
            int i = fileName.lastIndexOf(".");
            elId = fileName.substring(0, i);
            i = fileName.lastIndexOf(".", i - 1);
            docId = fileName.substring(0, i);
            i = fileName.lastIndexOf(".", i - 1);
            creator = fileName.substring(0, i);
            
            doc.setCreator(creator);
            doc.setId(docId);
            doc.setObjectType(false);
            doc.setLastModifDate(Calendar.getInstance());
            
            ds = new dicomStudy();
            ds.setUrl(inputDirectory + File.separator + fileName);
            ds.setId(elId);
            ds.setModality("");
            ds.setName("DICOMIZE without Header");
            ds.setCreator(creator);
            // 1000 caps the save loop below until an error text reports the real slice count.
            ds.setNbSlices(1000);
            
            File f = new File(ds.getUrl());
			ds.setFinalBlobSize(f.length());
            
            doc.addElement(ds);
            
            instantiated = false;
            
            // check element
            i = 0;
            boolean okDone = false;
            // Both operands are plain booleans, so & gives the same result as &&. Attempts stop
            // after the last pair, or as soon as one pair leads to at least one collected image.
            while((i < compressionType.length) & (okDone == false))
			{
				ds.setCompressionType(compressionType[i]);
				ds.setCompressionVersion(compressionVersion[i]);
				try
				{
				    LOGGER.info("DBadminExecute.importElementsOnly: checking element...+" + i + " [" + elId + "] with compression type = " + compressionType[i] + ", version = " + compressionVersion[i]);
				    
					// Vérification manuelle du bon format du fichier
					ds.setInstantiated(false);
					(ds.getCompressor()).instantiate(null, true);
					// A pair counts as decoded only when the first image has a positive height
					// after instantiate.
					di = ds.data.get(0);
					
					if(di.getFinalHeight() > 0)
					{
					    instantiated = true;
					    LOGGER.info("Instantiate positive ! ");
					}
				}
				catch(Exception t)
				{
				    LOGGER.error("Instantite negative ! : " + t.getMessage(),t);
                    // For these two error texts, the last word of the message is read as a slice
                    // count, and i-- cancels the i++ at the end of the loop so the same pair is
                    // retried with that count. Example: a message ending in " 37" sets 37 slices.
                    // A last word without leading digits makes Integer.valueOf("") throw; that is
                    // logged, and the next pair is tried.
                    if(t.toString().contains("Error in extracting next object from codestream"))
				    {
				        LOGGER.info("maybe only a EOF problems... try ");
				        // maybe only a EOF problem: in this case, get nb images from reported error
				        int j = t.toString().lastIndexOf(" ");
				        int nbSlices = 0;
				        try
				        {
				            String value = t.toString().substring(j+1); // +1 to skip the blank
				            for(j = 0 ; j < value.length() && Character.isDigit(value.charAt(j)) ; j++);
				            nbSlices = Integer.valueOf(value.substring(0, j));
				            LOGGER.info("retry with slice number " + nbSlices);
				        }
				        catch(Exception e)
				        {
				            LOGGER.error(e.getMessage(),e);
				        }
				        if(nbSlices > 0)
				        {
				            ds.setNbSlices(nbSlices);
				            i--;
				        }
				    }
                    else if(t.toString().contains("Bad magic number"))
                    {
                        // get nb images from reported error
                        int j = t.toString().lastIndexOf(" ");
                        int nbSlices = 0;
                        try
                        {
                            String value = t.toString().substring(j+1); // +1 to skip the blank
                            for(j = 0 ; j < value.length() && Character.isDigit(value.charAt(j)) ; j++);
                            nbSlices = Integer.valueOf(value.substring(0, j));
                        }
                        catch(Exception e)
                        {
                            LOGGER.error(e.getMessage(),e);
                        }
                        // For this error text, the compressor's MRnbOctaves is also set to null
                        // before the same pair is retried with the new slice count.
                        if(nbSlices > 0)
                        {
                            ds.setNbSlices(nbSlices);
                            ((DicomStudyCompressor)(ds.getCompressor())).MRnbOctaves = null;
                            i--;
                        }
                    }
				    else
				    {
				        LOGGER.info("DBadminExecute.importElementsOnly: element [" + elId + "]: KO compression (" + compressionType[i] + ", " + compressionVersion[i] + ")");
				    }
				}
				
				// save element
				if(instantiated)
				{
				    LOGGER.info("YES: DBadminExecute.importElementsOnly: element [" + elId + "]: compression type = " + compressionType[i] + ", version = " + compressionVersion[i]);

				    LOGGER.info("YES : ds " + ds.getNbSlices() + " " + ds.toString() + " ");
				    lastImageReached = false;
					Vector images= new Vector();
				    // Images are taken from index 0 until the first one of zero height or the
				    // slice count. okDone becomes true only when at least one image was kept,
				    // which both ends the attempts and selects the success log.
				    for(int j = 0 ; j < ds.getNbSlices() && lastImageReached == false ; j++)
				    {
				        LOGGER.info("YES : ds slice " + j + " / " + ds.getNbSlices());
				        di = ds.data.get(j);
				        if(di.getFinalHeight() == 0)
				        {
				            lastImageReached = true;
				        }
				        else
				        {
				            images.addElement(di);
				            okDone = true;
				            LOGGER.info("ok, export successfull");
				        }
                    }
                   
					
		            // The study is saved whether or not images were collected. okDone then decides
		            // which category logger records the file name.
		            DicomStudySaver dss = new DicomStudySaver(ds, images, new File(outputDirectory, ds.getId()),  true, null, null);
		            dss.save();
	
		            // saving report of dicomization
		            mDBadmin.report("Document [" + fileName + "] correctly dicomized", 2);
		            if(okDone)
		            {
		                DICOMIZED_LOGGER.info(fileName);
		            }
		            else
		            {
		                NOT_DICOMIZED_LOGGER.info(fileName);
		            }
				}
				i++; // in any case
			}
			LOGGER.info("Out of the loop " + i + " " + instantiated);
			
			// A file that no pair could decode is recorded in the saved error list, in the window
			// and in the not-dicomized log.
			if(!instantiated)
			{
			    // saving report of dicomization
			    System_Out_Display.addSaveError("DBadminExecute.importElementsOnly: IMPOSSIBLE TO DICOMIZE element [" + elId + "]");
			    mDBadmin.report("IMPOSSIBLE TO DICOMIZE [" + fileName + "]" , 0);
			    NOT_DICOMIZED_LOGGER.info(fileName);
			}
        	}
        	catch(Throwable t){
				LOGGER.error(t.getMessage(),t);
			}
        }
    }

    /**
     * Parameters: [0] a Vector of paths, each a directory or a single .tme file; [1] a
     * comma-separated list of user addresses that become the recipients of every stored element.
     * Each .tme file found is handed to convertTMEtoDBentries_sub, which stores one database entry
     * whose url refers to that file.
     */
    private void convertTMEtoDBentries(Vector commandParameters)
    {
        // read compression type and version from properties if available on the server
        String compType = thisLorratecApplication.getProperties("recupDVDCompressionType");
        // When set, the recupDVDCompressionType and recupDVDCompressionVersion properties replace
        // the pair arrays; for example, "2,3" becomes {2, 3}. A token that is not a byte number
        // throws NumberFormatException out of this method. The two lists are expected to have the
        // same length, since the attempts index both with one counter.
        if(compType!=null && !compType.isEmpty())
        {
            LOGGER.info("DBAdminExecute.convertTMEtoDBentries: using compressionType="+compType);
            String[] compTypeS = StringUtilities.getTokens(compType, ",", false);
            compressionType = new byte[compTypeS.length];
            for(int i=0; i < compTypeS.length; i++)
            {
                compressionType[i]=Byte.parseByte(compTypeS[i]);
            }
        }
        String compVersion = thisLorratecApplication.getProperties("recupDVDCompressionVersion");
        if(compVersion!=null && !compVersion.isEmpty())
        {
            LOGGER.info("DBAdminExecute.convertTMEtoDBentries: using compressionVersion="+compVersion);
            String[] compVersionS = StringUtilities.getTokens(compVersion, ",", false);
            compressionVersion = new byte[compVersionS.length];
            for(int i=0; i < compVersionS.length; i++)
            {
                compressionVersion[i]=Byte.parseByte(compVersionS[i]);
            }
        }
        
        // get parameters from panel
        Vector inputDirectories = (Vector)commandParameters.elementAt(0);
        String usersList = (String)commandParameters.elementAt(1);
        LOGGER.info("DBadminExecute: input dir = [" + inputDirectories + "]");
        
        Vector<ElUserAccess> recipients = new Vector<>();
        // Example: "u1, u2" yields two ElUserAccess entries with addresses u1 and u2, since each
        // token is trimmed. The same vector is passed for every file in this run.
        StringTokenizer st = new StringTokenizer(usersList,",");
        while(st.hasMoreElements())
        {
            ElUserAccess eua = new ElUserAccess();
            eua.setUserTmAddress(((String)st.nextElement()).trim());
            recipients.addElement(eua);
        }
        
        FilenameFilter filter = new ExtOnlyFilter(".tme");
        for(int dir=0 ; dir < inputDirectories.size() ; dir++)
        {
            String inputDirectory = (String)inputDirectories.elementAt(dir);
            File f = new File(inputDirectory);
            // Paths that do not exist are skipped without a message. A regular file is used only
            // if its name ends with .tme; the directory then becomes its parent, and the list
            // holds just that file name. Otherwise fileList stays null and the path is skipped.
            if(f.exists())
            {
                String[] fileList = null;
                if(f.isDirectory())
                {
                    fileList = f.list(filter);
                }
                else
                {
                    if(inputDirectory.endsWith(".tme"))
                    {
                        inputDirectory=f.getParent();
                        fileList = new String[1];
                        fileList[0]=f.getName();
                    }
                }
                // The separator is added because convertTMEtoDBentries_sub builds the file path by
                // plain concatenation of directory and name.
                if(!inputDirectory.endsWith(File.separator))
                {
                    inputDirectory=inputDirectory+File.separator;
                }
                
                if(fileList == null ||  fileList.length == 0)
                {
                    continue;
                }
                
                for(int fileIndex = 0; fileIndex < fileList.length; fileIndex++)
                {
                    String fileName = fileList[fileIndex];
                    LOGGER.info("import images [" + inputDirectory + "]#" + fileIndex + " [" + fileName + "]");
                    mDBadmin.report("Converting document [" + fileName + "]", 2);
                    convertTMEtoDBentries_sub(inputDirectory,fileName,recipients);
                }
            }
        }
    }
    
    /**
     * Turns one .tme file into a stored database entry. The element url is "DB:" followed by the
     * path in slash form, and the compression pairs in the fields are tried in turn. The first
     * pair that decodes an image carrying a DICOM header supplies the study, series, patient and
     * physician fields before storeDoc writes the entry. Any Throwable is logged, so the caller
     * moves on to the next file.
     */
    private void convertTMEtoDBentries_sub(String inputDirectory, String fileName, Vector recipients)
    {
        try
        {
            String docId = null;
            String elId = null;
            String creator = null;
            dm doc = null;
            dicomStudy ds = null;
            dicomImage di = null;
            boolean instantiated = false;
            
            doc = new dm();
            
            // elId and docId come from the last two dots, while the creator is cut at the third
            // dot from the left. Example: p.q.r.s.t.tme gives elId p.q.r.s.t and docId p.q.r.s;
            // indexOf finds dots at 1, 3 and 5, so creator is p.q.r.
            int i = fileName.lastIndexOf(".");
            elId = fileName.substring(0, i);
            i = fileName.lastIndexOf(".", i - 1);
            docId = fileName.substring(0, i);
            i = fileName.indexOf(".");
            int j = fileName.indexOf(".",i+1);
            j = fileName.indexOf(".",j+1);
            creator = fileName.substring(0, j);
            
            doc.setCreator(creator);
            doc.setId(docId);
            doc.setObjectType(false);
            
            ds = new dicomStudy();
			ds.setUrl("DB:" + FileUtilities.convertPathToSlash(inputDirectory + fileName));
			ds.setId(elId);
			ds.setModality("");
			ds.setName("TME to DB");
			ds.setCreator(creator);
			// 9999 is the slice count used until an error text reports the real number.
			ds.setNbSlices(9999);

            File f = StorageUtilities.getFileFromUrl(ds.getUrl());
			ds.setFinalBlobSize(f.length());
			
			doc.addElement(ds);
			
			instantiated = false;
			
			// check element
			i = 0;
			boolean okDone = false;
			// Unlike importElementsOnly, i++ sits in the for header, so i-- in the catch still
			// repeats the same pair. okDone, set after storeDoc, ends the attempts once one entry
			// is stored.
			for(; (i < this.compressionType.length) & (okDone == false); i++)
			{
				di = null;

				ds.setCompressionType(this.compressionType[i]);
				ds.setCompressionVersion(this.compressionVersion[i]);
				try
				{
					LOGGER.info("DBadminExecute.convertTMEtoDBentries: checking element...+" + i + " [" + elId + "] with compression type = " + this.compressionType[i] + ", version = " + this.compressionVersion[i]);

					// Vérification manuelle du bon format du fichier
					ds.setInstantiated(false);
					(ds.getCompressor()).instantiate(null, true);
					di = ds.data.get(0);

					if(di.getFinalHeight() > 0)
					{
						instantiated = true;
						LOGGER.info("Instantiate positive ! ");
					}
				}
				catch(Exception t)
				{
					LOGGER.error("Instantiate negative ! : " + t.getMessage(),t);
					// Same slice-count recovery as in importElementsOnly: the last word of the
					// error text gives the count, and the pair is retried.
					if(t.toString().contains("Error in extracting next object from codestream"))
					{
						LOGGER.info("maybe only a EOF problems... try ");
						// maybe only a EOF problem: in this case, get nb images from reported error
						j = t.toString().lastIndexOf(" ");
						int nbSlices = 0;
						try
						{
							String value = t.toString().substring(j+1); // +1 to skip the blank
							for(j = 0 ; j < value.length() && Character.isDigit(value.charAt(j)) ; j++);
							nbSlices = Integer.valueOf(value.substring(0, j));
							LOGGER.info("retry with slice number " + nbSlices);
						}
						catch(Exception e)
						{
							LOGGER.error(e.getMessage(),e);
						}
						if(nbSlices > 0)
						{
							ds.setNbSlices(nbSlices);
							i--;
						}
					}
					else if(t.toString().contains("Bad magic number"))
					{
						// get nb images from reported error
						j = t.toString().lastIndexOf(" ");
						int nbSlices = 0;
						try
						{
							String value = t.toString().substring(j+1); // +1 to skip the blank
							for(j = 0 ; j < value.length() && Character.isDigit(value.charAt(j)) ; j++);
							nbSlices = Integer.valueOf(value.substring(0, j));
						}
						catch(Exception e)
						{
							LOGGER.error(e.getMessage(),e);
						}
						if(nbSlices > 0)
						{
							ds.setNbSlices(nbSlices);
							((DicomStudyCompressor)(ds.getCompressor())).MRnbOctaves = null;
							i--;
						}
					}
					else
					{
						LOGGER.info("DBadminExecute.convertTMEtoDBentries: element [" + elId + "]: KO compression (" + this.compressionType[i] + ", " + this.compressionVersion[i] + ")");
					}
				}

				// save element
				if(instantiated)
				{
					LOGGER.info("YES: DBadminExecute.convertTMEtoDBentries: element [" + elId + "]: compression type = " + this.compressionType[i] + ", version = " + this.compressionVersion[i]);
                    dicomHeader dh = null;
					
					// Extraction of DICOM information
					LOGGER.info("Extracting DICOM heaader");
					if(di != null)
					{
				        dh = di.getDicomHeader();
				    }
					// Without a DICOM header nothing can be stored. instantiated is reset so the
					// next pair is tried, and if no pair succeeds the file is reported as not
					// converted.
					if(dh == null)
					{
						// no header found ==> stop process
						System_Out_Display.addSaveError("No DICOM header ==> impossible to go further with this document");
                        instantiated = false;
						continue;
					}

					LOGGER.info("Extracting data from DICOM heaader");
					dicomFileManager dfm = new dicomFileManager(dh);
					
					// patient creation or update DICOM attributes
					ds.setAcquisitionDate(util_2.getCalendarFromString (ReadDicomAndCompress.getDateTime(dh, -1, -1), 0));
					ds.setCreationDate(ds.getAcquisitionDate());
					ds.setDescription(dfm.getStudyDescription() + " - " + dfm.getSeriesDescription());
					ds.setContainerTms(thisLorratecApplication.getProperties("defaultServer"));
					// Each optional tag is read only when it is present in the header. Absent tags
					// leave the matching field unset.
					if(dh.getTLV(0x80050) != null)
					{
					    ds.setExamIndex(dh.getTLV(0x80050).getString());
					}
					if(dh.getTLV(0x80090) != null)
					{
					    ds.setOrderingPhysician(new Doctor(dh.getTLV(0x80090).getString(),null,null));
					}
					if(dh.getTLV(0x81050) != null)
					{
					    ds.setPerformingPhysician(new Doctor(dh.getTLV(0x81050).getString(),null,null));
					}

					LOGGER.info("Extracting data from DICOM heaader (2)");
					Patient pat = new Patient();
					// The patient is built from the header alone: the name and birth date when
					// their tags exist, and identifiers from extractPersonIdentifiers.
					if(dh.getTLV(0x100010) != null)
					{
					    pat.setName(dh.getTLV(0x100010).getString());
					}
					pat.setPersonIdentifiers(dh.extractPersonIdentifiers());
					if(dh.getTLV(0x100030) != null)
					{
						pat.setBirthDate(util_2.getCalendarFromDicomString(dh.getTLV(0x100030).getString(), 0));
					}
					ds.setPatient(pat);

					LOGGER.info("Extracting data from DICOM heaader (3)");
					if(dh.getTLV(0x180015) != null)
					{
					    ds.setExamType(dh.getTLV(0x180015).getString());
					}

					// An icon file that Storage already knows for this element id is linked with
					// the same "DB:" prefix as the main url.
					String iu = Storage.getInstance().findIconUrl(ds.getId());
					if(iu != null)
					{
						ds.setIconUrl("DB:" + FileUtilities.convertPathToSlash(iu));
					}
					
					LOGGER.info("Extracting data from DICOM heaader (4)");
					ds.setModality(dfm.getModality());
					ds.setManufacturerModelName(dfm.getManufacturorModelName());
					ds.setSeriesDescription(dfm.getSeriesDescription());
					ds.setSeriesInstanceUID(dfm.getSeriesIUID());
					ds.setStudyDescription(dfm.getStudyDescription());
					ds.setStudyInstanceUID(dfm.getStudyIUID());
					ds.setImageType(dfm.getImageType());

					LOGGER.info("Extracting data from DICOM heaader (5)");
					if(dh.getTLV(0x200052) != null)
					{
					    ds.setRefFrameInstanceUID(dh.getTLV(0x200052).getString());
					}
					
					
					ds.setXSize(dfm.getWidth());
					ds.setYSize(dfm.getHeight());
                    
                    ds.setRecipients(recipients);

					// Set other document properties
					ds.setName(ds.getModality() + " " + ((ds.getPatient()!=null)?(ds.getPatient().getName() + " " + ds.getPatient().getPrimaryIdentifierValue()):""));
					if(ds.getName() == null)
					{
						ds.setName("TME to DB");
					}
					doc.setName(ds.getName());
					doc.setDescription(ds.getStudyDescription() + " - " + ds.getSeriesDescription());
					doc.setLastModifDate(ds.getAcquisitionDate());
					LOGGER.info("Storing new header into the DB");
					// The entry is stored with the creator parsed from the file name. okDone then
					// ends the attempts for this file.
					mLorratecSQL.storeDoc(doc, doc.getCreator(), false, false, null);
                    okDone = true;
                    mDBadmin.report("Document [" + fileName + "] correctly converted", 2);
                    LOGGER.info("Document [" + fileName + "] correctly converted");
                    // saving report of dicomization
                    if(okDone)
                    {
                        IMPORTED_LOGGER.info(fileName);
                    }
                    else
                    {
                        NOT_IMPORTED_LOGGER.info(fileName);
                    }
                }
            }
    		LOGGER.info("Out of the loop " + i + " " + instantiated);
			// instantiated is false here when no pair decoded a first image, or when the last
			// decoded image had no DICOM header.
			if(!instantiated)
			{
                // saving report of dicomization
                System_Out_Display.addSaveError("DBadminExecute.convertTMEtoDBentries: IMPOSSIBLE TO DICOMIZE element [" + elId + "]");
                mDBadmin.report("IMPOSSIBLE TO DICOMIZE [" + fileName + "]" , 0);
                NOT_IMPORTED_LOGGER.info(fileName);
            }
        }
        catch(Throwable t)
        {
            LOGGER.error(t.getMessage(),t);
        }
    }

    //*************************************************************************
    //                        SOUS_PROGRAMME : restoreDB(Vector)
    //*************************************************************************
	private void restoreDB(Vector<String> commandParameters)
    {
		 // Parameters: [0] the path turned into zipFolder, [1] the headers directory. The restore
		 // runs through the DBmaintenance singleton with this instance's mLorratecSQL and
		 // managesTMP. True means success; false sends the user to the error log. state is not
		 // changed by this command.
		 File  zipFolder = new File(commandParameters.elementAt(0));
	     String headersDir = commandParameters.elementAt(1);
        try 
        {
            if(DBmaintenance.getInstance().restoreDB(zipFolder, headersDir, mLorratecSQL, managesTMP))
            {
                mDBadmin.report("DB restore correctly finished", 1);
            }
            else
            {
                mDBadmin.report("DB restore: there were errors: look in 'help/Show Error log' for details", 0);
            }
        } 
        catch (LorratecDBException | NoDBconnectionException e) 
        {
            LOGGER.error(e.getMessage(),e);
            mDBadmin.report("DB restore failed: reported error message is [" + e.toString() + "]", 0);
        }
    }  
    
    /**
     * A backup is taken first, with no header path and with managesTMP. Any error text from it
     * aborts before a single patient row is touched. Only then are duplicate patient rows removed,
     * and their count is reported.
     */
    private void removePatientsDoubleEntries()
    {
        try
        {
            // start with backup
            String backupError = DBmaintenance.getInstance().backupDB(null, managesTMP);
            if(backupError != null)
            {
                mDBadmin.report("Patients double entries removal error: backup failed [" + backupError + "]", 0);
                return;
            }
            int nbRemoved = DBmaintenance.removePatientsDoubleEntries(mLorratecSQL);
            mDBadmin.report("Patients double entries removal finished: "
                            + nbRemoved
                            + " lines removed from the patient table", 
                            1);
        } 
        catch (NoDBconnectionException e)
        {
            LOGGER.error("Impossible to correctly remove patients double entries : " + e.getMessage(), e);
            mDBadmin.report("Patients double entries removal error: reported error message is [" + e.toString() + "]", 0);
        }
        
    }

    /**
     * Update the url, urlBackup or iconUrl of elements already in the database from a file listing one path per line.
     * @param commandParameters url type (1 = url, 2 = urlBackup, 3 = iconUrl), url prefix and path of the list file
     */
    private void updateURL(Vector commandParameters)
    {
        // urlType selects the column, as listed above. Each line of the file is one path; its file
        // name without the last four characters is the element id, and the column receives
        // urlDescriptor followed by the path. Any other urlType leaves no column name in the
        // statement.
        int urlType = (Integer)commandParameters.elementAt(0);
        String urlDescriptor = (String)commandParameters.elementAt(1);
        String filePathName = (String)commandParameters.elementAt(2);

        if (mDBmaintenance == null || mLorratecSQL == null)
        {
            mDBadmin.report("There is no active connection to a database.", 0);
            
            state = DBadminExecute.WAITING;
            return;
        }
        String sqlBasis = "UPDATE MMel SET ";
        if(urlType==1)
        {
            sqlBasis += "url";
        }
        else
        if(urlType==2)
        {
            sqlBasis += "urlBackup";
        }
        else
        if(urlType==3)
        {
            sqlBasis += "iconUrl";
        }
        sqlBasis += "=";
        String sql = null;
        String sqlCheck = null;

        BufferedReader reader = null;
        int nbLinesTreated = 0;
        try
        {
            String line = null;
            String url = null;
            String elId = null;
            int start = 0;
            
            reader = new BufferedReader(new FileReader(filePathName));
            ResultSet rs = null;
            boolean elementExist = false;
            // Lines are read while the reader reports ready. Each line is trimmed and converted to
            // slash form before the checks.
            while(reader.ready())
            {
                line = reader.readLine().trim();
                url = FileUtilities.convertPathToSlash(line);
                
                // verification: .tme ending for image/series
                if(url.endsWith(".tme") && urlType==3)
                {
                    // A .tme path given for iconUrl, or a .tmi path given for url or urlBackup,
                    // stops the whole run at that line. Updates already made for earlier lines
                    // stay in the database.
                    mDBadmin.report("Error: impossible to set a file ending with .tme to an iconUrl [" + url + "]", 0);
                    state = DBadminExecute.WAITING;
                    System_Out_Display.addSaveError("DBAdminExecute.updateURL: exit on error: impossible to set a file ending with .tme to an iconUrl [" + url + "]");
                    return;
                }
                
                // verification: .tmi ending for icon
                if(url.endsWith(".tmi") && urlType!=3)
                {
                    mDBadmin.report("Error: impossible to set a file ending with .tmi to an url or urlBackup [" + url + "]", 0);
                    state = DBadminExecute.WAITING;
                    System_Out_Display.addSaveError("DBAdminExecute.updateURL: exit on error: impossible to set a file ending with .tmi to an url or urlBackup [" + url + "]");
                    return;
                }
                
                // Example: the line store/a/E1.tme gives start 8 and elId E1, and with type 1 the
                // statement becomes "UPDATE MMel SET url=<quoted descriptor and path> WHERE
                // elId=<quoted E1>;". A path without any slash gives start 0 and is skipped with a
                // saved error.
                start = url.lastIndexOf("/") + 1;                

                if(start == 0)
                {
                    elId = null;
                    System_Out_Display.addSaveError("DBadminExecute.updateURL" + ":" + url +": impossible to find start of ElId in URL");
                }
                else
                {
                    elId = url.substring(start, url.length() - 4);
                }
                
                if(elId != null)
                {
                    sql = sqlBasis + util_2.Quote(urlDescriptor + url) + " WHERE elId=" + util_2.Quote(elId) + ";";
                    if(LOGGER.isDebugEnabled()){LOGGER.info("DBadminExecute.updateURL"+ ":" +url+": SQL = [" + sql + "]");}
                    try 
                    { 
                        elementExist =  true;
                        // The SELECT confirms that the element exists before the update. A missing
                        // element goes to the not-found log as elId<tab>url and is skipped. A
                        // failing SELECT only skips the line, while a lost connection ends the
                        // run.
                        sqlCheck = "SELECT elId FROM MMel WHERE elId=" + util_2.Quote(elId) + ";";
                        rs = mLorratecSQL.executeQuery(sqlCheck);
                        if(!rs.next())
                        {
                            EL_ID_NOT_FOUND_LOGGER.info(elId + "\t" + url);
                            elementExist =  false;
                            mDBadmin.report("URL [" + url + "] doesn't match an element of the database.", 2);
                        }

                    }
                    catch (SQLException se)
                    {
                        LOGGER.error(se.getMessage(), se);
                        mDBadmin.report("Error during the execution of the SQL update [" + sqlCheck + "] : " + se.toString(), 0);
                        elementExist = false;
                    }
                    catch (NoDBconnectionException se1)
                    {
                        LOGGER.error("Error during the execution of the SQL update [" + sqlCheck + "] : " + se1.getMessage(),se1);
                        mDBadmin.report("Error during the execution of the SQL update [" + sqlCheck + "] : " + se1.toString(), 0);
                        
                        state = DBadminExecute.WAITING;
                        return;
                    }

                    if(elementExist)
                    {

                        try 
                        { 
                            mLorratecSQL.executeUpdate(sql); 
                        }
                        catch (SQLException se)
                        {
                            LOGGER.error(se.getMessage(),se);
                            mDBadmin.report("Error during the execution of the SQL update [" + sql + "] : " + se.toString(), 0);
                        }
                        catch (NoDBconnectionException se)
                        {
                            LOGGER.error("Error during the execution of the SQL update[" + sql + "]" + se.getMessage(),se);
                            mDBadmin.report("Error during the execution of the SQL update [" + sql + "] : " + se.toString(), 0);
                            
                            state = DBadminExecute.WAITING;
                            System_Out_Display.addSaveError("DBAdminExecute.updateURL: exit on error: Error during the execution of the SQL update [" + sql + "] : " + se.toString());
                            return;
                        }
                        
                                   
                        mDBadmin.report("SQL update OK for element [" + elId + "].", 2);
                    }
                    
                    // Counts every line that produced an element id, whether or not the element
                    // existed or its update succeeded.
                    nbLinesTreated++;
                }
                else
                {
                    // elId is null on this branch, so the entry logs null followed by the url.
                    EL_ID_NOT_FOUND_LOGGER.info(elId + "\t" + url);
                }
            }
            LOGGER.info("DbAdminExecute.updateURL: " + nbLinesTreated + " lines treated --------------");
            
        }
        catch(Throwable t)
        {
            LOGGER.error(t.getMessage(), t);
            mDBadmin.report("Error during the URL update: [" + t.toString() + "]", 0);
        }
        finally
        {
            // The reader is closed on every exit, including the early returns for a bad extension
            // or a lost connection.
            try
            {
                if(reader != null)
                {
                    reader.close();
                }
                
            }
            catch(IOException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            reader = null;
        }
    }
    /**
     * Update the patient lines of the database from a tab separated file (elId, name, ID, birthdate).
     * @param commandParameters path of the file
     */
    private void synchronisePatientsTable(Vector commandParameters)
    {
        // Each line holds four tab-separated fields: element id, patient name, hospital ID and
        // birth date. The patient row linked to that element in MMel is overwritten with them, and
        // its status is set to the code returned for "Synchronized". Lines whose element is not
        // found are skipped without a message.
        String filePathName = (String)commandParameters.elementAt(0);
        LOGGER.info("DBadminExecute.synchronisePatientsTable: file = [" + filePathName +"]");
        
        if (mDBmaintenance == null || mLorratecSQL == null)
        {
            mDBadmin.report("There is no active connection to a database.", 0);
            
            state = DBadminExecute.WAITING;
            return;
        }
        
        String sql = null;
        String sqlCheck = null;
        
        BufferedReader reader = null;
        try
        {
            String line = null;
            String elId = null;
            String patientName = null;
            String patientID = null;
            String patientBirthDate = null;
            
            StringMultiTokenizer st = null;
            
            reader = new BufferedReader(new FileReader(filePathName));
            ResultSet rs = null;
            int patientI = -1;
            int index = 0;
            while(reader.ready())
            {
                line = reader.readLine().trim();
                
            
                // Fields are taken by position. The birth date text is quoted as given, with no
                // date conversion.
                st = new StringMultiTokenizer(line, "\t",false);
                elId = st.nextToken();
                patientName = st.nextToken();
                patientID = st.nextToken();
                patientBirthDate = st.nextToken();
                // index numbers every line read, so each progress message can be matched with its
                // line in the file.
                index++;
                
                sqlCheck = "SELECT patientI FROM MMel WHERE MMel.elID=" + util_2.Quote(elId) + ";";
                try 
                { 
                    rs = mLorratecSQL.executeQuery(sqlCheck);
                    if(rs.next())
                    {
                        patientI = rs.getInt("patientI");
                    }
                    else 
                    {
                        patientI = -1;
                    }

                }
                catch (SQLException se)
                {
                    LOGGER.error(se.getMessage() ,se);
                    mDBadmin.report("Error during the execution of the SQL update [" + sqlCheck + "] : " + se.toString(), 0);
                    patientI = -1;
                }
                catch (NoDBconnectionException se1)
                {
                    LOGGER.error(se1.getMessage(), se1);
                    mDBadmin.report("Error during the execution of the SQL update [" + sqlCheck + "] : " + se1.toString(), 0);
                    
                    state = DBadminExecute.WAITING;
                    return;
                }

                // -1 marks an element that is absent, or one whose SELECT failed.
                if(patientI != -1)
                {
    
                    try 
                    { 
                        sql = "UPDATE patient SET name=" + util_2.Quote(patientName) +
                                                ", hospitalID=" + util_2.Quote(patientID) +
                                                ",birthdate=" + util_2.Quote(patientBirthDate) +
                                                ", status=" + Correspondancies.getIFromPatientStatus("Synchronized") +
                                                " WHERE patientI=" + patientI + ";";
                        mLorratecSQL.executeUpdate(sql); 
                        mDBadmin.report("SQL update OK for element [" + elId + "] # " + index + ".", 2);
                    }
                    catch (SQLException se)
                    {
                        LOGGER.error(se.getMessage(), se);
                        mDBadmin.report("Error during the execution of the SQL update [" + sql + "] : " + se.toString(), 0);
                    }
                    catch (NoDBconnectionException se)
                    {
                        LOGGER.error(se.getMessage(),se);
                        mDBadmin.report("Error during the execution of the SQL update [" + sql + "] : " + se.toString(), 0);
                        
                        state = DBadminExecute.WAITING;
                        return;
                    }
                }
            }
            mDBadmin.report("Synchronisation finished.", 1);
        }
        catch(Throwable t)
        {
            // Any other failure, such as an unreadable file, ends the loop here. It is only
            // logged, and the final report is skipped.
            LOGGER.error(t.getMessage(),t);
        }
        finally
        {
            try
            {
                if(reader != null)
                {
                    reader.close();
                }
                
            }
            catch(IOException e)
            {
                LOGGER.error(e.getMessage(),e);
            }
            reader = null;
        }
    }

    /**
     * Update the manufacturer, study and series information of elements already in the database
     * from the DICOM header of their files.
     * @param commandParameters path of the file listing the element urls
     */
    private void updateSeriesIUID(Vector commandParameters)
    {
        // Each line is an element path. The element id is derived from it as in updateURL, and its
        // document is loaded with the admin identification. When the first element is a DICOM
        // study, the header of its first image supplies manufacturer model, study and series UIDs
        // and descriptions, and image type, which are written to that element's MMel row.
        String filePathName = (String)commandParameters.elementAt(0);
        LOGGER.info("DBadminExecute.updateSeriesIUID: file = [" + filePathName +"]");
        
        if (mDBmaintenance == null || mLorratecSQL == null)
        {
            mDBadmin.report("There is no active connection to a database.", 0);
            
            state = DBadminExecute.WAITING;
            return;
        }
        
        String sql = null;
        String sqlCheck = null;
        
        boolean error = false;
        
        String manufacturer = null;
        String studyIUID = null;
        String studyDescription = null;
        String seriesIUID = null;
        String seriesDescription = null;
        String imageType = null;
        
        BufferedReader reader = null;
        int numero = 0;
        try
        {
            String line = null;
            String url = null;
            String elId = null;
            Vector info = null;
            int start = 0;
            
            reader = new BufferedReader(new FileReader(filePathName));
            boolean elementExist = false;
            while(reader.ready())
            {
                line = reader.readLine().trim();
                url = FileUtilities.convertPathToSlash(line);
            
                // Same id rule as updateURL: the text after the last slash, minus its last four
                // characters. A line without a slash counts as an error.
                start = url.lastIndexOf("/") + 1;

                if(start == 0)
                {
                    elId = null;
                    System_Out_Display.addSaveError("DBadminExecute.updateSeriesIUID" + ":" + url +": impossible to find start of ElId in URL");
                    error = true;
                }
                else
                {
                    elId = url.substring(start, url.length() - 4);
                }
            
                if(elId != null)
                {
                    numero++;
                    
                    DocMM theDoc = null;

                    try
                    {
                        // The document id is derived from the element id by DocMM. Any failure
                        // while loading, including a lost connection, ends the run without the
                        // final report.
                        theDoc = mLorratecSQL.getDocHeaders(DocMM.getDocIdFromElId(elId), 
                        								   UserIdentification.getAdminUserIdentification(),
														   true, 
														   true);
                        if(theDoc != null)
                        {
                            elementExist = true;
                        }
                    }
                    catch(Throwable t)
                    {
                        LOGGER.error(t.getMessage(), t);
                        mDBadmin.report("Error during the execution of the SQL update [" + sqlCheck + "] : " + t.toString(), 0);
                        
                        state = DBadminExecute.WAITING;
                        return;
                    }

                    if(elementExist)
                    {
                        
                        basicElHeader bel = theDoc.getFirstElement();
                        if(bel instanceof dicomStudy)
                        {
                            info = extractDICOMinformationFromElement((dicomStudy)bel);
                        }
                        else
                        {
                            info = null;
                        }
                        // A null info means the first image could not be read, or the element is
                        // not a DICOM study. The element is then left unchanged, with no message
                        // and no error flag.
                        if(info != null)
                        {
                            manufacturer = (String)info.elementAt(0);
                            studyIUID = (String)info.elementAt(1);
                            studyDescription = (String)info.elementAt(2);
                            seriesIUID = (String)info.elementAt(3);
                            seriesDescription = (String)info.elementAt(4);
                            imageType = (String)info.elementAt(5);

                            try 
                            { 
                                sql = "UPDATE MMel SET manufacturerModel=" + util_2.Quote(manufacturer) +
                                         ", studyIUID=" + util_2.Quote(studyIUID) +
                                         ", studyDescription=" + util_2.Quote(studyDescription) +
                                         ", seriesIUID=" + util_2.Quote(seriesIUID);
                                // The series description is stored as an index into the
                                // MM_seriesDescription table. A negative index from the helper
                                // leaves seriesDescrI out of the statement, while the other
                                // columns are still updated.
                                int descrI= LorratecSqlHelper.getFieldIForMMelSubTable(mLorratecSQL, "MM_seriesDescription", "seriesDescI", "seriesDescription",seriesDescription);
                                if(descrI >= 0)
                                {
                                    sql +=  ", seriesDescrI=" + descrI;
                                }
                                sql +=  ", imageType=" + util_2.Quote(imageType) +
                                          " WHERE elId=" + util_2.Quote(elId) + ";";
                                mLorratecSQL.executeUpdate(sql); 
                            }
                            catch (SQLException se)
                            {
                                LOGGER.error(se.getMessage(), se);
                                mDBadmin.report("Error during the execution of the SQL update [" + sql + "] : " + se.toString(), 0);
                          
                            }
                            catch (NoDBconnectionException se)
                            {
                                LOGGER.error(se.getMessage(),se);
                                mDBadmin.report("Error during the execution of the SQL update [" + sql + "] : " + se.toString(), 0);
                              
                                state = DBadminExecute.WAITING;
                                return;
                            }                    
                            mDBadmin.report("SQL update OK for element [" + elId + "]. # " + numero, 1);
                        }
                    }
                    else
                    {
                        error = true;
                    }
                }
                else
                {
                    EL_ID_NOT_FOUND_LOGGER.info(elId + "\t" + url);
                }
            }
        }
        catch(Throwable t)
        {
            LOGGER.error(t.getMessage(), t);
            error = true;
        }
        finally
        {
            try
            {
                if(reader != null)
                {
                    reader.close();
                }
            }
            catch(IOException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            reader = null;
        }
        
        // error is set by a line without a slash, by a document not found, or by a failure outside
        // the per-line handlers. A failing UPDATE is reported for its line but does not set it.
        if(error)
        {
            mDBadmin.report("MMel table update with seriesIUID etc. finished with errors. See logs.", 0);                
        }        
        else
        {
            mDBadmin.report("MMel table update with seriesIUID etc. finished without error", 1);                            
        }        
    }

    /**
     * Returns six strings in fixed order: manufacturer model, study UID, study description, series
     * UID, series description and image type, all read from the DICOM header of the study's first
     * image. A null study gives an empty vector, and any failure while decoding gives null. finish
     * is called only after a successful read.
     */
    private Vector extractDICOMinformationFromElement(dicomStudy ds)
    {
        Vector result = new Vector();
        if(ds == null)
        {
            return(result);
        }
        String manufacturer = null;
        String studyIUID = null;
        String studyDescription = null;
        String seriesIUID = null;
        String seriesDescription = null;
        String imageType = null;
        
        dicomImage di = null;
        dicomFileManager dfm = null;
        
        // Read the DICOM header of the first image
        try
        {
            (ds.getCompressor()).instantiate(null, true);
            di = ds.data.get(0);
            dfm = new dicomFileManager(di.getDicomHeader());
            
            manufacturer = dfm.getManufacturorModelName();
            studyIUID = dfm.getStudyIUID();
            studyDescription = dfm.getStudyDescription();
            seriesIUID = dfm.getSeriesIUID();
            seriesDescription = dfm.getSeriesDescription();
            imageType = dfm.getImageType();
            
            ds.finish();        
        }
        catch(Throwable t)
        {
            LOGGER.error("url = [" + ds.getUrl() +"]"+ t.getMessage(),t);
            return(null);
        }
        
        result.addElement(manufacturer);
        result.addElement(studyIUID);
        result.addElement(studyDescription);
        result.addElement(seriesIUID);
        result.addElement(seriesDescription);
        result.addElement(imageType);
        return(result);
    }
}
