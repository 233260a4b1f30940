/*
 * Handles a conditional block. treat checks that a condition is present, then finds the else or
 * endif at the same nesting level and, after an else, the endif. It evaluates the condition
 * against the context, renders one branch and returns the end of the endif. skip locates the same
 * endif without evaluating anything.
 */
package lorratec.util.fileTemplate;

import java.io.IOException;
import java.io.Writer;

import lorratec.util.FileTemplateException;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

/**
 * {$if condition$} ... {$else$} ... {$endif$}: generates the first part when the condition (see
 * PropertiesObjects.getBooleanExpressionValue) is true, else the part after {$else$} if any.
 */
public class IfToken extends Token {

	public IfToken(int s, int e, String text, BasicTokenFactory factory) {
		super(s, e, text, factory);
	}

	@Override
	public int treat(String filename, String source, Writer writer, PropertiesObjects context)
			throws IOException, FileTemplateException {
		// Drops the two letters of the keyword and trims, so "if  x > 1" gives "x > 1".
		String condition = getText().substring(2).trim();
		if (condition.isEmpty()) {
			throw new FileTemplateException(filename, "{$if$} without condition", source, getStart());
		}
		Token elseOrEnd = findElseOrEnd(filename, source);
		Token endIf = elseOrEnd;
		if (elseOrEnd instanceof ElseToken) {
			// Searches for an else as well as an endif, so a second else also stops the search and
			// is rejected by the check below.
			endIf = elseOrEnd.findMatching(filename, source, EndIfToken.class, ElseToken.class);
			if (!(endIf instanceof EndIfToken)) {
				throw new FileTemplateException(filename, "No {$endif$} after {$else$} for '" + getText() + "'", source, elseOrEnd.getStart());
			}
		}
		boolean value;
		try {
			value = context.getBooleanExpressionValue(condition);
		} catch (PropertiesException | IllegalArgumentException e) {
			throw new FileTemplateException(e, filename, "Cannot evaluate {$" + getText() + "$}: " + e.getMessage());
		}
		if (value) {
			generate(filename, source, getEnd(), elseOrEnd.getStart(), writer, context);
		} else if (elseOrEnd != endIf) {
			generate(filename, source, elseOrEnd.getEnd(), endIf.getStart(), writer, context);
		}
		return endIf.getEnd();
	}

	private Token findElseOrEnd(String filename, String source) throws FileTemplateException {
		Token token = findMatching(filename, source, ElseToken.class, EndIfToken.class);
		if (token == null) {
			throw new FileTemplateException(filename, "No {$endif$} token found for '" + getText() + "'", source, getStart());
		}
		return token;
	}

	@Override
	public int skip(String filename, String source) throws FileTemplateException {
		Token token = findElseOrEnd(filename, source);
		if (token instanceof ElseToken) {
			// After an else, only an endif ends the block.
			token = token.findMatching(filename, source, EndIfToken.class);
			if (token == null) {
				throw new FileTemplateException(filename, "No {$endif$} token found for '" + getText() + "'", source, getStart());
			}
		}
		return token.getEnd();
	}
}
