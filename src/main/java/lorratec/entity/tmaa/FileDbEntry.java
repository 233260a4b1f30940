package lorratec.entity.tmaa;

import java.util.Date;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.util.DateUtilities;

/**
 * Class used to keep the mandatory information in the 'database' of files present in the directory.
 */
public class FileDbEntry {
    //////// PUBLIC METHODS ////////

    /**
     * FileDbEntry constructor used when wanting to be sure everything has been alright
     * 
     * @param isError
     * @param timeoutAttemptDelay
     */
    public FileDbEntry( boolean isError, long timeoutAttemptDelay ) {
        // The first try time is taken now, so the retry window starts when this entry is built.
        this.error = isError;
        this.firstTryTime = new Date().getTime();
        this.timeoutAttemptDelay = timeoutAttemptDelay;
        this.retry = true;
        
    } // FileDbEntry()

    /** Constructor used when keeping the Study in the database.
     *
     * @param dicomFileToHandle The MedicalFile that will be contained by this FileDbEntry, not an ExamFile !
     */
    public FileDbEntry( MedicalFile dicomFileToHandle ) {
        // This constructor leaves firstTryTime at 0 and retry false, so mustBeRetried is false
        // unless the error window is over 0 ms.
        this.error = false;
        this.correspondingStudy = dicomFileToHandle;
    } // FileDbEntry()

    /**
     * Check if the file has been correctly handled by the filters.
     *
     * @return boolean value true if the file has been handled correctly, false otherwise.
     */
    public boolean isFileCompletelyProcessed() {
        // The file counts as processed when it has no error, or when it is in error but retries
        // have ended.
        return !error || !retry;
    } // isFileCompletelyProcessed()

    /**
     * Check if the file must still be retried to be sure it's handling is correct (in the case we know theoreticaly that the
     * amount of time attempted is not sufficient).
     * 
     * @return boolean value True if the file has more time to be checked, false otherwise.
     */
    public boolean mustBeRetried() {
        long nowTime = new Date().getTime();
        long delay = timeoutAttemptDelay;

        if( !retry ) {
            delay = timeoutAttemptInErrorDelay;
        }
        // While retrying, the normal delay applies; once retries end, the error delay applies. For
        // a start time t and a delay of 30 min, this is true up to t+30min inclusive.
        return (firstTryTime + delay >= nowTime);
    } // mustBeRetried()
    
    /**
     * Make so that the time has broken in such a way that we won't retry it anymore.
     * This method allows to keep the field as is for debugging (between it has been put in error and the date it's been retried)
     */
    public void endRetry() {
        retry = false;
    } // endRetry()
    
    /**
     * Method to give information regarding how much time the file will be kept in the mif with error.
     *  
     * @return The time the file will keep with error state as a String.
     */
    public String getRetryTimeLeft() {
        long nowTime = new Date().getTime();
        long delay = timeoutAttemptDelay;
        if( !retry ) {
            delay = timeoutAttemptInErrorDelay;
        }
        
        // Uses the same delay choice as mustBeRetried, clamped at zero so an expired window reads
        // as no time left.
        long timeLeft = firstTryTime + delay - nowTime;
        if( timeLeft < 0 ) {
            timeLeft = 0;
        }
        return DateUtilities.durationToString( timeLeft );
    } // getRetryTimeLeft()

    public void retry() {
        retry = true;
    } //retry()

    /**
     * @return correspondingStudy
     */
    public MedicalFile getCorrespondingStudy() {
        return correspondingStudy;
    } //getCorrespondingStudy()

    /**
     * @return error
     */
    public boolean isError() {
        return error;
    } //isError()

    /**
     * @param error
     */
    public void setError( boolean error ) {
        this.error = error;
    } //setError()
    
    //////// PRIVATE ////////

    //Attributes

    // used to set the reference lying behind the original Study, may be reference to the corresponding ExamFile object in memory
    private MedicalFile correspondingStudy = null;

    // error set to true if the file is in error, false otherwise
    private boolean error = false;

    // Date at which we first tried the file.
    private long firstTryTime;

    // Time left to try for the file before considering we have nothing to do anymore
    private long timeoutAttemptDelay;

    /*
     * delay we'll wait for in an error mode for our process to continue.
     */
    private long timeoutAttemptInErrorDelay = thisLorratecApplication.getDurationProperty( "dirReader.retryErrorTimeoutDelay", "30 min" );
    
    /*
     * Whether or not we are still retrying
     */
    private boolean retry = false;

} //class FileDbEntry
