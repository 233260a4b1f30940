/*
 * Stand-in for the gnome TWAIN binding (SK.gnome.twain.TwainSource), which no registry serves
 * here. Plain stand-in: no TWAIN driver is reachable from this platform, so no source is ever
 * found; the type exists so that the scanner code runs and lists nothing. The project's scanner
 * simulation (telvetro.util.scanner.test.ScannerSimulationExtension) stays the way to try scanning.
 */
package SK.gnome.twain;

/**
 * A TWAIN data source (scanner), named by its product name.
 */
public class TwainSource {

	private final String productName;

	TwainSource(String productName) {
		this.productName = productName;
	}

	/** @return the product name of the source, as shown in source lists */
	@Override
	public String toString() {
		return productName;
	}
}
