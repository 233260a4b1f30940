package lorratec.util.scanner;

import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;

import telvetro.util.scanner.test.ScannerSimulationExtension;

/**
 * Knows the scanners of the computer: the TWAIN sources, and the scanner simulation when its
 * extension is loaded.
 */
public class ScannerManager {

	private static ScannerManager instance = null;

	private ScannerManager() {
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized ScannerManager getInstance() {
		if (instance == null) {
			instance = new ScannerManager();
		}
		return instance;
	}

	/**
	 * @return the TWAIN sources (scanners) of the computer
	 */
	public TwainSource[] getSourcesList() {
		return TwainManager.listSources();
	}

	/**
	 * @return true when the computer has at least one TWAIN source
	 */
	public static boolean isTwainSource() {
		TwainSource[] sources = getInstance().getSourcesList();
		// A null list and an empty list both mean no source.
		return sources != null && sources.length > 0;
	}

	/**
	 * @return the scanner the scans are ordered to: the scanner simulation when its extension is
	 *         loaded and ready, null otherwise
	 */
	public IScanner getScanner() {
		// Only the scanner simulation is returned here, and never a TWAIN source. The shared
		// instance of its class is returned rather than the extension found, as soon as one loaded
		// extension of that class is ready.
		for (Extension extension : ExtensionManager.getExtensions()) {
			if (extension instanceof ScannerSimulationExtension && ((ScannerSimulationExtension) extension).isReady()) {
				return ScannerSimulationExtension.getInstance();
			}
		}
		return null;
	}
}
