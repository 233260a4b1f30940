package lorratec.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parser of the Lorratec configuration files. Each line is either a property definition
 *
 * <pre>
 * name(annotation1;annotation2) = value  # comment
 * </pre>
 *
 * (annotations and comment are optional), or a non-property line: blank line, comment line
 * starting with '#', or a line without the value delimiter. The properties are handed to an
 * {@link IConfigurationFileListener}, the other lines to an {@link INonPropertyLineListener}.
 */
public class ConfigurationFileCommon {

	/** Delimiter used when none is given. */
	public static final String DEFAULT_VALUE_DELIMITER = "=";

	/** The file read, null when the configuration comes from a reader. */
	protected File file;

	/** Reader of the configuration when it does not come from a file. */
	protected BufferedReader reader;

	/** The string between the property name and its value. */
	protected String propertyValueDelimiter;

	/** The values read by {@link #getProperty(String)}, null until then. */
	private java.util.Map<String, String> values = null;

	/** When false, a '#' after the value is part of the value. */
	private boolean trailingCommentsAllowed = true;

	/**
	 * Thrown when a configuration line cannot be handled.
	 */
	public static class ParsingException extends Exception {
		private static final long serialVersionUID = 1L;

		public ParsingException(String message) {
			super(message);
		}
	}

	/**
	 * Receives the property definitions of a configuration file.
	 */
	public interface IConfigurationFileListener {

		/**
		 * One property definition of a configuration file.
		 */
		class Property {
			private String name;
			private String value;
			private String comment;
			private Collection<String> annotations;
			private String line;

			/**
			 * Builds a property that is not read from a file (its line is built from its parts).
			 *
			 * @param name the name, empty for a comment-only line
			 * @param value the value
			 * @param comment the comment, may be null
			 * @param annotations the annotations, may be null
			 */
			public Property(String name, String value, String comment, Collection<String> annotations) {
				this(name, value, comment, annotations, null);
			}

			/**
			 * @param line the line of the file the property is read from
			 */
			public Property(String name, String value, String comment, Collection<String> annotations, String line) {
				this.name = name;
				this.value = value;
				this.comment = comment;
				// Copied, so later changes to the caller's collection do not reach the property.
				// Null becomes empty, so getAnnotations and getLine never see null.
				this.annotations = (annotations == null) ? new ArrayList<String>() : new ArrayList<String>(annotations);
				this.line = line;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
				// Forgets the file line, so getLine rebuilds it from the changed parts.
				line = null;
			}

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
				line = null;
			}

			public String getComment() {
				return comment;
			}

			/**
			 * @return the annotations written between brackets after the name, never null
			 */
			public Collection<String> getAnnotations() {
				return Collections.unmodifiableCollection(annotations);
			}

			/**
			 * @return the line of the file, or the line built from the parts when the property was
			 *         created or changed
			 */
			public String getLine() {
				// A line read from a file is returned as written, keeping its spacing and
				// delimiter.
				if (line != null) {
					return line;
				}
				StringBuilder sb = new StringBuilder();
				// An empty or null name gives a comment-only line, or "" when there is no comment
				// either.
				if (name != null && !name.isEmpty()) {
					sb.append(name);
					if (!annotations.isEmpty()) {
						sb.append('(').append(String.join(";", annotations)).append(')');
					}
					// A rebuilt line always uses " = " and two blanks before "#", whatever
					// delimiter the file was read with.
					sb.append(" = ").append(value == null ? "" : value);
					if (comment != null && !comment.isEmpty()) {
						sb.append("  # ").append(comment);
					}
				} else if (comment != null) {
					sb.append("# ").append(comment);
				}
				return sb.toString();
			}

			@Override
			public String toString() {
				return getLine();
			}
		}

		/**
		 * @param prop a property read in the file
		 * @return true when the property was handled (the reading goes on either way)
		 * @throws ParsingException when the property cannot be handled, reading stops
		 */
		boolean onPropertyDefinition(Property prop) throws ParsingException;
	}

	/**
	 * Receives the lines of a configuration file that are not property definitions.
	 */
	public interface INonPropertyLineListener {
		/**
		 * @param line the line as read
		 * @return true when the line was handled (the reading goes on either way)
		 * @throws ParsingException when the line cannot be handled, reading stops
		 */
		boolean onNonPropertyLine(String line) throws ParsingException;
	}

	public ConfigurationFileCommon(File configurationFile) {
		this(configurationFile, DEFAULT_VALUE_DELIMITER);
	}

	/**
	 * @param configurationReader may be one obtained by new BufferedReader(new FileReader(file)) or
	 *            come from resources
	 */
	public ConfigurationFileCommon(BufferedReader configurationReader) {
		this(configurationReader, DEFAULT_VALUE_DELIMITER);
	}

	/**
	 * @param valueDelimiter the string between property name and value
	 */
	public ConfigurationFileCommon(File configurationFile, String valueDelimiter) {
		this.file = configurationFile;
		this.propertyValueDelimiter = valueDelimiter;
	}

	/**
	 * @param valueDelimiter the string between property name and value
	 */
	public ConfigurationFileCommon(BufferedReader configurationReader, String valueDelimiter) {
		this.reader = configurationReader;
		this.propertyValueDelimiter = valueDelimiter;
	}

	/**
	 * @param allowed false when a '#' after the value belongs to the value (default true)
	 */
	public void setTrailingCommentsAllowed(boolean allowed) {
		trailingCommentsAllowed = allowed;
	}

	/**
	 * @return the value of a property of the file (the last definition when there are several),
	 *         null if the file does not define it; the file is read once
	 * @throws IOException if the file cannot be read or parsed (FileNotFoundException when it is missing)
	 */
	public synchronized String getProperty(String name) throws IOException {
		if (values == null) {
			// Filled in a local map and published only after a full read, so a failed read leaves
			// values null and the next call reads again.
			final java.util.Map<String, String> read = new java.util.HashMap<String, String>();
			try {
				load(new IConfigurationFileListener() {
					@Override
					public boolean onPropertyDefinition(Property prop) {
						// A later definition of the same name replaces the earlier one.
						read.put(prop.getName(), prop.getValue());
						return true;
					}
				});
			} catch (ParsingException e) {
				// Wrapped so that getProperty throws only IOException.
				throw new IOException("Cannot parse " + ((file == null) ? "the configuration" : file.getAbsolutePath()) + ": " + e.getMessage(), e);
			}
			values = read;
		}
		return values.get(name);
	}

	/**
	 * Reads the file, parsing annotations; the non-property lines are skipped.
	 */
	public void load(IConfigurationFileListener listener) throws IOException, ParsingException {
		// No non-property listener, so blank and comment lines are dropped.
		load(listener, null, true);
	}

	/**
	 * Reads the whole file then hands each line to the listeners.
	 * The file is read before the first call, so a listener may rewrite the same file.
	 *
	 * @param listener receives the property definitions
	 * @param nonPropertyLineListener receives the other lines, may be null
	 * @param parseAnnotations true to split "name(a;b)" into the name and its annotations; false
	 *            keeps the name as written
	 */
	public void load(IConfigurationFileListener listener, INonPropertyLineListener nonPropertyLineListener, boolean parseAnnotations) throws IOException, ParsingException {
		// All lines are read first, so the file is closed before any listener runs and a listener
		// may rewrite it.
		List<String> lines = readLines();
		for (String line : lines) {
			IConfigurationFileListener.Property prop = parseLine(line, parseAnnotations);
			if (prop != null) {
				if (listener != null) {
					// The result is ignored: returning false does not stop the reading; only a
					// ParsingException does.
					listener.onPropertyDefinition(prop);
				}
			} else if (nonPropertyLineListener != null) {
				nonPropertyLineListener.onNonPropertyLine(line);
			}
		}
	}

	private List<String> readLines() throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader in = reader;
		// Only a reader opened here is closed. A reader given to the constructor stays open, and
		// once read to its end it gives no lines to a later load or getProperty.
		boolean close = false;
		if (in == null) {
			in = new BufferedReader(new FileReader(file));
			close = true;
		}
		try {
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			if (close) {
				in.close();
			}
		}
		return lines;
	}

	/**
	 * @return the property defined by the line, null for a non-property line
	 */
	private IConfigurationFileListener.Property parseLine(String line, boolean parseAnnotations) {
		String trimmed = line.trim();
		// Tested on the trimmed line, so an indented '#' line is a comment too.
		if (trimmed.isEmpty() || trimmed.startsWith("#")) {
			return null;
		}
		// The first delimiter splits the line, so "a = b = c" gives the value "b = c". Index 0
		// means no name before the delimiter.
		int delimiterIndex = line.indexOf(propertyValueDelimiter);
		if (delimiterIndex <= 0) {
			return null;
		}
		String name = line.substring(0, delimiterIndex).trim();
		// Catches a name made only of blanks, such as "  = x", which the index check alone lets
		// through.
		if (name.isEmpty()) {
			return null;
		}
		// The value starts right after the delimiter, so it may begin with blanks; this matters
		// for the '#' test below.
		String value = line.substring(delimiterIndex + propertyValueDelimiter.length());
		String comment = null;
		if (trailingCommentsAllowed) {
			int commentIndex = findTrailingComment(value);
			if (commentIndex >= 0) {
				// The comment excludes the '#' and is trimmed. The value keeps only the text
				// before it and is trimmed below.
				comment = value.substring(commentIndex + 1).trim();
				value = value.substring(0, commentIndex);
			}
		}
		value = value.trim();

		List<String> annotations = new ArrayList<String>();
		// Annotations need a '(' after at least one character and a ')' at the end. "port(int;
		// required)" gives name "port" and [int, required]; "(x)" stays a name.
		if (parseAnnotations && name.endsWith(")") && name.indexOf('(') > 0) {
			int open = name.indexOf('(');
			StringTokenizer st = new StringTokenizer(name.substring(open + 1, name.length() - 1), ";");
			while (st.hasMoreTokens()) {
				String annotation = st.nextToken().trim();
				// Blank annotations are dropped, so "a( ;x)" gives [x].
				if (!annotation.isEmpty()) {
					annotations.add(annotation);
				}
			}
			name = name.substring(0, open).trim();
		}
		// Keeps the raw untrimmed line, so getLine gives back the file text unchanged.
		return new IConfigurationFileListener.Property(name, value, comment, annotations, line);
	}

	/**
	 * A comment starts at a '#' followed by a blank, also right after the value as the upgrader
	 * writes it ("name=value# comment"), or at a '#' standing alone at the end of the line; values
	 * like "#FF0000" stay whole.
	 */
	private static int findTrailingComment(String value) {
		for (int i = 0; i < value.length(); i++) {
			// A '#' followed by a blank always starts a comment. A '#' at the end does so only
			// when it is first or follows a blank. With value " #FF0000 # red", the first '#' is
			// kept and the comment is "red"; "abc#" stays whole.
			if (value.charAt(i) == '#' && (i == value.length() - 1 || Character.isWhitespace(value.charAt(i + 1)))
					&& (i == 0 || i < value.length() - 1 || Character.isWhitespace(value.charAt(i - 1)))) {
				return i;
			}
		}
		return -1;
	}
}
