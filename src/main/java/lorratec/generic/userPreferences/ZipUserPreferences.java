package lorratec.generic.userPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lorratec.generic.userPreferences.PresetData.PresetDataList;

/**
 * Writes user preferences as a ZIP archive, read back by {@link UnzipUserPreferences}:
 * <ul>
 * <li>{@value #PROPERTIES_ENTRY}: the properties, one "name = value" line each, its comment on
 * a "#" line before it;</li>
 * <li>{@value #PRESETS_FOLDER}&lt;category&gt;/&lt;name&gt;&lt;extension&gt;: one entry per preset
 * holding its content, the name URL-encoded, the extension the first one of the category.</li>
 * </ul>
 */
public class ZipUserPreferences {

	/** Entry holding the properties. */
	static final String PROPERTIES_ENTRY = "user.lorratec.cfg";
	/** Folder holding the presets, one sub-folder per category. */
	static final String PRESETS_FOLDER = "presets/";
	/** Extension of the presets of a category without known extension. */
	static final String DEFAULT_EXTENSION = ".preset";

	private final UserPreferences userPreferences;
	private final Map<String, List<String>> extensionMapping;

	/**
	 * @param userPreferences the preferences to write
	 * @param extensionMapping the file extensions of each preset category
	 */
	public ZipUserPreferences(UserPreferences userPreferences, Map<String, List<String>> extensionMapping) {
		this.userPreferences = userPreferences;
		this.extensionMapping = extensionMapping;
	}

	/**
	 * Writes the archive into the file.
	 */
	public void generateZip(File destination) throws IOException {
		// This method closes the file; the stream overload only finishes the archive.
		try (OutputStream out = new FileOutputStream(destination)) {
			generateZip(out);
		}
	}

	/**
	 * Writes the archive into the stream; the stream is left open.
	 */
	public void generateZip(OutputStream out) throws IOException {
		// Entry names are written in UTF-8, because category names are put in the path without
		// encoding.
		ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
		zip.putNextEntry(new ZipEntry(PROPERTIES_ENTRY));
		zip.write(buildPropertiesText().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();

		for (PresetDataList list : userPreferences.getPresets().values()) {
			String category = list.getCategory();
			String extension = getExtension(category);
			for (PresetData preset : list.getPresets()) {
				// The preset name is URL-encoded, so that a "/" cannot create a sub-folder: "a/b
				// c" becomes "a%2Fb+c". The category is used as it stands.
				zip.putNextEntry(new ZipEntry(PRESETS_FOLDER + category + "/" + encode(preset.getName()) + extension));
				// A preset without content still gets an entry, which is empty.
				String content = (preset.getProperties() == null) ? "" : preset.getProperties();
				zip.write(content.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		// finish writes the central directory but leaves the caller's stream open.
		zip.finish();
	}

	private String buildPropertiesText() {
		StringBuilder text = new StringBuilder();
		for (UserProperty property : userPreferences.getProperties()) {
			String comment = property.getComment();
			if (comment != null && !comment.trim().isEmpty()) {
				// Each comment line gets its own "# " prefix, so a multi-line comment never turns
				// into a property line. A blank comment writes nothing.
				for (String line : comment.split("\r?\n")) {
					text.append("# ").append(line).append('\n');
				}
			}
			// Each property must stay on one line: "\r" is dropped and "\n" becomes a space, so
			// "a\r\nb" is written as "a b". A null value is written as empty.
			String value = (property.getValue() == null) ? "" : property.getValue().replace("\r", "").replace("\n", " ");
			text.append(property.getName()).append(" = ").append(value).append('\n');
		}
		return text.toString();
	}

	private String getExtension(String category) {
		// The category is lower-cased before the look-up, so the mapping keys must be lower case.
		// A null mapping or a null category gives the default extension.
		List<String> extensions = (extensionMapping == null || category == null) ? null : extensionMapping.get(category.toLowerCase());
		if (extensions == null || extensions.isEmpty()) {
			return DEFAULT_EXTENSION;
		}
		String extension = extensions.get(0);
		// "dcm" becomes ".dcm" and ".dcm" is kept. Only the first extension of the list is used.
		return extension.startsWith(".") ? extension : "." + extension;
	}

	private static String encode(String name) throws UnsupportedEncodingException {
		return URLEncoder.encode(name == null ? "" : name, StandardCharsets.UTF_8.name());
	}
}
