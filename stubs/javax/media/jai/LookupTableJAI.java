// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.LookupTableJAI: byte lookup tables for
// the lookup operation.
package javax.media.jai;

/**
 * One byte table per band, indexed by the source value. The arrays are kept, not copied, so a
 * change to them shows in the next lookup.
 */
public class LookupTableJAI {

	private final byte[][] data;

	/** A single table, used for every band. */
	public LookupTableJAI(byte[] data) {
		this(new byte[][] {data});
	}

	/** One table per band. */
	public LookupTableJAI(byte[][] data) {
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException("JAI: empty lookup table");
		}
		for (byte[] band : data) {
			if (band == null || band.length == 0) {
				throw new IllegalArgumentException("JAI: empty lookup table band");
			}
		}
		this.data = data;
	}

	public int getNumBands() {
		return data.length;
	}

	/**
	 * The unsigned table entry of band for value; values beyond the table read its first or last
	 * entry.
	 */
	public int lookup(int band, int value) {
		byte[] table = data[band];
		// Out-of-range values read the first or last entry here; JAI indexes the table directly
		// and fails on them.
		int index = Math.max(0, Math.min(table.length - 1, value));
		return table[index] & 0xFF;
	}
}
