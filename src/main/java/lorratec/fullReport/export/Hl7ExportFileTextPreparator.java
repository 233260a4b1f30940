package lorratec.fullReport.export;

/**
 * Makes a report text fit in an HL7 (or HPRIM) field: the delimiter characters are replaced by
 * their HL7 escape sequences, line breaks are kept as single "\n".
 */
public class Hl7ExportFileTextPreparator implements IExportFileTextPreparator {

	@Override
	public String prepareText(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				// The backslash must be escaped too, or a literal "\F\" in the text would be read
				// back as a field separator.
				case '\\':
					sb.append("\\E\\");
					break;
				case '|':
					sb.append("\\F\\");
					break;
				case '^':
					sb.append("\\S\\");
					break;
				case '&':
					sb.append("\\T\\");
					break;
				case '~':
					sb.append("\\R\\");
					break;
				// Example: "a\r\nb" gives "a\nb": this '\r' is dropped and the '\n' is copied by
				// the default case.
				case '\r':
					// "\r\n" and "\r" become "\n"
					if (i + 1 >= text.length() || text.charAt(i + 1) != '\n') {
						sb.append('\n');
					}
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
