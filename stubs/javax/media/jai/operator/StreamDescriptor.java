// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.StreamDescriptor: the "stream" operation, decoded with ImageIO.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.io.InputStream;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Decodes an image from a stream. Decoding parameters are not supported, so param must be null.
 */
public final class StreamDescriptor {

	private StreamDescriptor() {
	}

	/**
	 * JAI takes a SeekableStream here and accepts decoding parameters; this stub does not.
	 */
	public static RenderedOp create(InputStream stream, Object param, RenderingHints hints) {
		if (param != null) {
			throw new IllegalArgumentException("JAI: decoding parameters are not supported");
		}
		ParameterBlock pb = new ParameterBlock();
		pb.add(stream);
		pb.add(param);
		return JAI.create("stream", pb, hints);
	}
}
