package lorratec.util;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Translation of the user texts (see {@link LanguageCommon}), in the current language or in a
 * given one, and the date format of the current language.
 */
public class Language extends LanguageCommon {

	/**
	 * The short date format of a language.
	 */
	public static class LocalDateFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;

		public LocalDateFormat(String pattern, Locale locale) {
			super(pattern, locale);
		}

		/**
		 * @return the date written in this format
		 */
		public String getFormattedDate(Date date) {
			return format(date);
		}
	}

	private Language() {
	}

	/**
	 * @param language a language code such as "FRA" (the translation of "ENG" in its dictionary)
	 * @return the text translated in the language, the text itself when no dictionary of the
	 *         language has a translation
	 */
	public static String translate(String text, String language) {
		return translateSpecific(text, language, null);
	}

	/**
	 * Translates with a dictionary of a given type: a dictionary whose file name holds the type
	 * (e.g. "publishCD"). Without type, the dictionaries holding "publishCD" are not used.
	 *
	 * @return the translation, the text itself when none is found
	 */
	public static String translateSpecific(String text, String language, String dictionaryType) {
		// English is the language of the code, so "ENG" returns the text without reading any
		// dictionary.
		if (text == null || text.isEmpty() || language == null || "ENG".equalsIgnoreCase(language)) {
			return text;
		}
		// The current dictionary is used directly, without scanning the folder.
		if (dictionaryType == null && language.equalsIgnoreCase(getMyLanguage())) {
			return translate(text);
		}
		File folder = new File(thisLorratecApplicationCommon.getProperties("localCfgPath"));
		// list() gives null when the folder is missing or cannot be read; the text is then
		// returned untranslated.
		String[] names = folder.list();
		if (names != null) {
			// list() gives no fixed order, so when two dictionaries of the language both translate
			// the text, either may win.
			for (String name : names) {
				if (!name.endsWith(DICTIONARY_EXTENSION)) {
					continue;
				}
				boolean typeMatches = (dictionaryType == null) ? !name.contains("publishCD") : name.contains(dictionaryType);
				File file = new File(folder, name);
				// A file's language is its own translation of "ENG", compared ignoring case.
				if (typeMatches && language.equalsIgnoreCase(lookup(file, "ENG"))) {
					String translation = lookup(file, text);
					if (translation != null) {
						return translation;
					}
				}
			}
		}
		return text;
	}

	/**
	 * @return the short date format of the language of the current dictionary
	 */
	public static LocalDateFormat getLocalDateFormat() {
		// Dictionary codes are matched as ISO 639 three-letter codes: "FRA" becomes "fra", French.
		String code = getMyLanguage().toLowerCase(Locale.ROOT);
		Locale locale = Locale.ENGLISH;
		for (Locale l : Locale.getAvailableLocales()) {
			try {
				// Only locales without a country match; getISO3Language throws when a locale has
				// no three-letter code.
				if (l.getCountry().isEmpty() && code.equals(l.getISO3Language())) {
					locale = l;
					break;
				}
			} catch (java.util.MissingResourceException e) {
				// a locale without 3-letter code cannot match
			}
		}
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		// A format that is not a SimpleDateFormat has no readable pattern, so year-month-day is
		// used.
		String pattern = (format instanceof SimpleDateFormat) ? ((SimpleDateFormat) format).toPattern() : "yyyy-MM-dd";
		return new LocalDateFormat(pattern, locale);
	}
}
