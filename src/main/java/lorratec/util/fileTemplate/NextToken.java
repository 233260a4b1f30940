package lorratec.util.fileTemplate;

import java.io.IOException;
import java.io.Writer;

import lorratec.util.FileTemplateException;
import lorratec.util.properties.PropertiesObjects;

/**
 * {$next$}: end of a {$foreach$} loop, handled by the ForeachToken; reached alone only when it has
 * no {$foreach$}.
 */
public class NextToken extends AtomicToken {

	public NextToken(int s, int e, String text, BasicTokenFactory factory) {
		super(s, e, text, factory);
	}

	@Override
	public int treat(String filename, String source, Writer writer, PropertiesObjects context)
			throws IOException, FileTemplateException {
		// A matched {$next$} is consumed by its ForeachToken, so this runs only for a stray one.
		throw new FileTemplateException(filename, "{$next$} without matching {$foreach$}", source, getStart());
	}
}
