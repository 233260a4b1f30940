package lorratec.om;

import lorratec.util.Language;

/**
 * What the filmer does with a page: print it on paper, print it on a DICOM printer, or send it
 * to a DICOM destination as a film or as its images.
 */
public enum FilmerDestinationActionType {
	/**
	 * This English text is the key handed to Language.translate.
	 */
	PAPER("Paper print"),
	DICOM_PRINT("DICOM print"),
	SEND_FILM("Send film"),
	SEND_IMAGE("Send images");

	private final String displayName;

	FilmerDestinationActionType(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the translated name shown to the user
	 */
	public String getDisplayName() {
		// The text is translated on every call, so the shown name follows a change of language.
		return Language.translate(displayName);
	}

	/** The combo boxes show the translated name. */
	@Override
	public String toString() {
		return getDisplayName();
	}
}
