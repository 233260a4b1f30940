/*
 * Holds a mutable, serializable pair whose equality and hash follow both values, with null allowed
 * in either slot.
 */
package lorratec.util;

import java.io.Serializable;

/**
 * A pair of objects, the first and the second element.
 *
 * @param <X> type of the first element
 * @param <Y> type of the second element
 */
public class couple<X, Y> implements Serializable {

	private static final long serialVersionUID = -2367430431867546423L;

	protected X first = null;
	protected Y second = null;

	public couple(X f, Y s) {
		first = f;
		second = s;
	}

	public X getFirst() {
		return first;
	}

	public Y getSecond() {
		return second;
	}

	public void setFirst(X theFirst) {
		first = theFirst;
	}

	public void setSecond(Y theSecond) {
		second = theSecond;
	}

	public String toString() {
		String s = "(";
		// A failing element toString prints a placeholder instead, so one bad element does not
		// stop the printing.
		try {
			s += (first != null) ? first.toString() : "Null";
		} catch (Exception e) {
			s += "ImpossibleToDisplay";
		}
		s += ",";
		try {
			s += (second != null) ? second.toString() : "Null";
		} catch (Exception e) {
			s += "ImpossibleToDisplay";
		}
		s += ")";
		return s;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj) {
		// Any couple subclass may match; each element compares with equals, and null matches only
		// null.
		if (!(obj instanceof couple))
			return false;
		couple c = (couple) obj;
		return (first == null ? c.first == null : first.equals(c.first))
				&& (second == null ? c.second == null : second.equals(c.second));
	}

	@Override
	public int hashCode() {
		// Null counts as 0, so (null, null) gives 31 * (31 * 7) = 6727.
		int hash = 7;
		hash = 31 * hash + (first != null ? first.hashCode() : 0);
		hash = 31 * hash + (second != null ? second.hashCode() : 0);
		return hash;
	}
}
