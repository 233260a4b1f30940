// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.TransposeDescriptor: the "transpose" operation.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Flips an image or turns it by a quarter, half or three quarter turn, clockwise.
 */
public final class TransposeDescriptor {

	/** Top and bottom swapped. */
	public static final TransposeType FLIP_VERTICAL = new TransposeType("FLIP_VERTICAL");
	/** Left and right swapped. */
	public static final TransposeType FLIP_HORIZONTAL = new TransposeType("FLIP_HORIZONTAL");
	/** Turned 90 degrees clockwise. */
	public static final TransposeType ROTATE_90 = new TransposeType("ROTATE_90");
	/** Turned 180 degrees. */
	public static final TransposeType ROTATE_180 = new TransposeType("ROTATE_180");
	/** Turned 270 degrees clockwise. */
	public static final TransposeType ROTATE_270 = new TransposeType("ROTATE_270");

	private TransposeDescriptor() {
	}

	/**
	 * JAI also has FLIP_DIAGONAL and FLIP_ANTIDIAGONAL, which this stub lacks.
	 */
	public static RenderedOp create(RenderedImage source0, TransposeType type, RenderingHints hints) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(source0);
		pb.add(type);
		return JAI.create("transpose", pb, hints);
	}
}
