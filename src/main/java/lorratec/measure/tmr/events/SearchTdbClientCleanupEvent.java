package lorratec.measure.tmr.events;

import lorratec.measure.tmr.management.controller.SearchTdbClient;
import lorratec.util.event.Event;

/**
 * <b>Class description</b>: When this event is raised by the search tdb client and the event is true, then the
 * ComplexObjects and MeasureModels in the applicable measure manager shall be removed.
 */
public class SearchTdbClientCleanupEvent extends Event<SearchTdbClient> {

    /**
     * Automatically generated serial UID.
     */
    private static final long serialVersionUID = 8017730503515416926L;
    /**
     * If the plain text preview window has been displayed in SearchQueryDialog.doSearch then the request cancellation
     * should be sent to the query service (if the user cancels the request). This is the case because the query is not
     * expected to finish quickly enough if displaying a preview is requested.
     */
    private boolean plainTextPreviewWindowIncluded;

    /**
     * Constructor.
     *
     * @param source The concerned search tdb client.
     * @param isPlaintextpreviewWindowIncluded True if the plain text preview window was displayed in
     *                  SearchQueryDialog.doSearch. False otherwise.
     */
    public SearchTdbClientCleanupEvent(final SearchTdbClient source, boolean isPlaintextpreviewWindowIncluded) {
        super(source);
        // Only records the flag; deciding how to clean up is left to whoever handles the event.
        this.plainTextPreviewWindowIncluded = isPlaintextpreviewWindowIncluded;
    }

    /**
     * @return Whether the plain text preview window shall be cleaned.
     */
    public boolean isPlainTextPreviewWindowIncluded() {
        return plainTextPreviewWindowIncluded;
    }
}
