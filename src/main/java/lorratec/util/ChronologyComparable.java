package lorratec.util;

import java.util.Calendar;

/**
 * An object that can be placed in time, so that a list of them can be sorted chronologically
 * (see {@link VectorUtilities#sortChronology(java.util.List, boolean)}).
 */
public interface ChronologyComparable {

	/**
	 * @return the date that places this object in time, null when unknown
	 */
	Calendar getDateToCompare();
}
