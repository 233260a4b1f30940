/*
 * Holds the fields of one line of the sent-filters log as a value object. The date and the
 * recipient array are copied on the way in, and the date is copied again on the way out, so a
 * caller cannot change them after construction. The reader's parseLine builds these items from
 * parsed fields, and the writer's log method reads them back through the getters to format a line.
 * A null recipient array is stored as an empty one, so recipient counts and lookups never see
 * null.
 */
package lorratec.entity.tmaa.log;

import java.io.Serializable;
import java.util.Calendar;

import lorratec.util.ArrayUtilities;

/**
 * Objects of this class wrap up information about an item of the log file
 * 'localSysInfoPath\reporting\sentFilters.log'.
 * we guarantee: {@link ProcessedFilterLogItem}.getAcquisitionDate != null
 */
public class ProcessedFilterLogItem
implements Serializable {

	private static final long serialVersionUID = -9115632209274640878L;

	// -------------------------------------------------------------

    public ProcessedFilterLogItem(
        String dicomSpecific,
        String filterName,
        int numberOfHandledImages,
        int totalNumberOfImages,
        String documentStatus,
        Calendar acquisitionDate,
        String[] recipients,
        String seriesIUID
    ){
        // A null array becomes an empty one, so getNumberOfRecipients returns 0 and
        // getRecipientsListAsString always has an array to join.
        if (recipients == null){
            recipients = new String[0];
        }

        this.specific = dicomSpecific;
        this.filter = filterName;
        this.handledImages = numberOfHandledImages;
        this.images = totalNumberOfImages;
        this.status = documentStatus;
        // acquisitionDate must not be null because getTime() is called on it; a new Calendar is
        // filled from it, so later changes to the caller's Calendar leave this item unchanged.
        this.date = Calendar.getInstance();
        this.date.setTime(acquisitionDate.getTime());

        // The element-wise copy keeps the item's recipients independent of the caller's array.
        this.recipientsArray = new String[recipients.length];
        for (int i = 0; i < recipients.length; i++){
            this.recipientsArray[i] = recipients[i];
        }
        this.seriesIUID = seriesIUID;
    }

    /**
     * Creates a deep copy of the passed argument.
     * @param item to copy
     */
    public ProcessedFilterLogItem(ProcessedFilterLogItem item){
        // Passes the source's private array directly because the main constructor copies it
        // anyway; the date also arrives as a fresh copy from getAcquisitionDate.
        this(item.getDicomSpecific(),
             item.getFilterName(),
             item.getNumberOfHandledImages(),
             item.getTotalNumberOfImages(),
             item.getStatus(),
             item.getAcquisitionDate(),
             item.recipientsArray,
             item.getSeriesIUID());
    }

    // -------------------------------------------------------------

    public String getDicomSpecific(){
        return this.specific;
    }

    // -------------------------------------------------------------

    public String getFilterName(){
        return this.filter;
    }
    
    // -------------------------------------------------------------

    public String getSeriesIUID(){
        return this.seriesIUID;
    }

    // -------------------------------------------------------------

    public int getNumberOfRecipients(){
        return this.recipientsArray.length;
    }

    // -------------------------------------------------------------

    public int getNumberOfHandledImages(){
        return this.handledImages;
    }

    // -------------------------------------------------------------

    public int getTotalNumberOfImages(){
        return this.images;
    }

    // -------------------------------------------------------------

    public String getStatus(){
        return this.status;
    }

    // -------------------------------------------------------------

    public Calendar getAcquisitionDate(){
        // Builds a new Calendar on each call, so callers may modify the result without touching
        // the stored date.
        Calendar result = Calendar.getInstance();
        result.setTime(date.getTime());

        return result;
    }

    // -------------------------------------------------------------

    /**
     * @return the recipient string identified by 'recipientIndex'
     *
     * @throws IllegalArgumentException if an illegal index is detected
     */
    public String getRecipient(int recipientIndex){
        // Valid indexes run from 0 to getNumberOfRecipients() - 1; with two recipients, index 2 or
        // -1 throws.
        if ((recipientIndex >= 0) && (recipientIndex < getNumberOfRecipients())){
            return this.recipientsArray[recipientIndex];
        }
        throw new IllegalArgumentException("Illegal recipient index: " + recipientIndex +
                                           " - Number of recipients: " + getNumberOfRecipients());
    }

    // -------------------------------------------------------------

    /**
     * @return the recipient strings to one string seperated by ";"
     */
    public String getRecipientsListAsString(){
        // The writer puts this string into the recipients field, and the reader splits that field
        // on ';', '?' or ',' when reading it back.
        return ArrayUtilities.toString(recipientsArray, ";");
    }

    // -------------------------------------------------------------

    private String specific;
    private String filter;
    private int handledImages;
    private int images;
    private String status;
    private Calendar date;
    private String[] recipientsArray;
    private String seriesIUID;
}
