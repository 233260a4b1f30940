/*
 * Reads remote-search permissions as boolean application properties, each false when unset.
 * "remoteSearchPermission" acts as a master switch: when it is true every specific check returns
 * true; otherwise each feature falls back to its own property.
 */
package lorratec.util;

import lorratec.generic.thisLorratecApplication;

public final class RemoteSearchPermissionUtils {

	/**
	 * Private constructor: only the static checks are meant to be used.
	 */
	private RemoteSearchPermissionUtils() {

	}

	public static boolean isGlobalRemoteSearchAllowed() {
		return thisLorratecApplication.getBooleanProperty("remoteSearchPermission", false);
	}

	public static boolean isSpotlightSearchRemotePermissionAllowed() {
		return isGlobalRemoteSearchAllowed()
				|| thisLorratecApplication.getBooleanProperty("search.remote.spotLightPermission", false);
	}

	public static boolean isSearchPresetRemotePermissionAllowed() {
		return isGlobalRemoteSearchAllowed()
				|| thisLorratecApplication.getBooleanProperty("search.remote.presetPermission", false);
	}

	public static boolean isSearchButtonRemotePermissionAllowed() {
		return isGlobalRemoteSearchAllowed()
				|| thisLorratecApplication.getBooleanProperty("search.remote.searchButtonPermission", false);
	}

	public static boolean isAutoSearchForHistoryRemotePermissionAllowed() {
		return isGlobalRemoteSearchAllowed()
				|| thisLorratecApplication.getBooleanProperty("autoRemoteSearchForHistory", false);
	}
}
