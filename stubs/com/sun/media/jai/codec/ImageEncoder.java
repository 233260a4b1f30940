// Stand-in for Java Advanced Imaging (JAI) codec, com.sun.media.jai.codec.ImageEncoder: writes an
// image to the stream it was created for.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Encodes images to an output stream.
 */
public interface ImageEncoder {

	/**
	 * Only encode here. JAI's interface also declares getParam, setParam and getOutputStream.
	 */
	void encode(RenderedImage image) throws IOException;
}
