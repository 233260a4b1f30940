package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Translation of the user texts. The texts are written in English in the code; a dictionary
 * (a file "*.dic" of the folder localCfgPath, chosen by the property currentDictionary) gives
 * their translation. A dictionary holds one entry a line, the English text and its translation
 * separated by a tab; "\n" stands for a line break, lines starting with '#' are comments. The
 * translation of "ENG" in a dictionary is the code of its language.
 */
public class LanguageCommon {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Extension of the dictionary files. */
	public static final String DICTIONARY_EXTENSION = ".dic";

	/** Dictionaries read, by file. */
	private static final Map<File, Dictionary> dictionaries = new HashMap<File, Dictionary>();

	/**
	 * The entries of a dictionary file, with the date of the file when read.
	 */
	private static final class Dictionary {
		private final long lastModified;
		private final Map<String, String> entries;

		private Dictionary(long lastModified, Map<String, String> entries) {
			this.lastModified = lastModified;
			this.entries = entries;
		}
	}

	protected LanguageCommon() {
	}

	/**
	 * @return the text translated with the current dictionary, the text itself when there is no
	 *         dictionary or no translation
	 */
	public static String translate(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		String dictionaryName = thisLorratecApplicationCommon.getProperties("currentDictionary");
		// An empty property means no dictionary: texts stay in English.
		if (dictionaryName.isEmpty()) {
			return text;
		}
		String translation = lookup(getDictionaryFile(dictionaryName), text);
		return (translation == null) ? text : translation;
	}

	/**
	 * Translates a pattern with the current dictionary, then fills it like
	 * java.text.MessageFormat: translateMessage("{0} files", 3).
	 */
	public static String translateMessage(String pattern, Object... arguments) {
		// The pattern is translated before it is filled, so the dictionary holds the placeholders:
		// "{0} files". As in MessageFormat, a single apostrophe in a translation starts quoted
		// text.
		return MessageFormat.format(translate(pattern), arguments);
	}

	/**
	 * @return the code of the language of the current dictionary ("ENG" without dictionary)
	 */
	public static String getMyLanguage() {
		// Gives "ENG" itself when there is no dictionary or it does not translate "ENG".
		return translate("ENG");
	}

	/**
	 * @param dictionaryName the name of a dictionary file of the folder localCfgPath
	 * @return the translation of the text in that dictionary, null when the dictionary does not
	 *         exist or has no translation for the text
	 */
	public static String getTranslationOf(String text, String dictionaryName) {
		return lookup(getDictionaryFile(dictionaryName), text);
	}

	/**
	 * @return the file of a dictionary of the folder localCfgPath
	 */
	protected static File getDictionaryFile(String dictionaryName) {
		return new File(thisLorratecApplicationCommon.getProperties("localCfgPath"), dictionaryName);
	}

	/**
	 * @return the translation of the text in the dictionary file, null if none
	 */
	protected static String lookup(File dictionaryFile, String text) {
		Dictionary dictionary = getDictionary(dictionaryFile);
		return (dictionary == null) ? null : dictionary.entries.get(text);
	}

	private static Dictionary getDictionary(File file) {
		// A missing file is not cached, so a dictionary added later is found on the next call.
		if (!file.isFile()) {
			return null;
		}
		// The file is read under the lock, so one dictionary is never read by two threads at once.
		synchronized (dictionaries) {
			Dictionary dictionary = dictionaries.get(file);
			// A failed read is cached too, as an empty dictionary with the file's date, and is
			// tried again only once the file changes.
			if (dictionary == null || dictionary.lastModified != file.lastModified()) {
				dictionary = readDictionary(file);
				dictionaries.put(file, dictionary);
			}
			return dictionary;
		}
	}

	private static Dictionary readDictionary(File file) {
		Map<String, String> entries = new HashMap<String, String>();
		// The date is taken before reading, so a write during the read changes the date and the
		// file is read again next time.
		long lastModified = file.lastModified();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				// Only a '#' at the start of a line marks a comment.
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				int tab = line.indexOf('\t');
				// Skips lines without a tab or with an empty English text; later tabs belong to
				// the translation.
				if (tab <= 0) {
					continue;
				}
				// When the same English text appears twice, the last line wins.
				entries.put(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1)));
			}
		} catch (IOException e) {
			LOGGER.error("Cannot read the dictionary " + file.getAbsolutePath(), e);
		}
		return new Dictionary(lastModified, entries);
	}

	private static String unescape(String s) {
		// "\n" is the only escape.
		return s.replace("\\n", "\n");
	}
}
