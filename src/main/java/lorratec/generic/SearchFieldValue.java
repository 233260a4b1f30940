package lorratec.generic;

import java.io.Serializable;
import java.util.Objects;

/**
 * One value typed in a search field, with the comparison it stands for: 0 for "equal" (the text
 * is matched), 1 for "greater or equal", 2 for "lower or equal" (bounds of a range).
 */
public class SearchFieldValue implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * toString tells only 1 and 2 apart; any other value is shown as the bare text, like "equal".
	 */
	private final int operator;
	private String text;

	/**
	 * An "equal" value.
	 */
	public SearchFieldValue(String text) {
		this(0, text);
	}

	/**
	 * @param operator 0 equal, 1 greater or equal, 2 lower or equal
	 * @param text the text typed, never null afterwards
	 */
	public SearchFieldValue(int operator, String text) {
		this.operator = operator;
		// A null text is replaced by an empty one, so getText never returns null and a null text
		// equals an empty one.
		this.text = (text == null) ? "" : text;
	}

	public int getOperator() {
		return operator;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = (text == null) ? "" : text;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchFieldValue)) {
			return false;
		}
		SearchFieldValue other = (SearchFieldValue) obj;
		return operator == other.operator && Objects.equals(text, other.text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(operator, text);
	}

	@Override
	public String toString() {
		switch (operator) {
		case 1:
			return ">=" + text;
		case 2:
			return "<=" + text;
		default:
			return text;
		}
	}

	@Override
	public SearchFieldValue clone() {
		// Built anew from operator and text; the String is immutable, so sharing it is enough.
		return new SearchFieldValue(operator, text);
	}
}
