package lorratec.util;

/**
 * The title and message of a dialog, prepared by code that does not show it.
 */
public class LorratecDialogMessageContent {
	private final String title;
	private final String message;

	/**
	 * Both parts are stored as given; null is not checked here.
	 */
	public LorratecDialogMessageContent(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
