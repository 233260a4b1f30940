package lorratec.util.fileTemplate;

import java.io.IOException;
import java.io.Writer;

import lorratec.util.FileTemplateException;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

/**
 * {$path$}: writes the value of a property of the context (nothing for null).
 */
public class VariableToken extends AtomicToken {

	public VariableToken(int s, int e, String text, BasicTokenFactory factory) {
		super(s, e, text, factory);
	}

	@Override
	public int treat(String filename, String source, Writer writer, PropertiesObjects context)
			throws IOException, FileTemplateException {
		Object value;
		try {
			value = context.getValue(getText());
		} catch (PropertiesException e) {
			throw new FileTemplateException(e, filename, "Cannot read {$" + getText() + "$}: " + e.getMessage());
		}
		// A null value writes nothing, and the text goes through format so subclasses can escape
		// it.
		writer.write(format(value == null ? "" : value.toString()));
		return getEnd();
	}

	/**
	 * @return the text written for a value
	 */
	protected String format(String value) {
		return value;
	}
}
