// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.CompositeDestAlpha: whether the "composite" operation adds an alpha band.
package javax.media.jai.operator;

/**
 * Where the result of a composite keeps its alpha; the instances are the constants of
 * CompositeDescriptor.
 */
public final class CompositeDestAlpha {

	private final String name;

	/**
	 * JAI's CompositeDestAlpha extends EnumeratedParameter and also holds an int value; this stub
	 * keeps only the name.
	 */
	CompositeDestAlpha(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
