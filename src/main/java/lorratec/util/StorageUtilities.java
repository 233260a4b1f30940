/*
 * Parses storage URLs of the forms "DB:path", "FILE:path" and "LIB:library:path", where an "R-O:"
 * marker flags read-only. Null or text starting with "NULL" means no storage. The methods extract
 * the path, the storage method and the marker, add the marker, and ask the library's extensions
 * for a medium name.
 */
package lorratec.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;

/**
 * Simple utilities functions for communication between client and server.
 */
public final class StorageUtilities {

	public static String getDirectoryFromUrl(String url) {
		File path = StorageUtilities.getFileFromUrl(url);
		// Null when the URL yields no file name.
		if (path == null) {
			return null;
		}
		return path.getParent();
	}

	public static FileRO getFileFromUrl(String url) {
		String fileName = StorageUtilities.getFileNameFromUrl(url);
		if (fileName != null) {
			// The read-only flag comes from the URL marker, not from the file system.
			return new FileRO(fileName, StorageUtilities.isUrlReadOnly(url));
		}
		return null;
	}

	/**
	 * from "DB:path" to "path", without the read-only marker
	 */
	public static String getFileNameFromUrl(String url) {
		if ((url == null) || url.startsWith("NULL"))
			return null;
		if (url.startsWith("DB:")) {
			// Example: "DB:R-O:/data/a.db" gives "/data/a.db".
			return StringUtilities.replace(url.substring(3).trim(), "R-O:", "");
		} else if (url.startsWith("FILE:")) {
			return StringUtilities.replace(url.substring(5).trim(), "R-O:", "");
		} else if (url.startsWith("LIB:")) {
			// The library name runs to the next colon after "LIB:": "LIB:tape1:R-O:/x" gives "/x";
			// no second colon gives null.
			int i = url.indexOf(":", 4);
			if (i == -1) {
				return null;
			}
			return StringUtilities.replace(url.substring(i + 1).trim(), "R-O:", "");
		} else {
			// An unknown prefix: the whole string is taken as the path.
			return StringUtilities.replace(url, "R-O:", "");
		}
	}

	public static String readOnlyzeUrl(String url) {
		if (url == null) {
			return null;
		}

		FileRO f = StorageUtilities.getFileFromUrl(url);
		// URLs already read-only or without a file name are returned unchanged.
		if ((f != null) && (f.isReadOnly() == false)) {
			if (url.startsWith("DB:")) {
				url = "DB:R-O:" + url.substring(3);
			} else if (url.startsWith("FILE:")) {
				url = "FILE:R-O:" + url.substring(5);
			} else if (url.startsWith("LIB:")) {
				int i = url.indexOf(":", 4);
				if (i == -1) {
					return null;
				}
				// Example: "LIB:tape1:/x" becomes "LIB:tape1:R-O:/x".
				url = url.substring(0, i) + ":R-O:" + url.substring(i + 1);
			} else {
				// Unknown prefix: logged and returned unchanged.
				System_Out_Display.addSaveError(
						"Storage.readOnlyzeUrl: url is not suitable for read-only transformation [" + url + "]");
			}
		}
		return url;
	}

	public static boolean isUrlReadOnly(String url) {
		// The marker counts anywhere in the string, not only after the prefix.
		return ((url != null) && url.contains("R-O:"));
	}

	public static String getStorageMethodFromUrl(String url) {
		if (url == null || (url != null && url.startsWith("NULL")))
			return null;
		if (url.startsWith("DB:")) {
			return "DB:";
		} else if (url.startsWith("FILE:")) {
			return "FILE:";
		} else if (url.startsWith("LIB:")) {
			int i = url.indexOf(":", 4);
			if (i == -1) {
				return url;
			}
			// Example: "LIB:tape1:/x" gives "LIB:tape1".
			return url.substring(0, i).trim();
		} else
			return "DB:";
	}

	public static String getMediaFromUrl(String url) throws IOException {
		if ((url == null) || (url != null && url.startsWith("NULL")))
			return null;

		if (url.startsWith("DB:")) {
			return null;
		} else if (url.startsWith("FILE:")) {
			return null;
		} else if (url.startsWith("LIB:")) {
			int i = url.indexOf(":", 4);
			// The library name is the text between "LIB:" and the next colon.
			String lib = url.substring(4, i);
			List<Extension> ext = ExtensionManager.getExtension(lib);
			if (ext.isEmpty()) {
				System_Out_Display.addSaveError("Storage.getMediaFromUrl: incorrect destination [" + lib + "]");
				throw new IOException("Storage.getMediaFromUrl: incorrect destination [" + lib + "]");
			}
			String name = null;
			try {
				String[] args = new String[1];
				args[0] = "GET_MEDIUM_NAME";
				// Each extension is asked in turn; name is overwritten each time, so the last
				// answer wins, and a null result is turned into an IOException like any other
				// failure.
				for (i = 0; i < ext.size(); i++) {
					name = (String) ext.get(i)
							.execute(new couple<String, String[]>(
									StringUtilities.replace(url, "R-O:", ""), args));
				}
				if (name != null)
					return name;
				throw new Exception();
			} catch (Throwable t) {
				System_Out_Display.addSaveError(t, "Storage.getMediaFromUrl: destination [" + lib + "]");
				throw new IOException("Storage.getMediaFromUrl: destination [" + lib + "] : " + t.toString());
			}
		} else
			return null;
	}

	public static boolean testFileExists(String name, String value, boolean realTapes) {
		if ((value != null) && (("url".equalsIgnoreCase(name)) || ("urlBackup".equalsIgnoreCase(name)))) {
			// Only "url" and "urlBackup" are checked; read-only URLs, and LIB URLs when realTapes
			// is set, always pass. False only when a path resolves and does not exist.
			if ((value.contains("R-O:") == false) && ((realTapes == false) || !value.startsWith("LIB:"))) {
				File f = getFileFromUrl(value);
				if ((f != null) && (f.exists() == false)) {
					return false;
				}
			}
		}
		return true;
	}

}
