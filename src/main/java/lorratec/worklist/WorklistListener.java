/*
 * Scans a worklist directory and dispatches each file. HL7 ADT update or merge messages become XML
 * and are removed, HL7 ORU reports go to the report-to-DICOM-SR input directory, and all other
 * files go to the subclass's handleFile. The constructor reads paths and retention settings,
 * prepares the two DeletePolicy directories with cleanup actions and attaches a shared progress
 * model. Each updateTheWorklistDB pass may first pull files from an original folder, then checks
 * the directory through checkPath, which alerts at most once an hour.
 */
package lorratec.worklist;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.Parser;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.util.Calendar;

import org.slf4j.Logger;

import lorratec.entity.BasicEntity;
import lorratec.entity.tms.dailyactions.CleanPathDailyAction;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.entity.tms.dailyactions.Hl7ReportsToDicomSrDailyAction;
import lorratec.entity.tmwkl.tmwkl;
import lorratec.generic.thisLorratecApplication;
import lorratec.hl7.hapi.LorratecPipeParserFactory;
import lorratec.util.ArrayUtilities;
import lorratec.util.DateUtilities;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FileUtilities;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressModelManager;
import lorratec.util.System_Out_Display;
import lorratec.util.charset.Charsets;

import telvetro.patientModifications.ihe.Hl7PatientModificationMessageHandler;
import telvetro.worklist.Hl7WorklistServer;
import telvetro.worklist.ihe.Hl7Server;

public abstract class WorklistListener
{

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final Logger WORKLIST_LOGGER = LoggerFactory.getInstance().getLogger( LoggerCategory.TM_WORKLIST );
    /**
     * Null when no alert is outstanding; otherwise the time before which checkPath raises no new
     * alert.
     */
    protected Calendar worklistDirectoryNextEmergencyTime = null;

    /**
     * Directory scanned by updateTheWorklistDB and target of moveExisting, read from txtPath. When
     * null, no scan runs and deleteOnDisk does nothing.
     */
    protected String path = null;
    private boolean moveBeforeHandle = false;
    /**
     * Lets the first updateTheWorklistDB call scan the directory even when moveExisting moved
     * nothing.
     */
    private boolean firstTime = true;
    /**
     * Seven days in milliseconds: 7 * 24 * 3600 * 1000 = 604,800,000, which still fits in int
     * arithmetic.
     */
    private static long DEFAULT_KEEP_DURATION = 7 * 24 * 3600 * 1000;

    private ProgressModel progressModel = new DefaultProgressModel();

    /**
     * True when hl7PatientUpdatePath is set and non-empty; it enables the ADT check in
     * checkForPatientUpdateMerge.
     */
    private boolean processUpdateMerge = false;

    public WorklistListener()
    {
        path = thisLorratecApplication.getProperties( "txtPath" );
        moveBeforeHandle = thisLorratecApplication.getBooleanProperty( "moveBeforeHandle", false );

        // deal with hl7 patient updates/merge
        String updatePath = thisLorratecApplication.getProperties( "hl7PatientUpdatePath" );
        processUpdateMerge = ( updatePath != null && !updatePath.isEmpty() );

        // create old/wrong messages policies storage directories
        if ( thisLorratecApplication.getReferenceEntity() instanceof DailyActionContainer )
        {
            // keepOldMessage yes gives the 7-day default, and any value other than no is parsed as
            // a duration. Only a positive result overrides the policies. For no, an unparsable
            // value or a non-positive one, the current durations stay, and these start at 7 days.
            String keepDuring = thisLorratecApplication.getProperties( "keepOldMessage" );
            if ( !keepDuring.isEmpty() )
            {
                long keepOldMessageInMillis = -1;

                if ( "yes".equals( keepDuring.trim() ) )
                {
                    keepOldMessageInMillis = DEFAULT_KEEP_DURATION;
                }
                else if ( !"no".equals( keepDuring.trim() ) )
                {
                    try
                    {
                        keepOldMessageInMillis = DateUtilities.parseDurationProperty( keepDuring );
                    }
                    catch ( NumberFormatException e )
                    {
                        System_Out_Display.addSaveError( e, "WkListener.startWkListener: backup duration is not valid: " + keepDuring );
                    }
                }
                if ( keepOldMessageInMillis > 0 )
                {
                    // The durations live on the enum constants, so this setting is shared by every
                    // listener in the process.
                    DeletePolicy.DELETE_OLD.setDuration( keepOldMessageInMillis );
                    DeletePolicy.DELETE_WRONG.setDuration( keepOldMessageInMillis );
                }
            }

            // create directories if they do not exist
            // then create cleaning task for those directories
            for ( DeletePolicy policy : DeletePolicy.values() )
            {
                if ( policy.isEnabled() )
                {
                    policy.getDirectory().mkdirs();
                    CleanPathDailyAction.createCleanupAction( policy.getDirectory(), policy.duration, null );
                }
            }
        }

        ProgressModelManager progressModelManager = thisLorratecApplication.getProgressModelManager();
        if ( progressModelManager != null )
        {
            String progressModelId = "WkFileListScanner";
            // Reuses a model already registered under this id, so several listeners report through
            // the same one; otherwise it registers a new one.
            if ( progressModelManager.getProgressModelMap().get( progressModelId ) != null )
            {
                progressModel = ( (ProgressModelManager.ProgressModelObject) progressModelManager.getProgressModelMap().get( progressModelId ) ).getProgressModel();
            }
            else
            {
                progressModel = new DefaultProgressModel();
                progressModelManager.addProgressModel( progressModelId, progressModel, "Worklist files scanner", true );
            }
        }

    }

    public static void loadProperties()
    {
        try
        {
            thisLorratecApplication.includeThisEntityFile( "worklist.lorratec.cfg", thisLorratecApplication.getProperties( "localCfgPath" ) );
        }
        catch ( Exception e )
        {
            System_Out_Display.addSaveError( e, "WkFileListScanner.loadProperties : exception in loading file " + "worklist.lorratec.cfg: " + e.toString() );
        }
    }

    /**
     * True when the reference entity is a tmwkl or the worklistLink property is true.
     */
    public static boolean isWorklistEnabled()
    {
        BasicEntity thisEntity = thisLorratecApplication.getReferenceEntity();
        return ( thisEntity instanceof tmwkl || thisLorratecApplication.getBooleanProperty( "worklistLink", false ) );
    }

    /**
     * Loads worklist.lorratec.cfg first so the checks below see its properties. If this
     * application stores worklists itself, WkManager is started; otherwise the WorklistDbClient
     * singleton is created. The HL7 worklist server starts only when hl7Server is true.
     */
    public static void startWkListener()
    {
        loadProperties();
        if ( isWorklistEnabled() )
        {
            WORKLIST_LOGGER.info( "Starting the worklist listener..." );
            if ( WorklistStorer.isThisApplicationStorer() )
            {
                WORKLIST_LOGGER.info( "Worklist files will be stored locally" );
                WkManager.startWkManager();
            }
            else
            {
                WORKLIST_LOGGER.info( "Worklist files will be stored on server" );
                WorklistDbClient.getInstance();
            }

            if ( thisLorratecApplication.getBooleanProperty( "hl7Server", false ) )
            {
                Hl7WorklistServer.getInstance();
            }
        }
    }

    /**
     * Returns false while f is missing and true when it exists. An alert goes to the watchdog when
     * that is enabled, otherwise to the emergency display, and repeats at most once an hour. The
     * first successful check after an alert clears it and sends a recovery message.
     */
    protected boolean checkPath( File f )
    {
        if ( !f.exists() )
        {
            if ( worklistDirectoryNextEmergencyTime == null || Calendar.getInstance().after( worklistDirectoryNextEmergencyTime ) )
            {
                worklistDirectoryNextEmergencyTime = Calendar.getInstance();
                // Adds one hour to the hour field; the lenient default Calendar rolls over, so
                // 23:40 becomes 00:40 the next day.
                worklistDirectoryNextEmergencyTime.set( Calendar.HOUR_OF_DAY, worklistDirectoryNextEmergencyTime.get( Calendar.HOUR_OF_DAY ) + 1 );

                String error = "WkListener.moveExisting : original do not exist [" + f
                        + "]. Check network connection, stop TMAA, stop DOS prompt and restart via lorratec/lorratec/startup";
                if ( WatchdogManager.getInstance().isEnabled() )
                {
                    LOGGER.error( error );
                    WatchdogManagerHelper.notifyTaskFailed( WatchdogManager.getInstance(), "worklist", "directory-error", error );
                }
                else
                {
                    System_Out_Display.addEmergency( "WkDirectoryError", error );
                }
            }
            return false;
        }
        else if ( worklistDirectoryNextEmergencyTime != null )
        {
            worklistDirectoryNextEmergencyTime = null;

            String msg = "WkListener.moveExisting : original [" + f + "] is visible again";
            if ( WatchdogManager.getInstance().isEnabled() )
            {
                WatchdogManagerHelper.notifyTaskCompleted( WatchdogManager.getInstance(), "worklist", "directory-error", msg );
            }
            else
            {
                System_Out_Display.removeEmergency( "WkDirectoryError", msg );
            }
        }
        return true;
    }

    /**
     * Returns -1 if the original folder is missing, 0 if it is empty or cannot be listed, and
     * otherwise the number of files moved into path.
     */
    public int moveExisting()
    {
        String originalPath = thisLorratecApplication.getProperties( "originalWkFolder" );
        File original = new File( originalPath );
        if ( !checkPath( original ) )
        {
            return -1;
        }
        // listFiles returns null on an I/O error even though exists passed, and that is treated
        // as nothing to move.
        File[] newOne = original.listFiles();
        if ( newOne == null || newOne.length == 0 )
        {
            return 0;
        }
        int counter = 0;
        progressModel.setMinimum( 0 );
        // The maximum is length - 1 because the value runs from 0 to the index of the last file.
        progressModel.setMaximum( newOne.length - 1 );
        progressModel.setMessage( "Moving worklist" );

        try
        {
            for ( int i = 0; i < newOne.length; ++i )
            {
                int progress = i;
                progressModel.setValue( progress );

                File thisOne = newOne[i];
                try
                {
                    // Passes the name of the moved file to fileMoved, the name under which the
                    // worklist read from the target path is stored.
                    String oldName = thisOne.getName();
                    // fileMoved runs before the move, so it is called even when the move then
                    // fails. A failure is logged and the loop goes on without counting that file.
                    fileMoved( oldName );
                    FileUtilities.moveFile( new File( original, thisOne.getName() ), new File( path, thisOne.getName() ) );
                    if ( LOGGER.isDebugEnabled() )
                    {
                        WORKLIST_LOGGER.debug( "WkListener.moving [" + thisOne.getName() + "]" );
                    }
                    ++counter;
                }
                catch ( Throwable e )
                {
                    System_Out_Display.addSaveError( e, "WkListener.moveExisting : impossible to move " + newOne[i] );
                }
            }
            progressModel.setMessage( "Done" );
        }
        finally
        {
            progressModel.setValue( 0 );
            progressModel.setMessage( "" );
        }
        return counter;
    }

    public void updateTheWorklistDB()
    {
        if ( moveBeforeHandle )
        {
            // With moveBeforeHandle set, a pass is skipped when moveExisting moved nothing or
            // failed, except on the first call. For example, 0 moved on the first call still
            // scans, while 0 moved on a later call returns at once. moveExisting runs on every
            // such call.
            if ( ( moveExisting() <= 0 ) & !firstTime )
            {
                return;
            }
        }
        firstTime = false;
        if ( path == null ) // no path to read
        {
            return;
        }

        File pat = new File( path );
        if ( !checkPath( pat ) ) // if worklist directory is down wait until it gets back
        {
            return;
        }
        // Files are listed with last modification date as the sort criterion and handled in that
        // order.
        File[] dir = FileUtilities.listOfSortedFiles( pat, null, FileUtilities.FileSortCriterion.SORT_LAST_MODIF_DATE );

        if ( ( dir == null ) || ( dir.length == 0 ) )
        {
            return;
        }
        if ( LOGGER.isDebugEnabled() )
        {
            WORKLIST_LOGGER.debug( "updateTheWorklistDB found following files to handle: " + ArrayUtilities.toString( dir, "," ) );
        }
        progressModel.setMinimum( 0 );
        progressModel.setMaximum( dir.length - 1 );
        progressModel.setMessage( "Reading worklist" );
        try
        {
            for ( int i = 0; i < dir.length; ++i )
            {
                int progress = i;
                progressModel.setValue( progress );

                // Checked before each file; after a stop request the remaining files are left for
                // a later pass, and the finally block resets the model.
                if ( thisLorratecApplication.getReferenceEntity().isStopRequested() )
                {
                    progressModel.setMessage( "Aborted" );
                    return;
                }
                File file = dir[i];

                if ( LOGGER.isDebugEnabled() )
                {
                    WORKLIST_LOGGER.debug( "Handling file [" + file + "]" );
                }
                // A listed file may be gone by the time it is reached, for example moved or
                // deleted while the pass runs, and is then skipped.
                if ( file.exists() && file.isFile() )
                {
                    // The ADT check runs first, and the ORU check only if the ADT check did not
                    // claim the file; handleFile gets only files neither claimed. An exception
                    // ends the whole pass and is logged below.
                    if ( !checkForPatientUpdateMerge( file ) && !checkForHL7Report( file ) )
                    {
                        handleFile( file );
                    }
                }
            }
            progressModel.setMessage( "Done" );
        }
        catch ( Throwable fe )
        {
            System_Out_Display.addSaveError( "WkListReader.updateTheWorklistDB: Error while reading worklist " + fe.toString() );
        }
        finally
        {
            progressModel.setValue( 0 );
            progressModel.setMessage( "" );
        }
    }

    /**
     * Claims the file only if it starts with MSH, ORU^ appears before the end of its first line,
     * and an hl7_report_to_dicom_sr daily action exists; the file is then moved into that action's
     * HL7 input directory. Any failure, including the cast of the action, is logged and the file
     * is left unclaimed.
     */
    private boolean checkForHL7Report( File file )
    {
        try
        {
            String text = FileUtilities.getText( file, Charsets.getCharset( Hl7Server.getHL7Encoding() ) );
            if ( text.startsWith( "MSH" ) )
            {
                int eoFirstLine = endOfFirstLine( text );
                int oru = text.indexOf( "ORU^" );

                // ORU message detected!
                if ( eoFirstLine >= 0 && oru >= 0 && oru < eoFirstLine )
                {
                    if ( LOGGER.isDebugEnabled() )
                    {
                        WORKLIST_LOGGER.debug( "Treating file [" + file + "] as an ORU file" );
                    }
                    BasicEntity basicEntity = thisLorratecApplication.getReferenceEntity();
                    if ( basicEntity != null && basicEntity instanceof DailyActionContainer )
                    {
                        DailyActionManager dailyActionsManager = ( (DailyActionContainer) basicEntity )
                                .getDailyActionsManager();
                        Hl7ReportsToDicomSrDailyAction action = (Hl7ReportsToDicomSrDailyAction) dailyActionsManager
                                .getDailyActionByType( "hl7_report_to_dicom_sr" );
                        if ( action != null )
                        {
                            String destinationDir = action.getHl7InputDirectory();
                            FileUtilities.moveFile( file, new File( destinationDir, file.getName() ), true );
                            if ( LOGGER.isDebugEnabled() )
                            {
                                WORKLIST_LOGGER.debug( "file [" + file + "] moved to hl7ReportToDicomSR input dir [" + destinationDir + "]" );
                            }
                            return true;
                        }
                    }
                }
            }
        }
        catch ( Throwable e )
        {
            System_Out_Display.addSaveMsg( e, "WorklistListener.checkForPatientUpdateMerge: e" );
        }

        if ( LOGGER.isDebugEnabled() )
        {
            WORKLIST_LOGGER.debug( "file [" + file + "] is not an ORU file" );
        }
        return false;
    }

    /**
     * Returns false at once unless processUpdateMerge is set. An MSH file with ADT^ in its first
     * line is parsed without validation. The file is removed through deleteOnDisk with DELETE_OLD
     * only when the handler sees an update or merge message and writes its XML. A parse failure
     * leaves the file for the later checks.
     */
    private boolean checkForPatientUpdateMerge( File file )
    {
        if ( !processUpdateMerge )
        {
            return false;
        }
        try
        {
            String text = FileUtilities.getText( file, Charsets.getCharset( Hl7Server.getHL7Encoding() ) );
            if ( text.startsWith( "MSH" ) )
            {
                int eoFirstLine = endOfFirstLine( text );
                int adt = text.indexOf( "ADT^" );

                if ( eoFirstLine >= 0 && adt >= 0 && adt < eoFirstLine )
                { // might be an ADT message
                    try
                    {
                        Parser p = LorratecPipeParserFactory.getNoValidationPipeParser();
                        Message hapiMsg = p.parse( text );
                        if ( hapiMsg != null )
                        {
                            Hl7PatientModificationMessageHandler handler = new Hl7PatientModificationMessageHandler();
                            if ( handler.isUpdateMergeMessage( hapiMsg ) && handler.writeUpdateXML( hapiMsg ) )
                            {
                                if ( LOGGER.isDebugEnabled() )
                                {
                                    WORKLIST_LOGGER.debug( "File [" + file + "] is a valid ADT. XML written, deleting HL7 file" );
                                }
                                deleteOnDisk( file.getName(), DeletePolicy.DELETE_OLD );
                                return true;
                            }
                        }
                    }
                    catch ( HL7Exception e )
                    { // it is not a valid ADT message, so return false
                    }
                }
            }
        }
        catch ( Throwable e )
        {
            System_Out_Display.addSaveMsg( e, "WorklistListener.checkForPatientUpdateMerge: e" );
        }

        if ( LOGGER.isDebugEnabled() )
        {
            WORKLIST_LOGGER.debug( "File [" + file + "] is not an ADT" );
        }
        return false;
    }

    /**
     * Index of the first CR or LF, whichever comes first, or -1 if there is neither. With CR at 10
     * and LF at 11 it returns 10; with only an LF at 5 it returns 5.
     */
    private static int endOfFirstLine( String text )
    {
        int cr = text.indexOf( '\r' );
        int lf = text.indexOf( '\n' );
        return ( cr < 0 || ( lf >= 0 && lf < cr ) ) ? lf : cr;
    }

    /**
     * Called for each existing file that neither the ADT check nor the ORU check claimed.
     */
    protected abstract void handleFile( File file );

    /**
     * Removes the named file under path. Returns true when there is nothing to do: path is null or
     * empty, or the file is already absent.
     */
    public boolean deleteOnDisk( String name, DeletePolicy policy )
    {
        if ( path != null )
        {
            if ( path.isEmpty() )
            {
                return true;
            }

            String fileName = new File( path, name ).getAbsolutePath();
            if ( fileName != null )
            {
                if ( fileName.isEmpty() )
                {
                    return true;
                }

                File f = new File( fileName );
                if ( !f.exists() )
                {
                    return true;
                }

                if ( policy.isEnabled() )
                {
                    // The modification time is set to now before the move, so the backup carries
                    // the time of removal rather than that of its first write. The result is that
                    // of moveFile, or false on an exception. When the policy is disabled, the file
                    // is simply deleted.
                    f.setLastModified( Calendar.getInstance().getTimeInMillis() );
                    try
                    {
                        return FileUtilities.moveFile( f, new File( policy.getDirectory(), f.getName() ) );
                    }
                    catch ( Exception e )
                    {
                        System_Out_Display.addSaveError( "WkListener.deleteOnDisk " + e.toString() );
                        return false;
                    }
                }
                return f.delete();
            }
        }
        return true;
    }

    /**
     * Receives the name of each file moveExisting is about to move from the original folder into
     * path.
     */
    protected abstract void fileMoved( String oldName );

    /**
     * Backup destinations for removed worklist files: worklist_old and worklist_wrong under
     * localTempPath, read when the enum is first initialized. A policy is enabled while its
     * duration is positive; both start at the 7-day default and the constructor may change them.
     */
    public enum DeletePolicy
    {
        DELETE_OLD( new File( thisLorratecApplication.getProperties( "localTempPath" ), "worklist_old" ), DEFAULT_KEEP_DURATION ),
        DELETE_WRONG( new File( thisLorratecApplication.getProperties( "localTempPath" ), "worklist_wrong" ), DEFAULT_KEEP_DURATION );

        private File backupDir = null;
        private long duration = -1;

        DeletePolicy( File backupDir, long duration )
        {
            this.backupDir = backupDir;
            this.duration = duration;
        }

        public File getDirectory()
        {
            return backupDir;
        }

        public void setDuration( long duration )
        {
            this.duration = duration;
        }

        public boolean isEnabled()
        {
            return ( duration > 0 );
        }

    }
}
