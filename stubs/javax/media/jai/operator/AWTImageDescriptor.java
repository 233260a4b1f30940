// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.AWTImageDescriptor: the "awtimage" operation.
package javax.media.jai.operator;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Turns an AWT image into an operation source.
 */
public final class AWTImageDescriptor {

	private AWTImageDescriptor() {
	}

	public static RenderedOp create(Image awtImage, RenderingHints hints) {
		ParameterBlock pb = new ParameterBlock();
		pb.add(awtImage);
		return JAI.create("awtimage", pb, hints);
	}
}
