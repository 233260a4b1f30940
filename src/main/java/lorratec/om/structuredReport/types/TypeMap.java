/*
 * Looks up entries of a fixed MapElement table either by defined term or by type code, and uses an
 * invalid value as the fallback code. Subclasses pass the table and the invalid value to the
 * constructor. Both lookups go through ArrayUtilities.find with a Condition that compares one
 * field.
 */
package lorratec.om.structuredReport.types;

import lorratec.util.ArrayUtilities;
import lorratec.util.Condition;

/**
 * Type map, providing a mapping between type information (String/int) and
 * notation/nickname
 */
class TypeMap {

	private MapElement[] map;

	private int invalidValue = 0;

	protected TypeMap(MapElement[] map, int invalidValue) {
		this.map = map;
		this.invalidValue = invalidValue;
	}

	public boolean isValid(int syntaxValue) {
		return syntaxValue != invalidValue && findMapElement(syntaxValue) != null;
	}

	/**
	 * A null term returns null here, so getType(null) yields the invalid value.
	 */
	protected MapElement findMapElement(final String definedTerm) {
		if (definedTerm == null)
			return null;

		return (MapElement) ArrayUtilities.find(map, new Condition() {
			public boolean test(Object object) {
				return ((MapElement) object).getDefinedTerm().equals(definedTerm);
			}
		});
	}

	protected MapElement findMapElement(final int type) {
		return (MapElement) ArrayUtilities.find(map, new Condition() {
			public boolean test(Object object) {
				return ((MapElement) object).getType() == type;
			}
		});
	}

	public int getType(String definedTerm) {
		MapElement elt = findMapElement(definedTerm);
		if (elt == null)
			return invalidValue;
		else
			return elt.getType();
	}

	public String getName(int type) {
		MapElement elt = findMapElement(type);
		// An unknown code falls back to the entry for the invalid value. The table must contain
		// that entry, otherwise this recursion never ends; getNickname below relies on the same
		// entry.
		if (elt == null)
			return getName(invalidValue);
		else
			return elt.getDefinedTerm();
	}

	public String getNickname(int type) {
		MapElement elt = findMapElement(type);
		if (elt == null)
			return getNickname(invalidValue);
		else
			return elt.getNickname();
	}
}
