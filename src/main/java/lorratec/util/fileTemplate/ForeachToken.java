/*
 * Renders a loop block once per element of a list value. treat parses "foreach name in path",
 * finds the matching next token through findMatching, which passes over nested blocks whole, then
 * reads the value at path from the context. It renders the text between the two tokens once per
 * element, each time with the element stored under the name. skip returns the end of the matching
 * next token, so an enclosing block can pass over the whole loop without running it.
 */
package lorratec.util.fileTemplate;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import lorratec.util.FileTemplateException;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

/**
 * {$foreach name in path$} ... {$next$}: generates the block once for each element of the list
 * read at path (a list, a VectorPropertiesAdapter or an array; nothing for null), the element
 * being known in the block under the name.
 */
public class ForeachToken extends Token {

	public ForeachToken(int s, int e, String text, BasicTokenFactory factory) {
		super(s, e, text, factory);
	}

	@Override
	public int treat(String filename, String source, Writer writer, PropertiesObjects context)
			throws IOException, FileTemplateException {
		StringTokenizer st = new StringTokenizer(getText());
		// Drops the keyword, so countTokens counts only what follows: "foreach item in
		// order.items" leaves exactly three words, item, in and order.items.
		st.nextToken();
		if (st.countTokens() != 3) {
			throw new FileTemplateException(filename, "Invalid {$foreach$} syntax, 'foreach name in list' expected", source, getStart());
		}
		String name = st.nextToken();
		if (!"in".equalsIgnoreCase(st.nextToken())) {
			throw new FileTemplateException(filename, "Invalid {$foreach$} syntax, 'foreach name in list' expected", source, getStart());
		}
		String path = st.nextToken();
		// The matching next is looked up before the list is read, so a missing next fails even
		// when the list turns out empty or null.
		Token next = findNext(filename, source);
		Object list;
		try {
			list = context.getValue(path);
		} catch (PropertiesException e) {
			throw new FileTemplateException(e, filename, "Cannot read the list of {$" + getText() + "$}: " + e.getMessage());
		}
		for (Object element : toList(list, filename, source)) {
			// Each element gets a fresh PropertiesObjects built from context, and the name is put
			// only into that one.
			PropertiesObjects loopContext = new PropertiesObjects(context);
			loopContext.put(name, element);
			generate(filename, source, getEnd(), next.getStart(), writer, loopContext);
		}
		// Generation resumes just after the next token, whether the loop ran zero times or many.
		return next.getEnd();
	}

	private List<Object> toList(Object list, String filename, String source) throws FileTemplateException {
		List<Object> elements = new ArrayList<Object>();
		if (list == null) {
			return elements;
		}
		// Any Iterable, lists included, is copied element by element into a new list in its
		// iteration order.
		if (list instanceof Iterable) {
			for (Object element : (Iterable<?>) list) {
				elements.add(element);
			}
		} else if (list.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(list); i++) {
				elements.add(Array.get(list, i));
			}
		} else {
			// Any other non-null value, such as a plain string or number, is rejected.
			throw new FileTemplateException(filename, "The value of {$" + getText() + "$} is not a list", source, getStart());
		}
		return elements;
	}

	private Token findNext(String filename, String source) throws FileTemplateException {
		Token next = findMatching(filename, source, NextToken.class);
		if (next == null) {
			throw new FileTemplateException(filename, "No {$next$} token found for '" + getText() + "'", source, getStart());
		}
		return next;
	}

	@Override
	public int skip(String filename, String source) throws FileTemplateException {
		return findNext(filename, source).getEnd();
	}
}
