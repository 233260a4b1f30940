/*
 * Extends the log item with a processing date and a document id, which the reader parses from the
 * trailing positions of a line. Either may be null when those fields are absent from the line. All
 * other fields go through the base constructor and get its copying and null handling, while these
 * two are stored as given.
 */
package lorratec.entity.tmaa.log;

import java.util.Calendar;

/**
 * Objects of this class wrap up information about an item of the log file
 * 'localSysInfoPath\reporting\sentFilters.log'.
 * we guarantee: {@link ProcessedFilterLogItem}.getAcquisitionDate != null
 */
public class ProcessedFilterLogItem4_00
extends ProcessedFilterLogItem{

	private static final long serialVersionUID = -9115632209274640878L;

	// -------------------------------------------------------------

    public ProcessedFilterLogItem4_00(
        String dicomSpecific,
        String filterName,
        int numberOfHandledImages,
        int totalNumberOfImages,
        String documentStatus,
        Calendar acquisitionDate,
        String[] recipients,

        Calendar processingDate,
        String docId,
        String seriesIUID
    ){
        super(dicomSpecific,
              filterName,
              numberOfHandledImages,
              totalNumberOfImages,
              documentStatus,
              acquisitionDate,
              recipients,
              seriesIUID);

        // Neither value is checked; the reader passes null when the line lacks those tokens, and
        // the writer appends docId only when it is non-null.
        this.processingDate = processingDate;
        this.docId = docId;
    }

    // -------------------------------------------------------------

    public Calendar getProcessingDate(){
        return this.processingDate;
    }

    // -------------------------------------------------------------

    public String getDocId(){
        return this.docId;
    }

    // -------------------------------------------------------------


    private final Calendar processingDate;
    private final String docId;
}
