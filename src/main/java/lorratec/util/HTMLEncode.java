package lorratec.util;

/**
 * Escapes a text to show it as is in HTML.
 */
public class HTMLEncode {

	private HTMLEncode() {
	}

	/**
	 * @return the text with &amp; &lt; &gt; &quot; &#39; escaped, "" for null
	 */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		// The extra 16 chars leave room for a few escapes before the builder has to grow.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			// Every '&' is escaped, even one that already starts an entity: "&lt;" becomes
			// "&amp;lt;".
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
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
