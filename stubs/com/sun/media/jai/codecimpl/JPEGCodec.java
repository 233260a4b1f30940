// Stand-in for Java Advanced Imaging (JAI) codec, com.sun.media.jai.codecimpl.JPEGCodec: a JPEG
// encoder built on the ImageIO JPEG writer.
package com.sun.media.jai.codecimpl;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;

/**
 * Creates JPEG encoders writing to an output stream.
 */
public final class JPEGCodec {

	private JPEGCodec() {
	}

	/**
	 * An encoder of the format name ("JPEG") writing to out with the quality of param (its default
	 * when param is null).
	 */
	public static ImageEncoder createImageEncoder(String name, OutputStream out, JPEGEncodeParam param) {
		if (!"JPEG".equalsIgnoreCase(name) && !"JPG".equalsIgnoreCase(name)) {
			throw new IllegalArgumentException("JAI codec: no encoder for format " + name);
		}
		return new JPEGEncoder(out, param == null ? new JPEGEncodeParam() : param);
	}

	private static final class JPEGEncoder implements ImageEncoder {
		private final OutputStream out;
		private final JPEGEncodeParam param;

		JPEGEncoder(OutputStream out, JPEGEncodeParam param) {
			this.out = out;
			this.param = param;
		}

		@Override
		public void encode(RenderedImage image) throws IOException {
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
			if (!writers.hasNext()) {
				throw new IOException("No ImageIO JPEG writer");
			}
			ImageWriter writer = writers.next();
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			iwp.setCompressionQuality(param.getQuality());
			ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
			try {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(toJpegImage(image), null, null), iwp);
				ios.flush();
			} finally {
				writer.dispose();
				ios.close();
			}
		}

		/**
		 * JPEG holds 8-bit gray or RGB without alpha; other images are drawn into an RGB image
		 * first.
		 */
		private static RenderedImage toJpegImage(RenderedImage image) {
			ColorModel cm = image.getColorModel();
			int bands = image.getSampleModel().getNumBands();
			boolean direct = cm != null && !cm.hasAlpha() && image.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE
					&& (bands == 1 || bands == 3) && !(cm instanceof java.awt.image.IndexColorModel);
			if (direct) {
				return image;
			}
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			try {
				g.drawRenderedImage(image, java.awt.geom.AffineTransform.getTranslateInstance(-image.getMinX(),
						-image.getMinY()));
			} finally {
				g.dispose();
			}
			return rgb;
		}
	}
}
