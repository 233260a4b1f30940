package com.lorratec.core.utils;

/**
 * Helpers for the java.util.prefs preferences.
 */
public final class PreferencesUtils {

	private PreferencesUtils() {
	}

	/**
	 * @param clazz a class
	 * @return the absolute path of the preferences node of the class's package, the node that
	 *         {@code Preferences.userNodeForPackage(clazz)} gives (e.g. "/lorratec/awt")
	 */
	public static String nodeName(final Class<?> clazz) {
		// Classes in the unnamed package have an empty package name; java.util.prefs keeps them
		// under the node "/<unnamed>".
		final String packageName = clazz.getPackageName();
		if (packageName.isEmpty()) {
			return "/<unnamed>";
		}
		// For example, "com.lorratec.gui" gives "/com/lorratec/gui".
		return "/" + packageName.replace('.', '/');
	}
}
