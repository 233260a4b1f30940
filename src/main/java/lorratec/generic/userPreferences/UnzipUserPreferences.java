/*
 * Reads an archive written by ZipUserPreferences into one UserPreferences, eagerly in the
 * constructor. Every file entry is read whole as UTF-8 text. The properties entry becomes
 * UserProperty objects, with "#" comments attached. Each entry under the presets folder becomes a
 * PresetData whose category and name come from its path.
 */
package lorratec.generic.userPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lorratec.generic.userPreferences.UserProperty.UserPropertyOwner;
import lorratec.util.ConfigurationFileCommon;

/**
 * Reads user preferences from a ZIP archive written by {@link ZipUserPreferences}. The
 * properties and presets read are owned by a user (not set yet), have no id and belong to the
 * site given.
 */
public class UnzipUserPreferences {

	private final String site;
	private final UserPreferences userPreferences = new UserPreferences();

	public UnzipUserPreferences(File zipFile, String site) throws IOException, ConfigurationFileCommon.ParsingException {
		this.site = site;
		// This constructor closes the file stream it opens.
		try (InputStream in = new FileInputStream(zipFile)) {
			read(in);
		}
	}

	public UnzipUserPreferences(InputStream zipStream, String site) throws IOException, ConfigurationFileCommon.ParsingException {
		this.site = site;
		// The caller keeps the stream: neither this constructor nor read closes it.
		read(zipStream);
	}

	/**
	 * @return the preferences read from the archive
	 */
	public UserPreferences getUserPreferences() {
		return userPreferences;
	}

	private void read(InputStream in) throws IOException, ConfigurationFileCommon.ParsingException {
		ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			String name = entry.getName();
			// Entries that match neither case are read and then dropped.
			String content = new String(readEntry(zip), StandardCharsets.UTF_8);
			if (name.equals(ZipUserPreferences.PROPERTIES_ENTRY)) {
				readProperties(content);
			} else if (name.startsWith(ZipUserPreferences.PRESETS_FOLDER)) {
				// Strips the folder prefix, leaving "category/name.extension".
				readPreset(name.substring(ZipUserPreferences.PRESETS_FOLDER.length()), content);
			}
		}
	}

	private static byte[] readEntry(ZipInputStream zip) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// The stream returns -1 at the end of the current entry, not of the archive, which ends
		// this loop.
		while ((read = zip.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * Reads "name = value" lines; the "#" lines just before a property make its comment.
	 */
	private void readProperties(String content) throws IOException, ConfigurationFileCommon.ParsingException {
		// Comment lines seen since the last property. They are taken by the next property, or
		// dropped by a non-comment line.
		final List<String> pendingComment = new ArrayList<String>();
		final List<UserProperty> properties = new ArrayList<UserProperty>();
		ConfigurationFileCommon file = new ConfigurationFileCommon(new BufferedReader(new StringReader(content)));
		file.setTrailingCommentsAllowed(false);
		file.load(property -> {
			// Example: "# a" then "# b" directly above "x = 1" give x the comment "a\nb".
			String comment = pendingComment.isEmpty() ? "" : String.join("\n", pendingComment);
			pendingComment.clear();
			// The id and owner id are empty, and the property is owned by a user, described as
			// "Imported".
			properties.add(new UserProperty("", property.getName(), property.getValue(), comment, UserPropertyOwner.USER, "", "Imported", site));
			return true;
		}, line -> {
			String trimmed = line.trim();
			if (trimmed.startsWith("#")) {
				pendingComment.add(trimmed.substring(1).trim());
			} else {
				// A non-comment line passed here, such as a blank one, breaks the run, so only
				// comments directly above a property attach to it.
				pendingComment.clear();
			}
			return true;
		}, false);
		userPreferences.addProperties(properties);
	}

	/**
	 * @param path "category/name.extension"
	 */
	private void readPreset(String path, String content) throws IOException {
		int slash = path.indexOf('/');
		// Skips paths with no category ("/x"), no slash, or no file name ("a/").
		if (slash <= 0 || slash == path.length() - 1) {
			return;
		}
		String category = path.substring(0, slash);
		String fileName = path.substring(slash + 1);
		int dot = fileName.lastIndexOf('.');
		// Only a dot after the first character starts an extension, so ".cfg" stays the whole
		// name. Then "My%20set.txt" decodes to "My set".
		String encodedName = (dot > 0) ? fileName.substring(0, dot) : fileName;
		String name = URLDecoder.decode(encodedName, StandardCharsets.UTF_8.name());
		PresetData preset = new PresetData(UserPropertyOwner.USER, "", "Imported", "", name, category, content, site);
		userPreferences.addPresets(Collections.singletonList(preset));
	}
}
