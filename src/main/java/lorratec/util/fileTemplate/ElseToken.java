package lorratec.util.fileTemplate;

import java.io.IOException;
import java.io.Writer;

import lorratec.util.FileTemplateException;
import lorratec.util.properties.PropertiesObjects;

/**
 * {$else$} of an {$if$}: handled by the IfToken; reached alone only when it has no {$if$}.
 */
public class ElseToken extends AtomicToken {

	public ElseToken(int s, int e, String text, BasicTokenFactory factory) {
		super(s, e, text, factory);
	}

	@Override
	public int treat(String filename, String source, Writer writer, PropertiesObjects context)
			throws IOException, FileTemplateException {
		// An {$else$} that belongs to an {$if$} is passed over by that IfToken, so reaching it
		// here means it has none.
		throw new FileTemplateException(filename, "{$else$} without matching {$if$}", source, getStart());
	}
}
