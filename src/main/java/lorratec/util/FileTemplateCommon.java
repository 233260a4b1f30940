package lorratec.util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.StringTokenizer;

import lorratec.util.fileTemplate.BasicTokenFactory;
import lorratec.util.fileTemplate.Token;
import lorratec.util.properties.PropertiesObjects;

/**
 * Generates a text from a template: the text is copied, and each token written {$ ... $} is
 * replaced by what the token produces from the context (variables, loops, translations...). The
 * tokens are made by a token factory.
 */
public class FileTemplateCommon {

	/** Start of a token in a template. */
	public static final String TOKEN_START = "{$";
	/** End of a token in a template. */
	public static final String TOKEN_END = "$}";

	/** The values the tokens refer to. */
	protected final PropertiesObjects context;

	/** Makes the tokens of the templates. */
	protected final BasicTokenFactory factory;

	/**
	 * A template using the basic tokens.
	 *
	 * @param context the values the tokens refer to
	 */
	public FileTemplateCommon(PropertiesObjects context) {
		this(context, new BasicTokenFactory());
	}

	/**
	 * @param context the values the tokens refer to
	 * @param factory makes the tokens
	 */
	public FileTemplateCommon(PropertiesObjects context, BasicTokenFactory factory) {
		// A null context becomes an empty one, so the tokens always get a context.
		this.context = (context == null) ? new PropertiesObjects() : context;
		this.factory = factory;
	}

	/**
	 * Writes the text generated from a template.
	 *
	 * @param filename name of the template (for the error messages)
	 * @param writer receives the text
	 * @param source the template
	 * @throws IOException if writing fails
	 * @throws FileTemplateException if the template is wrong
	 */
	public void generate(String filename, Writer writer, String source) throws IOException, FileTemplateException {
		// Copies the text up to each {$ and lets the token decide where copying resumes. The token
		// gets the whole source, so it may cover more than its own {$ ... $}.
		int position = 0;
		while (position < source.length()) {
			int start = source.indexOf(TOKEN_START, position);
			if (start < 0) {
				writer.write(source, position, source.length() - position);
				break;
			}
			writer.write(source, position, start - position);
			// The search starts after {$, so "{$}" is not read as opening and closing a token.
			int end = source.indexOf(TOKEN_END, start + TOKEN_START.length());
			if (end < 0) {
				// The position of the {$ gives the line number in the message.
				throw new FileTemplateException(filename, "'" + TOKEN_START + "' without '" + TOKEN_END + "'", source, start);
			}
			String text = source.substring(start + TOKEN_START.length(), end).trim();
			// The token gets the offsets of the whole {$ ... $} (end exclusive), its trimmed inner
			// text, and that text split at blanks.
			Token token = factory.createToken(start, end + TOKEN_END.length(), text, new StringTokenizer(text));
			// treat must return a position past the current one, or this loop never ends.
			position = token.treat(filename, source, writer, context);
		}
	}

	/**
	 * @return the text generated from the template
	 */
	public String generateFromString(String source) throws FileTemplateException {
		return generateFromString("(inline template)", source);
	}

	/**
	 * @param filename name of the template (for the error messages)
	 * @return the text generated from the template
	 */
	public String generateFromString(String filename, String source) throws FileTemplateException {
		StringWriter writer = new StringWriter();
		try {
			generate(filename, writer, source);
		} catch (IOException e) {
			// A StringWriter's IOException is wrapped so that callers see a single exception type.
			throw new FileTemplateException(e, filename, e.toString());
		}
		return writer.toString();
	}

	/**
	 * @return the text generated from the template file
	 */
	public String generateFromFile(File template) throws FileTemplateException {
		return generateFromString(template.getPath(), readTemplate(template));
	}

	/**
	 * Writes to a file the text generated from a template file.
	 *
	 * @param destination the file written
	 * @param template the template file
	 */
	public void generateFromFileToFile(File destination, File template) throws FileTemplateException {
		generateFromStringToFile(template.getPath(), destination, readTemplate(template));
	}

	/**
	 * Writes to a file the text generated from a template.
	 *
	 * @param filename name of the template (for the error messages)
	 * @param destination the file written
	 * @param source the template
	 */
	public void generateFromStringToFile(String filename, File destination, String source) throws FileTemplateException {
		String text = generateFromString(filename, source);
		try {
			FileUtilitiesCommon.createParentDirectories(destination);
			// getBytes() uses the platform default charset, as readTemplate does for reading.
			Files.write(destination.toPath(), text.getBytes());
		} catch (IOException e) {
			throw new FileTemplateException(e, destination.getPath(), e.toString());
		}
	}

	private static String readTemplate(File template) throws FileTemplateException {
		try {
			// Decoded with the platform default charset.
			return new String(Files.readAllBytes(template.toPath()));
		} catch (IOException e) {
			throw new FileTemplateException(e, template.getPath(), e.toString());
		}
	}
}
