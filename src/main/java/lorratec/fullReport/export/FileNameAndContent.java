package lorratec.fullReport.export;

/**
 * One file produced by an export: its name and its text content.
 */
public class FileNameAndContent {

	private final String fileName;

	private final String content;

	/**
	 * Both values are kept as given; nothing checks for a null or empty name.
	 */
	public FileNameAndContent(String fileName, String content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContent() {
		return content;
	}
}
