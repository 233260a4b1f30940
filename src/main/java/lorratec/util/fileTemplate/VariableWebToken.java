package lorratec.util.fileTemplate;

import lorratec.util.HTMLEncode;

/**
 * {$path$} in a web document: the value is written escaped for HTML.
 */
public class VariableWebToken extends VariableToken {

	public VariableWebToken(int s, int e, String text, BasicTokenFactory factory) {
		super(s, e, text, factory);
	}

	@Override
	protected String format(String value) {
		// Only the written text is escaped; the value read from the context is left as it is.
		return HTMLEncode.encode(value);
	}
}
