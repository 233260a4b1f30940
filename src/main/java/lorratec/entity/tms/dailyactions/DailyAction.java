/*
 * Holds the schedule, the run record and the online display of one scheduled action, while each
 * subclass supplies the work itself in perform(). loadDailyAction reads an XML definition file and
 * takes the tag name of the action element to pick a subclass, or treats it as a class name to
 * load by reflection. The XML constructor then parses the repetition, weekday, time, duration
 * limit and week of month. Every constructor ends by computing nextExecutionStartTime.
 * performAction runs perform(), records the start, end, result and error, recomputes the next
 * time, renames one-shot definition files to .done or .err and wakes a thread waiting on synchro.
 * The same object fills an online-info table and a popup menu.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorratec.db.util_2;
import lorratec.entity.tms.MPPSDoseMoverDailyAction;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserDBSynchronization;
import lorratec.net.ldap.LDAPSynchDailyAction;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;

/**
 * Base class for daily action.
 *
 */
public abstract class DailyAction implements IOnlineInfo, IOnlineInfoPopupListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger( LoggerCategory.TM_DAILY_ACTIONS );

    /**
     * The XML constructor copies this from the name attribute without a check, so a missing
     * attribute leaves it empty. The first constructor rejects an empty name.
     */
    private String name = ""; /** Name of the Daily action. */
    private String description = ""; /** Description of the Daily action. */
    /**
     * For REPEAT_REGULARLY, hour, minutes and seconds are read as an interval added to the last
     * end time rather than as a clock time; for example 0:15:0 means fifteen minutes after each
     * completion.
     */
    private int hour; /** Hour field in the time specification of the daily action. */
    private int minutes; /** minutes field in the time specification of the daily action. */
    /**
     * Only the REPEAT_REGULARLY interval and the online table use seconds, because the clock-time
     * schedule always sets the second to 0. The first constructor leaves it at 0.
     */
    private int seconds;
    /**
     * -1 means no weekday; any other value is a Calendar weekday constant that
     * computeNextExecutionTime puts into DAY_OF_WEEK.
     */
    private int day = -1; /** Day field in the time specification of the daily action. */
    private int repetition; /** Repetition field in the time specification of the daily action. */
    /**
     * -1 means unset. When set, computeNextExecutionTime applies it as Calendar.WEEK_OF_MONTH
     * after the weekday, and the XML constructor requires 1 to 5 for monthly actions.
     */
    private int weekOfMonth = -1;

    public static final int REPEAT_ONCE = 1; /** The daily action will be performed only once. Its definition file is then renamed with a ".done" or ".err" suffix. */
    public static final int REPEAT_DAILY = 2; /** The daily action will be performed every day. */
    public static final int REPEAT_WEEKLY = 3; /** The daily action will be performed one time per week. In that case the "day" field must be filled in the <code>DailyAction</code>. */
    public static final int REPEAT_NOW = 4; /** The daily action will be performed just after the reboot. */
    public static final int REPEAT_REGULARLY = 5; /** the daily action will be performed regularly with the defined interval since the last execution completion i.e. -> NO OVERLAP <code>DailyAction</code>'s occurrence */
    public static final int REPEAT_MONTHLY = 6; /** the daily action will be performed once every month. If weekOfMonth is set then it positions the day in the given week of the month */

    private File file; /** The file that contains the daily action definition. */
    /**
     * Tag name of the action element, or a fully qualified class name for actions loaded by
     * reflection.
     */
    private String type; /** Type of Daily action to Execute. */
    private Calendar lastExecutionStartTime; /** Start time of the last execution, may be null */
    private Calendar lastExecutionEndTime;  /** End time of the last execution, may be null */
    private boolean lastReturnCode;  /** Information about the returnCode of the last execution */
    private String lastErrorMessage;  /** Information about the errormessage after the last execution, will happen only if we return false */
    private Calendar nextExecutionStartTime; /** Start time of the next execution, may be null for special purpose */
    /** sync object to notify execution just finished */
    public Object synchro = new Object();
    /**
     * Limit in seconds, 14400 by default; the max_duration element replaces it. A negative value
     * disables the limit, because performAction then leaves currentExecutionMaxRunningTime null.
     */
    private int maxExecutionTime = 60 * 60 * 4;// 4 hours by default
    /**
     * Set by performAction to the start time plus maxExecutionTime; a start at 10:00 with 14400
     * gives 14:00. isMaxExecutionTimeNearlyReached compares against this value.
     */
    private Calendar currentExecutionMaxRunningTime; // not null only when field maxExecutionTime is well specified

    /** Daily Action Manager */
    private DailyActionManager dailyActionManager;

    /**
     * Default - maybe not accessible - constructor.
     * @param inputName input name
     * @param inputDescription input description
     * @param inputType input type
     * @param inputDay input day
     * @param inputHour input hour
     * @param inputMinutes input min
     * @param inputRepetition Repetition field in the time specification of the daily action.
     */
    protected DailyAction( String inputName,
                           String inputDescription,
                           String inputType,
                           int inputDay,
                           int inputHour,
                           int inputMinutes,
                           int inputRepetition ) {
        // Name and type are mandatory, but an empty or null description is replaced by a fixed
        // text instead of failing.
        if ( inputName == null || inputName.isEmpty() ) {
            throw new IllegalArgumentException();
        }
        this.name = inputName;

        if ( inputDescription == null || inputDescription.isEmpty() ) {
            this.description = "No description available";
        }
        else {
            this.description = inputDescription;
        }

        if ( inputType == null || inputType.isEmpty() ) {
            throw new IllegalArgumentException();
        }
        this.type = inputType;

        // -1 stands for no weekday; any other value must be one of the seven Calendar weekday
        // constants.
        if ( inputDay == Calendar.MONDAY
                || inputDay == Calendar.TUESDAY
                || inputDay == Calendar.WEDNESDAY
                || inputDay == Calendar.THURSDAY
                || inputDay == Calendar.FRIDAY
                || inputDay == Calendar.SATURDAY
                || inputDay == Calendar.SUNDAY
                || inputDay == -1 ) {
            this.day = inputDay;
        } else {
            throw new IllegalArgumentException();
        }

        // Hour and minutes are checked by parsing them with a strict HH:mm format, so a value such
        // as 24:00 or 10:60 is rejected. Any parse failure becomes an IllegalArgumentException.
        String testHourString = inputHour + ":" + inputMinutes;
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern( "HH:mm" );
        dateFormat.setLenient( false ); // No "close" possibility.
        try {
            dateFormat.parse( testHourString );
            this.hour = inputHour;
            this.minutes = inputMinutes;
        }
        catch ( Exception E ) {
            throw new IllegalArgumentException();
        }

        // Only the six REPEAT_ constants are accepted, so any other value fails before a next time
        // is computed.
        if ( inputRepetition == REPEAT_DAILY
                || inputRepetition == REPEAT_NOW
                || inputRepetition == REPEAT_ONCE
                || inputRepetition == REPEAT_REGULARLY
                || inputRepetition == REPEAT_WEEKLY
                || inputRepetition == REPEAT_MONTHLY ) {
            this.repetition = inputRepetition;
        }
        else {
            throw new IllegalArgumentException();
        }

        // Time to compute next execution time.
        computeNextExecutionTime();

    }

    /**
     * Same as the other constructor, with the seconds field also set.
     */
    protected DailyAction( String inputName,
                           String inputDescription,
                           String inputType,
                           int inputDay,
                           int inputHour,
                           int inputMinutes,
                           int inputSeconds,
                           int inputRepetition ) {
        // The chained constructor validates the other fields and computes the next execution time
        // while seconds is still 0; seconds is assigned only afterwards.
        this( inputName, inputDescription, inputType, inputDay, inputHour, inputMinutes, inputRepetition );
        this.seconds = inputSeconds;
    }

    /**
     * Default - maybe not accessible - constructor.
     *
     * @param xml input xml
     * @throws IllegalArgumentException if the definition is invalid.
     */
    protected DailyAction( XmlUtilities xml ) throws IllegalArgumentException {
        // init some var
        this.file = xml.getFile();
        // Everything below is read from attributes of the root element, except description and
        // max_duration, which are child elements. An XMLParsingException from the helper is
        // rethrown as IllegalArgumentException.
        try {
            Element docElement = xml.getDocumentElement();

            //------------ get name attribute
            this.name = docElement.getAttribute( "name" );

            //------------ get description item
            this.description = xml.getElementCData( docElement, "description", true );

            //------------ get type of DailyAction
            this.type = findActionNode( xml ).getNodeName();

            //------------ Repetition
            String repeat = docElement.getAttribute( "repetition" ).toLowerCase();
            // The attribute is lowercased first, so 'Daily' and 'DAILY' are accepted. A missing
            // attribute reads as an empty string, falls to the default case and fails.
            switch ( repeat ) {
                case "once":
                    this.repetition = REPEAT_ONCE;
                    break;
                case "daily":
                    this.repetition = REPEAT_DAILY;
                    break;
                case "weekly":
                    this.repetition = REPEAT_WEEKLY;
                    break;
                case "now":
                    this.repetition = REPEAT_NOW;
                    break;
                case "regularly":
                    this.repetition = REPEAT_REGULARLY;
                    break;
                case "monthly":
                    this.repetition = REPEAT_MONTHLY;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid repetition type specified in '" + this.file.getPath() + "' in attribute 'repetition'.");
            }

            //------------ get day attribute
            String dayString = docElement.getAttribute( "day" ).toLowerCase();

            // The comparison is on the lowercased value, as with repetition; 'none' or an absent
            // attribute gives -1.
            if ( "sunday".equals( dayString ) ) this.day = Calendar.SUNDAY;
            else if ( "none".equals( dayString ) || dayString.isEmpty() ) this.day = -1;
            else if ( "saturday".equals( dayString ) ) this.day = Calendar.SATURDAY;
            else if ( "monday".equals( dayString ) ) this.day = Calendar.MONDAY;
            else if ( "tuesday".equals( dayString ) ) this.day = Calendar.TUESDAY;
            else if ( "wednesday".equals( dayString ) ) this.day = Calendar.WEDNESDAY;
            else if ( "thursday".equals( dayString ) ) this.day = Calendar.THURSDAY;
            else if ( "friday".equals( dayString ) ) this.day = Calendar.FRIDAY;
            else {
                throw new IllegalArgumentException("Invalid day specified in '" + this.file.getPath() + "' in attribute 'day'.");
            }
            // --------------
            if ( this.day == -1 && this.repetition == REPEAT_WEEKLY )
                throw new IllegalArgumentException( "A day must be specified when the repetition is weekly (" + this.file.getPath() + ")" );
            // A weekly action needs a weekday and a daily action forbids one. Other repetitions
            // accept either; a monthly action with a weekday combines that weekday with
            // week_of_month.
            if ( this.day != -1 && this.repetition == REPEAT_DAILY )
                throw new IllegalArgumentException( "No day may be specified when the repetition is daily (" + this.file.getPath() + ")" );

            // -------------
            // get hour (<hour>:<min>:<sec>)
            String hoursSyntaxDescription = "Syntax : <hour>:<min>:<sec>";
            // The attribute is split on ':' into the hour, optional minutes and optional seconds,
            // so '14:30' gives 14:30:00 and '14' gives 14:00:00. StringTokenizer skips empty
            // tokens, so '14::5' gives minutes 5.
            String hoursAndMinutes = docElement.getAttribute( "hour" );
            StringTokenizer st2 = new StringTokenizer( hoursAndMinutes, ":" );
            // An empty or absent attribute yields no token and is rejected here.
            if ( !st2.hasMoreTokens() ) {
                throw new IllegalArgumentException( "No time specified for '" + this.file.getPath() + "' in attribute 'time'. " + hoursSyntaxDescription );
            }

            try {
                this.hour = Integer.parseInt( st2.nextToken().trim() );
                if ( st2.hasMoreTokens() ) {
                    this.minutes = Integer.parseInt( st2.nextToken().trim() );
                }
                if ( st2.hasMoreTokens() ) {
                    this.seconds = Integer.parseInt( st2.nextToken().trim() );
                }
            }
            catch ( NumberFormatException e ) {
                throw new IllegalArgumentException( "Invalid number specified in '" + this.file.getPath() + "' in property 'hour'." + hoursSyntaxDescription );
            }

            // The ranges are checked only after all parts are parsed, so a non-numeric part fails
            // with the number message before any range check runs.
            if ( this.hour < 0 || this.hour > 23 ) {
                throw new IllegalArgumentException( "Hours (" + this.hour + ") must be >= 0 and <= 23 in " + this.file.getPath() + "' in property 'time'. " + hoursSyntaxDescription );
            }
            if ( this.minutes < 0 || this.minutes > 59 ) {
                throw new IllegalArgumentException( "Minutes (" + this.minutes + ") must be >= 0 and <= 59 in " + this.file.getPath() + "' in property 'time'. " + hoursSyntaxDescription );
            }
            if ( this.seconds < 0 || this.seconds > 59 ) {
                throw new IllegalArgumentException( "Seconds (" + this.seconds + ") must be >= 0 and <= 59 in " + this.file.getPath() + "' in property 'time'. " + hoursSyntaxDescription );
            }
            // get MaxExecution time
            try {
                // The value is in seconds. An absent or empty element leaves the 14400 default,
                // and surrounding spaces are trimmed before parsing.
                String maxExec = xml.getElementCData( docElement, "max_duration", true );
                if ( maxExec != null && !maxExec.isEmpty() ) {
                    this.maxExecutionTime = Integer.parseInt( maxExec.trim() );
                }
            }
            catch ( NumberFormatException pe ) {
                throw new IllegalArgumentException( "Invalid [max_execution_time] field. Value must be an integer, representing the max execution time in seconds" );
            }

            // check week_of_month
            String weekOfMonthS = docElement.getAttribute( "week_of_month" );
            // An absent attribute reads as an empty string, so this block is skipped and
            // weekOfMonth stays -1.
            if ( weekOfMonthS != null && !weekOfMonthS.isEmpty() ) {
                try {
                    this.weekOfMonth = Integer.parseInt( weekOfMonthS );
                    // A monthly action accepts only 1 to 5. Other repetitions reject 1 to 5 and
                    // accept values outside that range, such as -1 or 0. Any exception raised in
                    // this try, including these two, is reported with the single message from the
                    // catch below.
                    if ( this.repetition == REPEAT_MONTHLY && ( this.weekOfMonth < 1 || this.weekOfMonth > 5 ) ) {
                        throw new IllegalArgumentException( "'week_of_month' value must be in [1, 5] when repetition = MONTHLY" );
                    }
                    else if ( this.repetition != REPEAT_MONTHLY && this.weekOfMonth != 0 && this.weekOfMonth >= 1 && this.weekOfMonth <= 5 ) {
                        throw new IllegalArgumentException( "'week_of_month' value must be -1, 1, 2, 3, 4 or 5" );
                    }
                }
                catch ( Throwable t ) {
                    throw new IllegalArgumentException( "'week_of_month' must be defined for 'monthly' actions and has an illegal value [" + weekOfMonthS + "]" );
                }
            }
        }
        catch ( XMLParsingException e ) {
            // rethrow an Illegal Argument Exception
            throw new IllegalArgumentException( e.toString() );
        }
        // Time to compute next execution time.
        computeNextExecutionTime();
    }

    /**
     * Find the action Node in the definition document.
     *
     * @param xml the daily action definition
     * @return a Node, representing the action description,
     * @throws XMLParsingException if there is not action header in the definition file
     */
    protected static Node findActionNode( XmlUtilities xml ) throws XMLParsingException {
        // A single pass over the direct children of the root element finds the action element,
        // which is the only source of the type.
        Element docElement = xml.getDocumentElement();
        NodeList list = docElement.getChildNodes();
        Node actionNode = null;
        Node child;
        // Keeps the last element child whose tag is not exactly 'Description', a case-sensitive
        // test, so with several candidates the last one decides the type. The ELEMENT_NODE test
        // skips text and comment nodes.
        for ( int i = 0; i < list.getLength(); i++ ) {
            child = list.item( i );
            if ( child.getNodeType() == Node.ELEMENT_NODE
               && ! "Description".equals( child.getNodeName() ) ){
                actionNode = child;
            }
        }
        // A root that has only a Description element, or no element child at all, has no action.
        if ( actionNode == null ) {
            throw new XMLParsingException( xml.getFile(), "Action not found in document" );
        }
        return actionNode;
    }
    // ------------------------------------------------------------------------
    public static DailyAction loadDailyAction( File file, final boolean isReloading ) throws IOException, XMLParsingException {
        DailyAction action;
        XmlUtilities xml;
        // If the file is missing but a .err or .done sibling exists, performAction has already run
        // it once and renamed it, so null is returned and callers must cope with null. Otherwise
        // the FileNotFoundException propagates.
        try {
            xml = new XmlUtilities( file );
        }
        catch ( FileNotFoundException fnf ) {
            if ( new File( file.getAbsolutePath() + ".err" ).exists()
                    || new File( file.getAbsolutePath() + ".done" ).exists() ) {
                // the file has already been renamed, so it's OK
                return null;
            }
            // throw it to the caller
            throw fnf;
        }
        // The tag name of the action element selects the concrete class, and the same parsed
        // document is passed to its constructor.
        String type = findActionNode( xml ).getNodeName();

        if ( "forward".equals( type ) )
            action = new ForwardDailyAction( xml );
        else if ( "select_documents".equals( type ) )
            action = new SelectDocumentsDailyAction( xml );
        else if ( "delete".equals( type ) )
            action = new DeleteDocumentsDailyAction( xml );
        else if ( "cleanup".equals( type ) )
            action = new CleanUpDocumentsDailyAction( xml );
        else if ( "backup_documents".equals( type ) )
            return new BackupDocumentsDailyAction( xml );
        else if ( "patient_modifications".equals( type ) )
            action = new PatientModificationsDailyAction( xml );
        else if ( "dicom_send".equals( type ) )
            action = new DicomSendDailyAction( xml );
        else if ( "reboot".equals( type ) )
            action = new RebootDailyAction( xml );
        else if ( "backup_db".equals( type ) )
            action = new BackupDBDailyAction( xml );
        else if ( "ldap_synch".equals( type ) )
            return new LDAPSynchDailyAction( xml );
        else if ( "optimise_tables".equals( type ) )
            action = new OptimiseTablesDailyAction( xml );
        else if ( "check_db_properties_coherency".equals( type ) )
            action = new CheckDatabasePropertiesCoherencyDailyAction( xml );
        else if ( "storage_commitment_listener".equals( type ) )
            action = new StorageCommitmentListenerDailyAction( xml );
        else if ( "execute_command".equals( type ) )
            action = new ExecuteCommandDailyAction( xml );
        else if ( "check_storage_occupation".equals( type ) )
            action = new CheckStorageOccupationDailyAction( xml );
        else if ( "disk_clean_up".equals( type ) )
            action = new DiskCleanUpDailyAction( xml );
        else if ( "check_storage_paths_url".equals( type ) )
            action = new CheckStoragePathsAgainstUrlsDailyAction( xml );
        else if ( "storage_commitment_remote".equals( type ) )
            action = new StorageCommitmentDailyAction( xml );
        else if ( "query_url_backup".equals( type ) )
            action = new QueryUrlBackupDailyAction( xml );
        else if ( "dicom_mpeg_to_bundle".equals( type ) )
            action = new DicomMpegToBundleDailyAction( xml );
        else if ( "server_remaining_storage".equals( type ) )
            action = new ServerRemainingStorageDailyAction( xml );
        else if ( "update_report_status".equals( type ) )
            action = new UpdateReportStatusDailyAction( xml );
        else if ( "linkElements".equals( type ) )
            action = new LinkElementsDailyAction( xml );
        else if ( "recompression".equals( type ) ) {
            action = new RecompressionDailyAction( xml );
        }
        else if ( "second_compression".equals( type ) ) {
            action = new SecondCompressionDailyAction( xml );
        }
        else if ( "update_db_fields".equals( type ) ) {
            action = new UpdateDBFieldDailyAction( xml );
        }
        else if ( "command_list".equals( type ) ) {
            action = new CommandListAction( xml );
        }
        else if ( "synchronize_users".equals( type ) ) {
            action = new UserDBSynchronization.UserDBSynchronizationDailyAction( xml );
        }
        else if ( "hl7_report_to_dicom_sr".equals( type ) ){
            action = new Hl7ReportsToDicomSrDailyAction(xml);
        }
        else if ( "check_dicom_file_in_pacs".equals( type ) ){
            action = new CheckDicomFileInPacsDailyAction(xml);
        }
        else if ( "sha_tme".equals( type ) ){
            action = new ShaTmeDailyAction(xml);
        }
        else if ( "check_backend_update".equals( type ) ){
            action = new CheckBackEndUpdateDailyAction(xml);
        }
        else if ( "clean_worklists".equals( type ) ){
            action = new CleanWorklistsDailyAction(xml);
        }
        else if ( "clean_dicom_instance".equals( type ) ){
            action = new CleanDicomInstanceDailyAction(xml);
        }
        else if ( "mpps_dose_mover".equals( type ) ){
            action = new MPPSDoseMoverDailyAction( xml );
        }
        else if ( "execute_sql".equals( type ) ){
            action = new ExecuteSqlDailyAction( xml );
        }
        else if ( "updateIssuerInDB".equals( type )){
            action = new UpdateIssuersInDBDailyAction( xml );
        }
        else {
            // Maybe it's newDaily action implemented by ARCA ?
            // then let's use reflection
            try {
                // An unknown tag name is treated as a fully qualified class name. That class must
                // be a DailyAction with a public constructor taking XmlUtilities. Any failure,
                // including a missing class or a failed cast, is recorded through
                // System_Out_Display and wrapped in IllegalArgumentException.
                Class clazz = Class.forName( type );
                Constructor constructor = clazz.getConstructor( lorratec.util.XmlUtilities.class );
                action = (DailyAction) constructor.newInstance( new Object[] { xml } );
            }
            catch ( Throwable e ) {
                lorratec.util.System_Out_Display.addSaveError( e );
                throw new IllegalArgumentException( "An error occurs during the initialization of the daily action [" + type + "]", e );
            }
        }
        // On first load the next time is recomputed against the boot time rather than the current
        // time. Booted at 08:00 and loaded at 08:05, a daily 06:00 action lands on tomorrow 06:00.
        // A daily 08:02 action stays at today 08:02, which is already past, so it is due at once.
        if ( ! isReloading ) {
            action.computeNextExecutionTime(thisLorratecApplication.getBootTime());
        }
        return action;
    }

    /**
     * Get description of the daily action.
     *
     * @return description of the daily action.
     */
    public String getDescription() {
        return this.description;
    }

    protected void setDescription( String description ){
        this.description = description;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    protected void setLastErrorMessage( String lastErrorMessage ){
        this.lastErrorMessage = lastErrorMessage;
    }

    public Calendar getLastExecutionEndTime() {
        return lastExecutionEndTime;
    }

    public Calendar getLastExecutionStartTime() {
        return lastExecutionStartTime;
    }

    /**
     * return the returnCode related to the execution. True = ok.
     */
    public boolean getLastReturnCode() {
        return lastReturnCode;
    }
    public void setLastReturnCode( boolean lastReturnCode ){
        this.lastReturnCode = lastReturnCode;
    }

    public Calendar getNextExecutionStartTime() {
        return nextExecutionStartTime;
    }

    public File getFile() {
        return this.file;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Keeps only the last two dot-separated parts of a long type; for example 'a.b.c.MyAction',
     * with three dots, becomes 'c.MyAction'. Tag names without dots are returned unchanged.
     */
    public String getShortType(){
        // get short class name
        if ( StringUtilities.countOccurenciesOf( ".", this.type ) > 2 ) {
            String[] path = StringUtilities.getTokens( this.type, ".", false );
            if ( path != null && path.length > 2 )
                return path[ path.length-2 ] + "." + path[ path.length-1 ];
        }
        return this.type;
    }

    public int getHour(){
        return this.hour;
    }

    public int getMaxExecutionTime() {
        return maxExecutionTime;
    }

    /**
     *
     * @param numberOfSecondBeforeTheGong the number of available seconds before the gong.
     *
     * @return false if the MaxExecutionTime for the action is not yet nearly reached
     */
    boolean isMaxExecutionTimeNearlyReached( int numberOfSecondBeforeTheGong ){
        // Returns false when no limit is armed, which happens before the first run or when
        // maxExecutionTime is negative. It also returns false when the margin is negative or
        // larger than the whole limit. Otherwise it checks whether now plus the margin passes the
        // limit: with a limit at 14:00 and a 60-second margin, it turns true just after 13:59:00.
        if ( this.currentExecutionMaxRunningTime == null ||
             numberOfSecondBeforeTheGong < 0 || // Should not be
             numberOfSecondBeforeTheGong > this.maxExecutionTime // Should not be
                ){
            return false;//
        }
        Calendar nowPlusDelay = Calendar.getInstance();
        nowPlusDelay.add( Calendar.SECOND, numberOfSecondBeforeTheGong );
        return nowPlusDelay.after( this.currentExecutionMaxRunningTime );
    }

    public int getMinutes(){
        return this.minutes;
    }
    public int getSeconds(){
        return this.seconds;
    }

    public int getDay(){
        return this.day;
    }

    public int getRepetition(){
        return this.repetition;
    }

    /**
     * Clearing the start time makes computeNextExecutionTime treat the action as never run. A ONCE
     * or NOW action then gets a next time again, and dated schedules are no longer always pushed
     * forward one period. This method does not recompute the next time itself.
     */
    public void resetTimes() {
        this.lastExecutionStartTime = null;
        this.lastExecutionEndTime = null;
    }

    /**
     * Function to be called when it's time to perform the action.
     */
    final void performAction() {
        // The start time is recorded first because the limit, the duration log and the
        // rescheduling all derive from it.
        this.lastExecutionStartTime = Calendar.getInstance();

        if ( this.maxExecutionTime >= 0){
            this.currentExecutionMaxRunningTime = (Calendar) this.lastExecutionStartTime.clone();
            this.currentExecutionMaxRunningTime.add( Calendar.SECOND, this.maxExecutionTime );
        }
        else {
            this.currentExecutionMaxRunningTime = null;
        }
        // Init default values
        this.lastReturnCode = false;
        this.lastErrorMessage = null;
        this.nextExecutionStartTime = null;

        try {
            if ( this.isDailyActionMustBeLogged() ) {
                LOGGER.info( "Start execution of daily action {} (Definition file: {})", this.getName(), this.getFile() );
            }
            // call the subclass implementation
            this.lastReturnCode = perform();

            // Completion is reported to the watchdog whenever perform() returns, whatever its
            // boolean result; only an exception skips this report.
            if ( WatchdogManager.getInstance().isEnabled() ) {
                WatchdogManagerHelper.notifyTaskCompleted( WatchdogManager.getInstance(), "daily_action", this.getName(), "Daily action (" + this.getName() + ") correctly executed" );
            }

            if ( ! this.lastReturnCode ) {
                LOGGER.error( "Daily action {} failed with error message {}", this.getName(), this.lastErrorMessage );
            }
        }
        catch ( Throwable e ) {
            LOGGER.error( "Daily action {} failed", this.getName(), e );
            this.lastErrorMessage = e.toString();
            // by default toString() functionReturn a String like 'ClassExceptionName: message of error'

            if ( this.lastErrorMessage.contains( "STOPPING WITH DIRECTORY CLEANING" ) ) {
                // Only exceptions whose text contains this marker are escalated: to the watchdog
                // when it is enabled, or to the emergency display otherwise. All other exceptions
                // are only logged and kept as lastErrorMessage, and lastReturnCode stays false.
                String error = "DailyActionManager: error while performing action " + this.getName();
                if ( WatchdogManager.getInstance().isEnabled() ) {
                    LOGGER.error( error, e );
                    WatchdogManagerHelper.notifyTaskFailed( WatchdogManager.getInstance(), "daily_action", this.getName(), error, e );
                } else {
                    System_Out_Display.addEmergency( e, error );
                }
            }
        } finally {
            this.lastExecutionEndTime = Calendar.getInstance();
            if ( this.isDailyActionMustBeLogged() ) {
                // The duration is split into fields that wrap: a run of 3,725,042 ms prints '01h
                // 02m 05s 042ms'. Hours wrap at 24, so a 25-hour run shows 01h.
                long execTimeMs = this.lastExecutionEndTime.getTime().getTime() - this.lastExecutionStartTime.getTime().getTime();
                long execSec = (execTimeMs/1000) % 60;
                long execMin = (execTimeMs/(60*1000)) % 60;
                long execHour  = (execTimeMs/(60*60*1000))   % 24;
                long execMs = execTimeMs % 1000;
                String execTime = String.format( "%02dh %02dm %02ds %03dms", execHour, execMin, execSec, execMs );
                if ( ! this.lastReturnCode ) {
                    LOGGER.error( "End execution of daily action {} started at {}. Execution time: {}. Error: {}", this.getName(), util_2.getStringFromCalendar( this.lastExecutionStartTime, 0 ), execTime, this.lastErrorMessage );
                } else {
                    LOGGER.info( "End execution of daily action {} started at {}. Execution time: {}.", this.getName(), util_2.getStringFromCalendar( this.lastExecutionStartTime, 0 ), execTime );
                }
            }
            // Time to re-compute next execution time.
            computeNextExecutionTime();
            // The next time is recomputed only after the end time is set, so REPEAT_REGULARLY
            // measures its interval from completion. Because lastExecutionStartTime is now set,
            // ONCE and NOW get null. Their definition file is then renamed, so loadDailyAction
            // later finds the .done or .err sibling and returns null.
            if ( getRepetition() == REPEAT_ONCE || getRepetition() == REPEAT_NOW ) {
                String suffix;
                if ( this.lastReturnCode ) {
                    suffix = ".done";
                } else {
                    suffix = ".err";
                }
                if ( suffix != null ) {
                    // FileUtilities builds the new name from the same directory, the original file
                    // name and the suffix.
                    File newFile = FileUtilities.getUniqueFileName( this.file.getParentFile(), this.file.getName(), suffix );
                    this.file.renameTo( newFile );
                }
            }
            // notify wakes a single thread waiting on synchro. It runs only after all run fields
            // and the next time are updated, so the woken thread sees the finished state.
            if ( this.synchro != null ) {
                synchronized ( this.synchro ) {
                    this.synchro.notify();
                }
            }
        }
    }

    /**
     * Indicates if the daily action execution must be logged by the system.
     * Only daily actions defined by a file are logged.
     *
     * @return true if the daily action execution must be logged.
     */
    public boolean isDailyActionMustBeLogged() {
        return getFile() != null;
    }

    /**
     * Returns true on success. Either a false result or an exception leaves lastReturnCode false,
     * and performAction logs the failure.
     */
    protected abstract boolean perform() throws Exception;

    /**
     * Compute next execution time of the daily action.
     * <p>
     * It could be called only just when the daily action is loaded
     * or after the execution of the daily action via a call to {@link #performAction()}.
     * The calculated next execution time is stored in the nextExecutionStartTime field of
     * the daily action object.
     * </p>
     */
    private void computeNextExecutionTime() {
        computeNextExecutionTime(Calendar.getInstance());
    }

    private void computeNextExecutionTime(Calendar now) {
        // A ONCE or NOW action that has already started gets null and so has no further execution
        // time.
        if ( ( getRepetition() == REPEAT_ONCE || getRepetition() == REPEAT_NOW )
                && getLastExecutionStartTime() != null ) {
            this.nextExecutionStartTime = null;
        }
        else {
            Calendar cal = null;
            // For REPEAT_REGULARLY the stored hour, minutes and seconds are an interval added to
            // the last end time; an end at 10:00 with 0:15:0 gives 10:15. If the action never ran,
            // or if that time is already behind now, the application's boot time is used instead.
            if ( getRepetition() == REPEAT_REGULARLY) {
                if ( this.lastExecutionEndTime != null ) {
                    cal = (Calendar) this.lastExecutionEndTime.clone();
                    cal.add( Calendar.HOUR_OF_DAY, getHour() );
                    cal.add( Calendar.MINUTE, getMinutes());
                    cal.add( Calendar.SECOND, getSeconds());
                }
                if ( this.lastExecutionEndTime == null || cal.before( now ) ) {
                    // either never executed or too late, so use the boot time
                    cal = thisLorratecApplication.getBootTime();
                }
            }
            else {
                // Other repetitions start from now and put the configured clock time on today's
                // date, with the second set to 0. NOW keeps now unchanged, so before its first run
                // cal equals now, is not before it, and the action is due at once.
                cal = ( Calendar ) now.clone();
                if ( getRepetition() != REPEAT_NOW ) {
                    cal.set( Calendar.HOUR_OF_DAY, getHour() );
                    cal.set( Calendar.MINUTE, getMinutes() );
                    cal.set( Calendar.SECOND, 0 );
                    // With a weekday set, Calendar moves the date within the current week, which
                    // may put it earlier than today; the check below then adds a week.
                    if ( this.day != -1 )
                        cal.set( Calendar.DAY_OF_WEEK, this.day );
                    // The week of the month is applied after the weekday, so both combine. Before
                    // any run, the month is moved on at once if the result is already past; after
                    // a run, the generic switch below moves it on.
                    if ( this.weekOfMonth!=-1){
                        cal.set( Calendar.WEEK_OF_MONTH, this.weekOfMonth );
                        if ( this.lastExecutionStartTime == null && cal.before( now ) ){
                            cal.add( Calendar.MONTH, 1 );
                        }
                    }
                }
                // Before the first run, a time that is already past moves forward one period;
                // after any run, it always moves forward one period. For a daily 02:30 action, at
                // 10:00 with no run it becomes tomorrow 02:30, and after a run at 02:30 it also
                // becomes tomorrow 02:30. NOW has no case here, so it keeps now.
                if ( this.lastExecutionStartTime != null || cal.before( now ) ){
                    switch ( getRepetition() ) {
                        case REPEAT_DAILY:
                        case REPEAT_ONCE:
                            cal.add( Calendar.DATE, 1 );
                            break;
                        case REPEAT_WEEKLY:
                            cal.add( Calendar.WEEK_OF_YEAR, 1 );
                            break;
                        case REPEAT_MONTHLY:
                            cal.add( Calendar.MONTH, 1 );
                            break;
                    }
                }
            }
            // setNextExecutionStartTime can replace this value later, until the next performAction
            // recomputes it.
            this.nextExecutionStartTime = cal;
            if ( isDailyActionMustBeLogged() ) {
                LOGGER.info( "Daily Action {} - next execution time : {}.", getName(), util_2.getStringFromCalendar( this.nextExecutionStartTime, 1 ) );
            }
        }
    }

    // ________________________________________________________________________
    // IOnlineInfo inherited Methods
    // ________________________________________________________________________

    @Override
    public javax.swing.table.TableModel getTableModel() {
        // Builds a new two-column read-only table on each call, with one row per property. A
        // missing next time shows as '-', and missing last start and end times show as blank.
        javax.swing.table.DefaultTableModel model = new lorratec.awt.DefaultReadOnlyTableModel( new String[]{
                    "Name", "Value"
                }, 0 );
        model.addRow( new String[]{ "name", getName() } );
        model.addRow( new String[]{ "type", getType() } );
        model.addRow( new String[]{ "next execution time", getNextExecutionStartTime() != null ? lorratec.db.util_2.getStringFromCalendar( getNextExecutionStartTime(), 1 ) : "-" } );
        String dayString, repetitionString;
        // A day of -1 shows as an empty weekday, and the numbers are not zero-padded: a daily
        // 02:30 action shows ' 2:30:0'.
        switch ( day ) {
            case Calendar.SUNDAY: dayString = "sunday"; break;
            case Calendar.MONDAY: dayString = "monday"; break;
            case Calendar.TUESDAY: dayString = "tuesday"; break;
            case Calendar.WEDNESDAY: dayString = "wednesday"; break;
            case Calendar.THURSDAY: dayString = "thursday"; break;
            case Calendar.FRIDAY: dayString = "friday"; break;
            case Calendar.SATURDAY: dayString = "saturday"; break;
            default: dayString = ""; break;
        }
        model.addRow( new String[]{"date spec", dayString + " " + this.hour + ":" + this.minutes + ":" + this.seconds } );

        switch ( repetition ) {
            case REPEAT_ONCE: repetitionString = "once"; break;
            case REPEAT_DAILY: repetitionString = "daily"; break;
            case REPEAT_WEEKLY: repetitionString = "week"; break;
            case REPEAT_NOW: repetitionString = "now"; break;
            // For REPEAT_REGULARLY the same three numbers are shown as the interval between runs.
            case REPEAT_REGULARLY: repetitionString = "every " + this.hour+":"+this.minutes+":"+this.seconds; break;
            case REPEAT_MONTHLY: repetitionString = "month"; break;
            default: repetitionString = "-"; break;
        }
        model.addRow( new String[]{ "repetition", repetitionString } );
        model.addRow( new String[]{ "file", ( getFile() != null ? getFile().getPath() : lorratec.util.Language.translate ("No file") ) } );
        model.addRow( new String[]{ "description", getDescription() } );
        model.addRow( new String[]{ "last start time", getLastExecutionStartTime() != null ? lorratec.db.util_2.getStringFromCalendar( getLastExecutionStartTime(), 1 ) : "" } );
        model.addRow( new String[]{ "last end time", getLastExecutionEndTime() != null ? lorratec.db.util_2.getStringFromCalendar( getLastExecutionEndTime(), 1 ) : "" } );
        // An action with no finished run has a null end time and shows 'Succeeded'.
        model.addRow( new String[]{ "last error", ! getLastReturnCode() && getLastExecutionEndTime() != null ? "Fail:" + getLastErrorMessage() : "Succeeded" } );
        // A limit of zero or less shows as 'unspecified'.
        model.addRow( new String[]{ "max execution time", "" + ( getMaxExecutionTime() > 0 ? getMaxExecutionTime() + " sec" : "unspecified" ) }  );

        return model;
    }

    @Override
    public int[] getColumnWidth() {
        return null;
    }

    @Override
    public java.util.Vector<String> getPath() {
        // Every daily action returns the same two-element path, so all of them are grouped
        // together.
        java.util.Vector<String> result = new java.util.Vector<String>();
        result.addElement( "lorratec" );
        result.addElement( "daily actions" );
        return result;
    }

    @Override
    public javax.swing.JPopupMenu buildPopup( javax.swing.table.TableModel model, int[] selectedRows, int selectedCol, java.awt.Frame parentFrame ) {
        javax.swing.JPopupMenu popupMenu = new javax.swing.JPopupMenu();
        // The execute-now item is always added and receives the manager stored by setManager,
        // which is null if setManager was never called. The two file items appear only for actions
        // loaded from a file.
        popupMenu.add ( new ExecuteDailyActionNowAction( this, parentFrame, this.dailyActionManager ) );
        if ( this.file != null ) {
            popupMenu.add( new javax.swing.JMenuItem( new lorratec.util.FileActions.OpenFileAction( this.file ) ) );
            popupMenu.add( new javax.swing.JMenuItem( new lorratec.util.FileActions.OpenContainingFolderAction( this.file ) ) );
        }
        return popupMenu;
    }

    /**
     * Does nothing by default. Allow to override in the specific daily action if some cleaning must be done
     */
    public void cleanUp() {};

    /**
     * The value set here holds until performAction recomputes the next time at the end of the next
     * run.
     */
    public void setNextExecutionStartTime(Calendar nextExecutionStartTime) {
        this.nextExecutionStartTime = nextExecutionStartTime;
    }

    /**
     * The stored manager is used only by the execute-now item in buildPopup.
     */
    public void setManager(DailyActionManager dailyActionManager) {
        this.dailyActionManager = dailyActionManager;
    }
    // ------------------------------------------------------------------------
    // Should be in utils ?
    // ------------------------------------------------------------------------
    protected String readStringFromNode( XmlUtilities xml, Element node, String requestedNodeName, boolean mandatory ) throws XMLParsingException {
        // Zero or one child with the requested tag is allowed. More than one always fails, and
        // none fails only when mandatory is true. Returns the text of that child, or null when an
        // optional child is absent.
        java.util.Vector childNodes = xml.GetChildNodesByTagName( node, requestedNodeName);
        if ( childNodes.size() > 1
                || ( mandatory && childNodes.isEmpty() ) ) {
            throw new XMLParsingException( xml.getFile(), node.getNodeName()+": One <"+requestedNodeName+"> must be defined");
        }
        if ( childNodes.size() == 1 )
            return xml.getElementCData( (Element) childNodes.firstElement() );
        return null;
    }
}
