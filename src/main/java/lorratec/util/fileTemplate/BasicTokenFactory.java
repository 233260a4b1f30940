package lorratec.util.fileTemplate;

import java.util.StringTokenizer;

/**
 * Makes the tokens of the templates from their text: {$if condition$}, {$else$}, {$endif$},
 * {$foreach name in list$}, {$next$}, and {$path$} for a value.
 */
public class BasicTokenFactory {

	/**
	 * @param s position of the token start in the template
	 * @param e position just after the token end
	 * @param text the text of the token, trimmed
	 * @param st the words of the text
	 * @return the token
	 */
	public Token createToken(int s, int e, String text, StringTokenizer st) {
		// The first word picks the kind, in any case: "IF", "If" and "if" are the same. Empty text
		// gives an empty keyword.
		String keyword = st.hasMoreTokens() ? st.nextToken().toLowerCase() : "";
		switch (keyword) {
		case "if":
			return new IfToken(s, e, text, this);
		case "else":
			return new ElseToken(s, e, text, this);
		case "endif":
			return new EndIfToken(s, e, text, this);
		case "foreach":
			return new ForeachToken(s, e, text, this);
		case "next":
			return new NextToken(s, e, text, this);
		// Any other first word, and an empty token, is read as a value path.
		default:
			return new VariableToken(s, e, text, this);
		}
	}
}
