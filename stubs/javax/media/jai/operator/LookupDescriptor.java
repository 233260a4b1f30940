// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.LookupDescriptor: the "lookup" operation.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

/**
 * Maps the samples of an image through a lookup table.
 */
public final class LookupDescriptor {

	private LookupDescriptor() {
	}

	public static RenderedOp create(RenderedImage source0, LookupTableJAI table, RenderingHints hints) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(source0);
		pb.add(table);
		return JAI.create("lookup", pb, hints);
	}
}
