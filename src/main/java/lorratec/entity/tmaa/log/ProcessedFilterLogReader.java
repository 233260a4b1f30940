package lorratec.entity.tmaa.log;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.util.DateUtilities;
import lorratec.util.StringTokenizerHE;
import lorratec.util.System_Out_Display;
import lorratec.util.parsing.ILineParser;
import lorratec.util.parsing.SimpleFileParser;

/**
 * Objects of this class know how to read and iterate over items of 'localSysInfoPath\reporting\sentFilters.log'.
 */
public class ProcessedFilterLogReader implements ILineParser {

	/**
	 * The logger is consulted only to gate the error reports below on debug level.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Class follows the singleton pattern.
     *
     * @return the only one instance
     */
    public static synchronized ProcessedFilterLogReader getUniqueInstance(){
        if (uniqueInstance == null){
            uniqueInstance = new ProcessedFilterLogReader();
        }
        return uniqueInstance;
    }

    // -------------------------------------------------------------

    /**
     * @return the total number of items stored in 'sentFilters.log'
     *
     * @precondition: call to {@link #refresh()} must be done
     */
    public int getNumberOfLoggedItems(){
        return this.loggedItems.size();
    }

    // -------------------------------------------------------------

    /**
     * @return the item at 'index' stored in 'sentFilters.log'
     *
     * @precondition: call to {@link #refresh()} must be done
     */
    public ProcessedFilterLogItem4_00 getItem(int index){
        return this.loggedItems.elementAt(index);
    }

    // -------------------------------------------------------------

    /**
     * sets 'loggedItems' to the current state of 'sentFilters.log'
     */
    public void refresh(){
        // Clears the previous results, so each refresh reflects only the current file contents.
        this.loggedItems.removeAllElements();
        
        try {
        		// The backup is read first so its older entries come before those of the live log.
        		// Any failure, such as a missing backup, is ignored.
        		new SimpleFileParser(ProcessedFilterLog.getBakFilePath()).parse(this);
        } catch (Exception e) {}
        
        try {
            SimpleFileParser parser = new SimpleFileParser(ProcessedFilterLog.getLogFilePath());
            parser.parse(this);
        } catch (Exception e){
            // thrown if 'ProcessedFilterLog.getLogFilePath()' doesn't exist
        }
    }

    // -------------------------------------------------------------

    /**
     * Implementation of ILineParser::parseLine(..).
     */
    @Override
    public void parseLine(String lineToParse){
        // Blank lines and lines starting with '#' are skipped; a null line would throw
        // NullPointerException here.
        if ("".equals(lineToParse) || lineToParse.startsWith("#")){
            return;
        }
        
        // read line which must have the form:
        //
        // !specific!filter!recipients!handledImages/images!status!acquisition date!recipients list!processing date!series IUID!document ID
        // !pat_name!studyColumnLabel1!hierarchical!1!12/12!Successfully processed!15.02.2004 - 17:35:08!hierarchical!15.02.2004 - 17:45:08!series_iuid!doc_id

        String specific = null;
        String filter = null;
        int handledImages = 0;
        int images = 0;
        String status = null;
        Calendar acquisitionDate = null;

        Calendar processingDate = null;
        String docId = null;
        
        String[] recipients = null;
        String seriesIUID = null;
        
        try {
            // The line begins with '!', so the first token is expected to be the empty field
            // before it.
            StringTokenizerHE fieldTokenizer = new StringTokenizerHE(lineToParse, "!");

            // skip first field
            fieldTokenizer.nextToken().trim();

            // 1) read specific
            specific = fieldTokenizer.nextToken().trim();

            // 2) read filter
            filter = fieldTokenizer.nextToken().trim();

            // 3) read number of recipients
            int announcedNumberOfReceivers = Integer.parseInt(fieldTokenizer.nextToken().trim());

            // 4) read 'handled images/images'
            String handledOnTotal = fieldTokenizer.nextToken().trim();
            // A total written as "?" fails to parse and leaves images at 0, even though the writer
            // used "?" for Integer.MAX_VALUE.
            try {
                StringTokenizer  imageNumberTokenizer = new StringTokenizer(handledOnTotal, "/", false);
                handledImages = Integer.parseInt(imageNumberTokenizer.nextToken().trim());
                images = Integer.parseInt(imageNumberTokenizer.nextToken().trim());
            } catch (Exception e){
                // thrown if total number of images couldn't be determined
            }

            // 5) read status
            status = fieldTokenizer.nextToken().trim();

            // 6) read acquisition date
            String stringDate = fieldTokenizer.nextToken().trim();
            try {
                acquisitionDate = DateUtilities.dateStringToCalendar(stringDate);
            }
            catch (IllegalArgumentException exception){
                // if the date can't be parsed, fall back to a zeroed date
                acquisitionDate = Calendar.getInstance();
            		// Acquisition date must not be null for the item constructor, so a fixed
            		// fallback date is used instead.
            		acquisitionDate.set(0,0,0,0,0,0);
                if (LOGGER.isDebugEnabled()){
                    System_Out_Display.addSaveError("Error reading 'sentFilters.log' - Illegal acquisition date"
                                                + stringDate + " - Specific: " + specific);
                }
            }

            // 7) read receipient list
            String recipientsListAsString = fieldTokenizer.nextToken().trim();
            Vector recipientsList = new Vector();
            try {
                // Recipients may be separated by ';', '?' or ','.
                StringTokenizer recipientsTokenizer = new StringTokenizer(recipientsListAsString, ";?,", false);
                while (recipientsTokenizer.hasMoreTokens()){
                    String nextToken = recipientsTokenizer.nextToken();
                    if (!"".equals(nextToken)) {
                        recipientsList.addElement(nextToken.trim());
                    }
                }
                // A count mismatch is only reported; the parsed list is still used.
                if (announcedNumberOfReceivers != recipientsList.size()){
                    if (LOGGER.isDebugEnabled()){
                        System_Out_Display.addSaveError("Announced number of recipients doesn't match recipient list - " +
                        "Please check 'sentFilter.log'");
                    }
                }
            }
            catch (NoSuchElementException e){
                // thrown if no receivers in 'sentFilters.log'
            }

            // transfer 'recipientsList' into an array
            recipients = new String[recipientsList.size()];
            for (int i=0; i<recipients.length; i++) {
                recipients[i] = (String) recipientsList.elementAt(i);
            }

            // 8) read processing date - should be the next token
            if (fieldTokenizer.hasMoreElements()){
                String processingTime = fieldTokenizer.nextToken().trim();
                // An IllegalArgumentException from a bad processing date is not caught here and
                // leaves parseLine without adding an item.
                processingDate = DateUtilities.dateStringToCalendar(processingTime);
            }

            // 9) read series IUID - should be the next token
            if (fieldTokenizer.hasMoreElements()){
                seriesIUID = fieldTokenizer.nextToken().trim();
            }
            
            // 10) read doc ID, written only when there is one
            if (fieldTokenizer.hasMoreElements()){
                docId = fieldTokenizer.nextToken().trim();
            }
        }
        catch (NoSuchElementException e){
            // thrown if input string has not enough tokens
        }

        // Reached even after a NoSuchElementException from a short line. If the acquisition date
        // was never read, the null date makes the item constructor throw.
        loggedItems.addElement(
            new ProcessedFilterLogItem4_00(specific,
                                           filter,
                                           handledImages,
                                           images,
                                           status,
                                           acquisitionDate,
                                           recipients,
                                           processingDate,
                                           docId,
                                           seriesIUID)
        );
    }

    // -------------------------------------------------------------

    private ProcessedFilterLogReader(){
    }

    // -------------------------------------------------------------

    private static ProcessedFilterLogReader uniqueInstance = null;
    private final Vector<ProcessedFilterLogItem4_00> loggedItems = new Vector<ProcessedFilterLogItem4_00>();
}
