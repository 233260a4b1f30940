// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.operator.FileLoadDescriptor: the "fileload" operation, decoded with ImageIO.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Reads an image file. Decoding parameters are not supported, so param must be null; with
 * checkFileLocally the file must be readable.
 */
public final class FileLoadDescriptor {

	private FileLoadDescriptor() {
	}

	public static RenderedOp create(String fileName, Object param, Boolean checkFileLocally, RenderingHints hints) {
		// JAI takes an ImageDecodeParam here; this stub throws for any non-null param.
		if (param != null) {
			throw new IllegalArgumentException("JAI: decoding parameters are not supported");
		}
		ParameterBlock pb = new ParameterBlock();
		pb.add(fileName);
		pb.add(param);
		pb.add(checkFileLocally);
		return JAI.create("fileload", pb, hints);
	}
}
