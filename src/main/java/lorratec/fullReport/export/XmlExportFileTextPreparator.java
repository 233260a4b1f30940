package lorratec.fullReport.export;

/**
 * Makes a report text fit in XML content or an attribute value: the markup characters are
 * replaced by their entities, and the control characters XML does not allow are dropped.
 */
public class XmlExportFileTextPreparator implements IExportFileTextPreparator {

	@Override
	public String prepareText(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					// Characters below 0x20 other than tab, line feed and carriage return are not
					// allowed in XML 1.0, so they are dropped; "a", char 1, "b" gives "ab".
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
