// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.ConstantDescriptor: the "constant" operation.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * An image of the given size with one value per band; the class of the values (Byte, Short,
 * Integer, Float, Double) gives the data type.
 */
public final class ConstantDescriptor {

	private ConstantDescriptor() {
	}

	public static RenderedOp create(Float width, Float height, Number[] bandValues, RenderingHints hints) {
		ParameterBlock pb = new ParameterBlock();
		pb.add(width);
		pb.add(height);
		pb.add(bandValues);
		return JAI.create("constant", pb, hints);
	}
}
