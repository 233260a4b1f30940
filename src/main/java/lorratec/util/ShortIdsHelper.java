/*
 * Maps long ids to short ids built from the prefix and a counter, trimmed through
 * StringUtilities.end with length 8. Two tables hold both directions. A queue in creation order
 * evicts the oldest pair once more than the configured number is kept, freeing its short id for
 * reuse.
 */
package lorratec.util;

import java.util.Hashtable;
import java.util.Vector;

public final class ShortIdsHelper {

	private int shortIdsToKeep;

	private Hashtable shortIds = new Hashtable();
	private Hashtable longIds = new Hashtable();
	private Vector lastComputedIds = new Vector();

	private String prefix = "";

	public ShortIdsHelper(String prefix, int maxValueToKeep) {
		this.prefix = prefix;
		this.shortIdsToKeep = maxValueToKeep;
	}

	public String computeShortId(String id) {
		String result = (String) longIds.get(id);

		if (result != null) {
			return result;
		}

		// The counter restarts at 0 on each call and takes the first free candidate: with prefix
		// "S" and "S0", "S1" in use, the result is "S2".
		int counter = 0;
		do {
			result = StringUtilities.end(prefix + counter++, 8);
		} while (shortIds.get(result) != null); // trouve un id qui ne soit pas
												// déjà utilisé

		shortIds.put(result, id);
		longIds.put(id, result);
		lastComputedIds.addElement(result);

		// With a limit of 2, the third new id evicts the first pair from both tables.
		if (lastComputedIds.size() > shortIdsToKeep) {
			String shortIdToRemove = (String) lastComputedIds.elementAt(0);
			String longIdToRemove = (String) shortIds.get(shortIdToRemove);

			shortIds.remove(shortIdToRemove);
			longIds.remove(longIdToRemove);
			lastComputedIds.removeElementAt(0);
		}

		return result;
	}

}
