package lorratec.util;

import java.util.Collection;
import java.util.Vector;

/**
 * A vector of strings (document or element ids for example), sent as is in the messages.
 */
public class StringVector extends Vector<String> {

	private static final long serialVersionUID = 1L;

	public StringVector() {
		super();
	}

	public StringVector(Collection<? extends String> strings) {
		super(strings);
	}

	/**
	 * @return this vector, as a plain vector of strings
	 */
	public Vector<String> getVector() {
		// No copy is made, so changes made through the returned vector change this one.
		return this;
	}
}
