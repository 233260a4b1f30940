// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.CompositeDescriptor: the "composite" operation.
package javax.media.jai.operator;

/**
 * Blends source1 over source2 with the alpha image of source1 (the operation "composite").
 */
public final class CompositeDescriptor {

	/** The result has no alpha band. */
	public static final CompositeDestAlpha NO_DESTINATION_ALPHA = new CompositeDestAlpha("NO_DESTINATION_ALPHA");

	/**
	 * JAI also defines DESTINATION_ALPHA_FIRST and DESTINATION_ALPHA_LAST, which this stub lacks.
	 */
	private CompositeDescriptor() {
	}
}
