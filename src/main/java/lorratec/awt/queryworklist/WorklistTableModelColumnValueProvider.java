/*
 * Computes one column's cell value from a worklist entry.
 */
package lorratec.awt.queryworklist;

import lorratec.worklist.WkObject;

interface WorklistTableModelColumnValueProvider {
	Object getValue(WkObject wko);
}
