// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.ScaleDescriptor: the "scale" operation.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Resizes an image by xScale and yScale, then moves it by xTrans and yTrans pixels.
 */
public final class ScaleDescriptor {

	private ScaleDescriptor() {
	}

	public static RenderedOp create(RenderedImage source0, Float xScale, Float yScale, Float xTrans, Float yTrans,
			Interpolation interpolation, RenderingHints hints) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(source0);
		pb.add(xScale);
		pb.add(yScale);
		pb.add(xTrans);
		pb.add(yTrans);
		pb.add(interpolation);
		return JAI.create("scale", pb, hints);
	}
}
