package lorratec.entity.tmaa;

import lorratec.util.Language;

/**
 * Status of a filter instance: waiting for its examinations, queued for processing, being processed, sent,
 * cancelled or in error.
 */
public enum FilterInstanceStatus {
	/** Examinations are still expected */
	WAIT("WAIT", true),
	/** Queued in the processing queue */
	IN_PROGRESS("IN PROGRESS", true),
	/** Taken by the processing threads: its priority and recipients can't change anymore */
	GO("GO", false),
	/**
	 * Sent to its recipients. Like every status from GO on, its priority and recipients can no
	 * longer be changed.
	 */
	SENT("SENT", false),
	CANCEL("CANCEL", false),
	/** Failed, will be processed again */
	TRANSIENT_ERROR("TRANSIENT ERROR", false),
	/** Failed, won't be processed again */
	PERMANENT_ERROR("PERMANENT ERROR", false);

	/**
	 * Untranslated key: toString passes it to Language.translate, so persist or compare with
	 * name(), never with toString().
	 */
	private final String friendlyName;
	private final boolean changeAuthorized;

	private FilterInstanceStatus(String friendlyName, boolean changeAuthorized) {
		this.friendlyName = friendlyName;
		this.changeAuthorized = changeAuthorized;
	}

	/**
	 * @return true while the priority and the recipients of the instance may still be changed
	 */
	public boolean isChangeAuthorized() {
		return changeAuthorized;
	}

	@Override
	public String toString() {
		// The text depends on the current language, so two runs may show different strings for the
		// same constant.
		return Language.translate(friendlyName);
	}
}
