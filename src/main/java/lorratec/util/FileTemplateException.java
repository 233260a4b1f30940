package lorratec.util;

/**
 * Thrown when a template cannot be generated: wrong syntax in the template (with the place of the
 * fault), missing value, or a file that cannot be read or written.
 */
public class FileTemplateException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * A fault in the template text.
	 *
	 * @param filename the name of the template
	 * @param message what is wrong
	 * @param source the template text
	 * @param position where the fault is in the text
	 */
	public FileTemplateException(String filename, String message, String source, int position) {
		super(filename + " (line " + lineOf(source, position) + "): " + message);
	}

	/**
	 * A failure while generating the template.
	 *
	 * @param cause the failure
	 * @param filename the name of the template
	 * @param message what happened
	 */
	public FileTemplateException(Throwable cause, String filename, String message) {
		super(filename + ": " + message, cause);
	}

	/**
	 * @return the number (from 1) of the line holding the position
	 */
	private static int lineOf(String source, int position) {
		int line = 1;
		if (source != null) {
			int end = Math.min(position, source.length());
			for (int i = 0; i < end; i++) {
				if (source.charAt(i) == '\n') {
					line++;
				}
			}
		}
		return line;
	}
}
