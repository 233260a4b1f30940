package lorratec.measure.tmr.events;

import lorratec.measure.tmr.management.controller.SearchTdbClient;
import lorratec.util.event.Event;

/**
 * <b>Class description</b>: When this event is raised by the search tdb client, the display of the ComplexObjects and
 * measures shall be handled.
 */
public class SearchTdbClientDoSearchEvent extends Event<SearchTdbClient> {

	/**
	 * Automatically generated serial UID.
	 */
	private static final long serialVersionUID = 913350652012649836L;

	/**
	 * Tells whether the search is finished.
	 */
	private boolean isFinished;

	/**
	 * Error message for the case when the search is finished.
	 */
	private String errorMessage;

	/**
	 * 
	 * @param source
	 *           The concerned search tdb client.
	 * @param isFinished
	 *           Tells whether the search is finished.
	 * @param errorMessage
	 *           The error message relative to the search; it can be null. If the error message is relative to this
	 *           event then it is set at the same time as the isFinished argument. If it relates to a preview window
	 *           then it is set before this event have been raised.
	 */
	public SearchTdbClientDoSearchEvent(final SearchTdbClient source, boolean isFinished, String errorMessage) {
		super(source);
		this.isFinished = isFinished;
		// A null message becomes the empty string, so getErrorMessage never returns null and
		// callers can test isEmpty instead.
		this.errorMessage = (errorMessage != null) ? errorMessage : "";
	}

	/**
	 * 
	 * @return True if the search has been marked as finished in this event. False in all the other cases.
	 */
	public boolean isFinished() {
		return isFinished;
	}

	/**
	 * 
	 * @return The error message to be attached to this event.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

}
