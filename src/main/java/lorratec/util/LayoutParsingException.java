package lorratec.util;

/**
 * Thrown when a layout (export, print or CD layout description) cannot be read.
 */
public class LayoutParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Path of the layout file, null when unknown */
	private final String path;

	public LayoutParsingException(String message) {
		this((Throwable) null, null, message);
	}

	public LayoutParsingException(String path, String message) {
		this((Throwable) null, path, message);
	}

	public LayoutParsingException(Throwable cause, String message) {
		this(cause, null, message);
	}

	public LayoutParsingException(Throwable cause, String path, String message) {
		// The path prefixes the message, "a.xml: bad tag", and is also kept apart for getPath.
		super((path == null) ? message : path + ": " + message, cause);
		this.path = path;
	}

	/**
	 * @return the path of the layout file, null when unknown
	 */
	public String getPath() {
		return path;
	}
}
