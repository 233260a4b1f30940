/*
 * Stand-in for the gnome TWAIN binding (SK.gnome.twain.TwainManager), which no registry serves
 * here. Plain stand-in: no TWAIN driver is reachable from this platform, so the list of sources is
 * empty (see TwainSource).
 */
package SK.gnome.twain;

/**
 * Entry point of the TWAIN binding: lists the data sources (scanners) of the computer.
 */
public final class TwainManager {

	private TwainManager() {
	}

	/** @return the TWAIN sources of the computer: none, no TWAIN driver being reachable here */
	public static TwainSource[] listSources() {
		return new TwainSource[0];
	}
}
