package lorratec.util.fileTemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

import lorratec.util.FileTemplateCommon;
import lorratec.util.FileTemplateException;
import lorratec.util.properties.PropertiesObjects;

/**
 * A token of a template, written {$ text $}: it knows where it stands in the template and writes
 * what it produces from the context.
 */
public abstract class Token {

	/** Position of the token start ({$) in the template */
	private final int start;

	/** Position just after the token end ($}) in the template */
	private final int end;

	/** The text between {$ and $}, trimmed */
	private final String text;

	/** The factory that made this token, which makes the tokens that follow it */
	protected final BasicTokenFactory factory;

	/**
	 * @param s position of the token start in the template
	 * @param e position just after the token end
	 * @param text the text of the token
	 * @param factory the factory that made the token
	 */
	protected Token(int s, int e, String text, BasicTokenFactory factory) {
		this.start = s;
		this.end = e;
		this.text = text;
		this.factory = factory;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getText() {
		return text;
	}

	/**
	 * Writes what the token produces.
	 *
	 * @param filename name of the template (for the error messages)
	 * @param source the template
	 * @param writer receives the text
	 * @param context the values the token refers to
	 * @return the position in the template where the generation goes on
	 */
	public abstract int treat(String filename, String source, Writer writer, PropertiesObjects context)
			throws IOException, FileTemplateException;

	/**
	 * @return the position in the template just after the token, with its block when it opens one
	 */
	public abstract int skip(String filename, String source) throws FileTemplateException;

	/**
	 * Finds the first following token of one of the classes, at the same nesting level: blocks
	 * opened in between are passed over whole.
	 *
	 * @return the token, or null if the template has none
	 */
	protected Token findMatching(String filename, String source, Class<?>... classes) throws FileTemplateException {
		// The search starts after this token, so a block token never finds itself.
		int position = getEnd();
		while (true) {
			Token token = nextToken(filename, source, position);
			if (token == null) {
				// Null reaches the caller, which turns it into the error for a missing closing
				// token.
				return null;
			}
			for (Class<?> c : classes) {
				if (c.isInstance(token)) {
					return token;
				}
			}
			// Every token that is not looked for is passed over with its own block, so the
			// {$endif$} or {$next$} of a nested block is never taken for this one's. A nested
			// block with no end makes this throw.
			position = token.skip(filename, source);
		}
	}

	/**
	 * @return the first token starting at or after the position, null if there is none
	 */
	protected Token nextToken(String filename, String source, int position) throws FileTemplateException {
		int s = source.indexOf(FileTemplateCommon.TOKEN_START, position);
		if (s < 0) {
			return null;
		}
		// The end marker is searched after the whole start marker, so the two can never overlap.
		int e = source.indexOf(FileTemplateCommon.TOKEN_END, s + FileTemplateCommon.TOKEN_START.length());
		if (e < 0) {
			throw new FileTemplateException(filename, "'" + FileTemplateCommon.TOKEN_START + "' without '" + FileTemplateCommon.TOKEN_END + "'", source, s);
		}
		// The text between the markers is trimmed, so "{$ if x $}" and "{$if x$}" give the same
		// token.
		String tokenText = source.substring(s + FileTemplateCommon.TOKEN_START.length(), e).trim();
		// The token end is the position just after the end marker, where the text that follows
		// begins.
		return factory.createToken(s, e + FileTemplateCommon.TOKEN_END.length(), tokenText, new StringTokenizer(tokenText));
	}

	/**
	 * Writes the text of the template between two positions, its tokens being generated.
	 */
	protected void generate(String filename, String source, int from, int to, Writer writer, PropertiesObjects context)
			throws IOException, FileTemplateException {
		// The block is generated as a text of its own, with the same factory, so nested tokens are
		// made as in the outer text.
		new FileTemplateCommon(context, factory).generate(filename, writer, source.substring(from, to));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + text + "]";
	}
}
