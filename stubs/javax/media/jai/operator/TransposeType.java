// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.TransposeType: the kinds of flip and quarter turn.
package javax.media.jai.operator;

/**
 * One kind of transposition; the instances are the constants of TransposeDescriptor and are
 * compared by reference.
 */
public final class TransposeType {

	private final String name;

	/**
	 * JAI's TransposeType extends EnumeratedParameter and also holds an int value; only the name
	 * is kept here.
	 */
	TransposeType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
