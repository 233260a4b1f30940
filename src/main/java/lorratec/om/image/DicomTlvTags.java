package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;

/**
 * The DICOM data dictionary: name, value representation and multiplicity of each attribute tag.
 * <p>
 * The dictionary is read once, on first use, from the dcmtk dictionary file "dicom.dic" that the
 * DICOM tools use too: in the folder of the "localToolPath" property, else the file named by the
 * DCMDICTPATH environment variable, else the one of the installed dcmtk data package. Lines have
 * the form {@code (gggg,eeee) VR Keyword VM Version}; a group or element may be a range
 * ({@code 6000-60FF} for the even values, {@code -o-} for the odd ones, {@code -u-} for all).
 * A tag is an int {@code group << 16 | element}.
 */
public final class DicomTlvTags {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * These tags have the top bit set and are negative ints; getGroup uses >>> so their group
	 * still reads as FFFE.
	 */
	public static final int ATTRIBUTE_TAG_ITEM = 0xFFFEE000;
	public static final int ATTRIBUTE_TAG_ITEMDELIMITATIONITEM = 0xFFFEE00D;
	public static final int ATTRIBUTE_TAG_SEQUENCEDELIMITATIONITEM = 0xFFFEE0DD;
	public static final int ATTRIBUTE_TAG_PIXEL_DATA = 0x7FE00010;

	/** group of the private tags that the software writes, with creator "LORRATEC" */
	private static final int LORRATEC_PRIVATE_GROUP = 0x0029;

	private static final String DICTIONARY_FILE = "dicom.dic";

	/**
	 * Definition of one attribute of the dictionary.
	 */
	public static class DicomTlvDefinition {
		private final int tag;
		private final String keyword;
		private final String valueRepresentation;
		private final String valueMultiplicity;
		private final boolean retired;

		public DicomTlvDefinition(int tag, String keyword, String valueRepresentation, String valueMultiplicity, boolean retired) {
			this.tag = tag;
			this.keyword = keyword;
			this.valueRepresentation = valueRepresentation;
			this.valueMultiplicity = valueMultiplicity;
			this.retired = retired;
		}

		/**
		 * @return the tag of the dictionary entry; for a range of tags (overlay groups, ...) the
		 *         first tag of the range
		 */
		public int getTag() {
			return tag;
		}

		/** @return the DICOM keyword, for example "PatientName" */
		public String getKeyword() {
			return keyword;
		}

		/** @return the attribute name, for example "Patient Name" */
		public String getName() {
			return keywordToName(keyword);
		}

		/**
		 * @return the value representation; one that depends on the context is given as the
		 *         possible ones separated by a comma, for example "US,SS" or "OB,OW"
		 */
		public String getValueRepresentation() {
			return valueRepresentation;
		}

		public String getValueMultiplicity() {
			return valueMultiplicity;
		}

		public boolean isRetired() {
			return retired;
		}

		@Override
		public String toString() {
			return tagToString(tag) + " " + keyword + " (" + valueRepresentation + ")";
		}
	}

	/** an entry covering a range of groups and elements */
	private static final class RangeEntry {
		final int groupMin, groupMax, elementMin, elementMax;
		final char groupParity, elementParity;
		final DicomTlvDefinition definition;

		RangeEntry(int[] group, char groupParity, int[] element, char elementParity, DicomTlvDefinition definition) {
			this.groupMin = group[0];
			this.groupMax = group[1];
			this.groupParity = groupParity;
			this.elementMin = element[0];
			this.elementMax = element[1];
			this.elementParity = elementParity;
			this.definition = definition;
		}

		boolean matches(int group, int element) {
			return inRange(group, groupMin, groupMax, groupParity) && inRange(element, elementMin, elementMax, elementParity);
		}

		private static boolean inRange(int value, int min, int max, char parity) {
			if (value < min || value > max) {
				return false;
			}
			switch (parity) {
			case 'e':
				// Even parity is counted from the lower bound: for 6000-60FF, 6000, 6002 ... 60FE
				// match and 6001 does not.
				return (value - min) % 2 == 0;
			case 'o':
				// The values are 0..FFFF from getGroup and getSubGroup, never negative, so % 2 ==
				// 1 reliably finds odd values.
				return value % 2 == 1;
			// 'u' and any other mark accept every value in the range.
			default:
				return true;
			}
		}
	}

	private static final class Dictionary {
		final Map<Integer, DicomTlvDefinition> byTag = new HashMap<>();
		final List<RangeEntry> ranges = new ArrayList<>();
		final Map<String, Integer> byName = new HashMap<>();
	}

	/** Lazy holder: the dictionary is read on first use. */
	private static final class Holder {
		/**
		 * The class loads on the first use of DICTIONARY, which reads the file once and
		 * thread-safely. The result, even an empty dictionary, is kept; the file is not searched
		 * for again.
		 */
		static final Dictionary DICTIONARY = load();
	}

	/**
	 * The private tags that the software writes in its own private block.
	 */
	private static final Map<Integer, DicomTlvDefinition> LORRATEC_PRIVATE_DEFINITIONS;
	static {
		// These definitions need no dictionary file. Only getDicomTlvDefinitionForPrivate reads
		// them; getDefinition never does. Element 0x0001 gives tag 0x00290001.
		Map<Integer, DicomTlvDefinition> map = new HashMap<>();
		addPrivate(map, 0x0000, "PrivateInstanceNumber", "IS");
		addPrivate(map, 0x0001, "OriginalRescaleIntercept", "DS");
		addPrivate(map, 0x0002, "OriginalPixelRepresentation", "US");
		addPrivate(map, 0x0003, "PixelValuesShift", "SS");
		addPrivate(map, 0x0004, "PrivateAcquisitionNumber", "US");
		LORRATEC_PRIVATE_DEFINITIONS = Collections.unmodifiableMap(map);
	}

	private static void addPrivate(Map<Integer, DicomTlvDefinition> map, int element, String keyword, String vr) {
		int tag = computeTag(LORRATEC_PRIVATE_GROUP, element);
		map.put(tag, new DicomTlvDefinition(tag, keyword, vr, "1", false));
	}

	private DicomTlvTags() {
	}

	// ------------------------------------------------------------------------
	// tag arithmetic
	// ------------------------------------------------------------------------

	public static int computeTag(int group, int element) {
		// Each part is masked to 16 bits: computeTag(0x0010, 0x0020) is 0x00100020, and higher
		// bits of an argument are dropped.
		return ((group & 0xFFFF) << 16) | (element & 0xFFFF);
	}

	public static int getGroup(int tag) {
		return (tag >>> 16) & 0xFFFF;
	}

	public static int getSubGroup(int tag) {
		return tag & 0xFFFF;
	}

	/**
	 * @return the tag as "gggg,eeee", for example "0010,0020", the form the dcmtk tools take
	 */
	public static String tagToString(int tag) {
		// Upper case, four zero-padded digits each: 0x00100020 gives "0010,0020".
		return String.format("%04X,%04X", getGroup(tag), getSubGroup(tag));
	}

	/**
	 * @return the tag as "(gggg,eeee)", for example "(0010,0020)"
	 */
	public static String toString(int tag) {
		return "(" + tagToString(tag) + ")";
	}

	/**
	 * Reads a tag written as "(gggg,eeee)", "gggg,eeee", "ggggeeee" or "0xggggeeee" (hexadecimal),
	 * or as the keyword or name of the attribute.
	 *
	 * @throws DicomTlvException when the text is none of these
	 */
	public static int stringToTag(String tagString) throws DicomTlvException {
		if (tagString == null) {
			throw new DicomTlvException("No DICOM tag given");
		}
		try {
			// The hexadecimal forms are tried first; only text that fails to parse is looked up as
			// a name.
			return fullStringToTag(tagString);
		} catch (DicomTlvException e) {
			Integer tag = lookUpName(tagString);
			if (tag == null) {
				throw new DicomTlvException("\"" + tagString + "\" is neither a DICOM tag nor a known attribute name");
			}
			return tag;
		}
	}

	/**
	 * Reads a tag written with both its group and element: "(gggg,eeee)", "gggg,eeee",
	 * "ggggeeee" or "0xggggeeee", in hexadecimal.
	 *
	 * @throws DicomTlvException when the text is not of this form
	 */
	public static int fullStringToTag(String tagString) throws DicomTlvException {
		if (tagString == null) {
			throw new DicomTlvException("No DICOM tag given");
		}
		String s = tagString.trim();
		if (s.startsWith("(") && s.endsWith(")")) {
			// Parentheses are removed only when both are present.
			s = s.substring(1, s.length() - 1).trim();
		}
		try {
			int comma = s.indexOf(',');
			if (comma >= 0) {
				// With a comma, each side may have fewer digits and its own "0x": "10,20" gives
				// 0x00100020.
				return computeTag(parseHex(s.substring(0, comma)), parseHex(s.substring(comma + 1)));
			}
			if (s.startsWith("0x") || s.startsWith("0X")) {
				s = s.substring(2);
			}
			// Without a comma exactly eight digits are needed, so "100020" is rejected.
			if (s.length() != 8) {
				throw new NumberFormatException("8 hexadecimal digits expected");
			}
			// The text is parsed as a long and then cast, so "FFFEE000" becomes the negative int
			// ATTRIBUTE_TAG_ITEM instead of failing as an int overflow.
			return (int) Long.parseLong(s, 16);
		} catch (NumberFormatException e) {
			throw new DicomTlvException("\"" + tagString + "\" is not a DICOM tag", e);
		}
	}

	private static int parseHex(String s) {
		s = s.trim();
		if (s.startsWith("0x") || s.startsWith("0X")) {
			s = s.substring(2);
		}
		int value = Integer.parseInt(s, 16);
		// Integer.parseInt accepts a sign, so "-1" must be rejected here; "10000" is over 16 bits.
		if (value < 0 || value > 0xFFFF) {
			throw new NumberFormatException(s + " is not a 16 bit value");
		}
		return value;
	}

	// ------------------------------------------------------------------------
	// dictionary look-ups
	// ------------------------------------------------------------------------

	/**
	 * @return the definition of the tag, or null when the dictionary has none
	 */
	public static DicomTlvDefinition getDefinition(int tag) {
		Dictionary dictionary = Holder.DICTIONARY;
		// Exact entries win. Ranges are then tried in file order and the first match is returned.
		DicomTlvDefinition definition = dictionary.byTag.get(tag);
		if (definition != null) {
			return definition;
		}
		int group = getGroup(tag);
		int element = getSubGroup(tag);
		for (RangeEntry range : dictionary.ranges) {
			if (range.matches(group, element)) {
				return range.definition;
			}
		}
		return null;
	}

	public static DicomTlvDefinition getDefinition(int group, int element) {
		return getDefinition(computeTag(group, element));
	}

	/**
	 * @return the definition of a private tag that the software writes in its private block, or
	 *         null for another tag
	 */
	public static DicomTlvDefinition getDicomTlvDefinitionForPrivate(Integer tag) {
		// The Integer parameter lets null give null instead of failing on unboxing.
		return tag == null ? null : LORRATEC_PRIVATE_DEFINITIONS.get(tag);
	}

	/**
	 * @return the name of the attribute, for example "Patient Name", or null for an unknown tag
	 */
	public static String getName(int tag) {
		DicomTlvDefinition definition = getDefinition(tag);
		return definition == null ? null : definition.getName();
	}

	public static String getName(int group, int element) {
		return getName(computeTag(group, element));
	}

	/**
	 * @param name a keyword ("PatientName") or a name ("Patient Name"), in any case
	 * @return the tag of that attribute
	 * @throws IllegalArgumentException when no attribute has that name
	 */
	public static int forName(String name) {
		Integer tag = lookUpName(name);
		if (tag == null) {
			throw new IllegalArgumentException("Unknown DICOM attribute name: " + name);
		}
		return tag;
	}

	private static Integer lookUpName(String name) {
		if (name == null) {
			return null;
		}
		// Both sides are normalised, so "PatientName", "patient name" and "Patient_Name" find the
		// same tag.
		return Holder.DICTIONARY.byName.get(normaliseName(name));
	}

	private static String normaliseName(String name) {
		// Drops whitespace, "_", "'" and "-". Locale.ROOT keeps the lower-casing the same in every
		// default locale.
		return name.replaceAll("[\\s_'-]", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * Turns a keyword into a name: "PatientName" gives "Patient Name", "SOPInstanceUID" gives
	 * "SOP Instance UID".
	 */
	static String keywordToName(String keyword) {
		if (keyword == null) {
			return null;
		}
		// The "RETIRED_" prefix is dropped, so a retired attribute gets its plain name.
		String k = keyword.startsWith("RETIRED_") ? keyword.substring("RETIRED_".length()) : keyword;
		// Splits between a lower-case letter or digit and a capital, and before the last capital
		// of a run that is followed by a lower-case letter.
		return k.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
	}

	// ------------------------------------------------------------------------
	// loading
	// ------------------------------------------------------------------------

	private static Dictionary load() {
		Dictionary dictionary = new Dictionary();
		File file = findDictionaryFile();
		// With no file, every look-up returns null and stringToTag accepts only the hexadecimal
		// forms.
		if (file == null) {
			LOGGER.error("DicomTlvTags: no DICOM dictionary " + DICTIONARY_FILE + " found (localToolPath, DCMDICTPATH or dcmtk data); tags will have no name nor VR");
			return dictionary;
		}
		// ISO-8859-1 maps every byte to a character, so no byte of the file can fail to decode.
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			String line;
			while ((line = reader.readLine()) != null) {
				parseLine(line, dictionary);
			}
			LOGGER.info("DicomTlvTags: " + (dictionary.byTag.size() + dictionary.ranges.size()) + " attributes read from " + file);
		} catch (IOException e) {
			LOGGER.error("DicomTlvTags: cannot read the DICOM dictionary " + file, e);
		}
		return dictionary;
	}

	private static File findDictionaryFile() {
		// Candidates are tried in the order they are added: localToolPath, then DCMDICTPATH, then
		// the dcmtk data folders. The first existing file wins.
		List<File> candidates = new ArrayList<>();
		try {
			String localToolPath = thisLorratecApplication.getProperties("localToolPath");
			if (localToolPath != null && !localToolPath.isEmpty()) {
				candidates.add(new File(localToolPath, DICTIONARY_FILE));
			}
		} catch (Exception e) {
			LOGGER.debug("DicomTlvTags: no localToolPath property", e);
		}
		String dictPath = System.getenv("DCMDICTPATH");
		if (dictPath != null && !dictPath.isEmpty()) {
			// DCMDICTPATH may list several files with the platform separator; only those named
			// "dicom.dic" are used.
			for (String path : dictPath.split(File.pathSeparator)) {
				if (path.endsWith(DICTIONARY_FILE)) {
					candidates.add(new File(path));
				}
			}
		}
		// listFiles returns null when /usr/share is missing or unreadable. The order of the
		// folders is not defined.
		File[] dcmtkDataFolders = new File("/usr/share").listFiles((dir, name) -> name.startsWith("libdcmtk"));
		if (dcmtkDataFolders != null) {
			for (File folder : dcmtkDataFolders) {
				candidates.add(new File(folder, DICTIONARY_FILE));
			}
		}
		for (File candidate : candidates) {
			if (candidate.isFile()) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Reads one line "(gggg,eeee) VR Keyword VM Version"; comments and malformed lines are
	 * skipped. The first definition of a tag is kept.
	 */
	private static void parseLine(String line, Dictionary dictionary) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#") || !line.startsWith("(")) {
			return;
		}
		int close = line.indexOf(')');
		if (close < 0) {
			return;
		}
		String[] tagParts = line.substring(1, close).split(",");
		String[] fields = line.substring(close + 1).trim().split("\\s+");
		// Entries whose creator is written in quotes are skipped, as are lines without VR, keyword
		// and VM.
		if (tagParts.length != 2 || fields.length < 3 || tagParts[0].contains("\"") || tagParts[1].contains("\"")) {
			return;
		}
		try {
			// One-element arrays carry the parity back out of parseRange.
			char[] groupParity = new char[1];
			char[] elementParity = new char[1];
			int[] group = parseRange(tagParts[0].trim(), groupParity);
			int[] element = parseRange(tagParts[1].trim(), elementParity);
			String keyword = fields[1];
			String version = fields.length > 3 ? fields[3] : "";
			// An entry is retired if its keyword has the prefix or its version field contains
			// "retired" in any case.
			boolean retired = keyword.startsWith("RETIRED_") || version.toLowerCase(Locale.ROOT).contains("retired");
			// A range entry is keyed by its first tag, made from the two lower bounds.
			int tag = computeTag(group[0], element[0]);
			DicomTlvDefinition definition = new DicomTlvDefinition(tag, keyword, toValueRepresentation(fields[0]), fields[2], retired);
			if (group[0] == group[1] && element[0] == element[1]) {
				// putIfAbsent keeps the first definition of a tag that appears twice.
				dictionary.byTag.putIfAbsent(tag, definition);
			} else {
				dictionary.ranges.add(new RangeEntry(group, groupParity[0], element, elementParity[0], definition));
			}
			// A name maps to the first tag that carries it; for a range, to the first tag of the
			// range.
			dictionary.byName.putIfAbsent(normaliseName(keywordToName(keyword)), tag);
		} catch (NumberFormatException e) {
			// A line with a bound that is not hexadecimal is skipped, and the rest of the file is
			// still read.
			LOGGER.debug("DicomTlvTags: dictionary line skipped: " + line);
		}
	}

	/**
	 * "6000-60FF" is a range of even values from 6000, "0009-o-FFFF" of odd values, "0010-u-00FF"
	 * of all values.
	 */
	private static int[] parseRange(String text, char[] parity) {
		String[] bounds;
		// "-o-" and "-u-" are tested before "-" because they contain it as well.
		if (text.contains("-o-")) {
			parity[0] = 'o';
			bounds = text.split("-o-");
		} else if (text.contains("-u-")) {
			parity[0] = 'u';
			bounds = text.split("-u-");
		} else if (text.contains("-")) {
			parity[0] = 'e';
			bounds = text.split("-");
		} else {
			// A single value is a range of one, min equal to max, which parseLine stores as an
			// exact tag.
			parity[0] = 'u';
			bounds = new String[] { text, text };
		}
		// "6000-60FF" gives {0x6000, 0x60FF} with parity 'e'.
		return new int[] { Integer.parseInt(bounds[0].trim(), 16), Integer.parseInt(bounds[1].trim(), 16) };
	}

	/**
	 * The dcmtk dictionary writes the value representations that depend on the context in lower
	 * case; they are given here as the list of the possible ones.
	 */
	private static String toValueRepresentation(String vr) {
		// An upper-case VR such as "PN" is not listed and is returned as read.
		switch (vr) {
		case "xs":
			return "US,SS";
		case "ox":
		case "px":
			return "OB,OW";
		case "lt":
			return "US,SS,OW";
		case "up":
			return "UL";
		case "na":
			return "NONE";
		default:
			return vr;
		}
	}
}
