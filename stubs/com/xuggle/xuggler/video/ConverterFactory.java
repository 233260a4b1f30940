// Stand-in for Xuggler (com.xuggle.xuggler.video.ConverterFactory): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Makes converters between pictures and images of type {@link BufferedImage#TYPE_3BYTE_BGR}.
 */
public class ConverterFactory {

	/** The converter to and from {@link BufferedImage#TYPE_3BYTE_BGR} images, the only one there is. */
	private static final String XUGGLER_BGR_24 = "XUGGLER-BGR-24";

	private ConverterFactory() {
	}

	/**
	 * Makes a converter for pictures of the given pixel format and size.
	 *
	 * @param converterDescriptor {@link #XUGGLER_BGR_24}
	 * @throws IllegalArgumentException for another descriptor
	 */
	public static IConverter createConverter(String converterDescriptor, IPixelFormat.Type pictureType, int pictureWidth,
			int pictureHeight) {
		// Only the BGR-24 converter exists here, and any other descriptor throws; Xuggler also
		// offers ARGB-32 converters, and keeps its descriptor constants public, unlike the private
		// one above.
		if (!XUGGLER_BGR_24.equals(converterDescriptor)) {
			throw new IllegalArgumentException("no converter \"" + converterDescriptor + "\", only " + XUGGLER_BGR_24);
		}
		return new BgrConverter(pictureType, pictureWidth, pictureHeight);
	}

	/**
	 * Makes a converter for pictures of the format and size of the given one.
	 */
	public static IConverter createConverter(String converterDescriptor, IVideoPicture picture) {
		return createConverter(converterDescriptor, picture.getPixelType(), picture.getWidth(), picture.getHeight());
	}

	/**
	 * Converts with FFmpeg's swscale where the picture is not BGR24 of the needed size.
	 */
	private static class BgrConverter implements IConverter {

		private final IPixelFormat.Type pictureType;
		private final int pictureWidth;
		private final int pictureHeight;
		private IVideoResampler toBgr;
		private IVideoResampler fromBgr;

		BgrConverter(IPixelFormat.Type pictureType, int pictureWidth, int pictureHeight) {
			this.pictureType = pictureType;
			this.pictureWidth = pictureWidth;
			this.pictureHeight = pictureHeight;
		}

		@Override
		public BufferedImage toImage(IVideoPicture picture) {
			if (picture == null || !picture.isComplete()) {
				throw new IllegalArgumentException("The picture is " + (picture == null ? "null" : "not complete"));
			}
			int w = picture.getWidth();
			int h = picture.getHeight();
			IVideoPicture bgr = picture;
			if (picture.getPixelType() != IPixelFormat.Type.BGR24) {
				toBgr = resampler(toBgr, w, h, IPixelFormat.Type.BGR24, w, h, picture.getPixelType());
				bgr = IVideoPicture.make(IPixelFormat.Type.BGR24, w, h);
				if (toBgr.resample(bgr, picture) < 0) {
					throw new IllegalArgumentException("cannot convert " + picture + " to BGR24");
				}
			}
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
			byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			bgr.get(0, pixels, 0, pixels.length);
			return image;
		}

		@Override
		public IVideoPicture toPicture(BufferedImage image, long timeStamp) {
			BufferedImage bgrImage = image;
			if (image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
				bgrImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = bgrImage.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
			}
			int w = bgrImage.getWidth();
			int h = bgrImage.getHeight();
			byte[] pixels = ((DataBufferByte) bgrImage.getRaster().getDataBuffer()).getData();
			IVideoPicture bgr = IVideoPicture.make(IPixelFormat.Type.BGR24, w, h);
			bgr.put(pixels, 0, 0, pixels.length);
			bgr.setComplete(true, IPixelFormat.Type.BGR24, w, h, timeStamp);
			if (pictureType == IPixelFormat.Type.BGR24 && w == pictureWidth && h == pictureHeight) {
				return bgr;
			}
			fromBgr = resampler(fromBgr, pictureWidth, pictureHeight, pictureType, w, h, IPixelFormat.Type.BGR24);
			IVideoPicture picture = IVideoPicture.make(pictureType, pictureWidth, pictureHeight);
			if (fromBgr.resample(picture, bgr) < 0) {
				throw new IllegalArgumentException("cannot convert a " + w + "x" + h + " image to " + pictureType);
			}
			return picture;
		}

		/**
		 * The resampler kept when it fits, else a new one.
		 */
		private static IVideoResampler resampler(IVideoResampler kept, int outW, int outH, IPixelFormat.Type outType,
				int inW, int inH, IPixelFormat.Type inType) {
			if (kept != null && kept.getOutputWidth() == outW && kept.getOutputHeight() == outH
					&& kept.getOutputPixelFormat() == outType && kept.getInputWidth() == inW && kept.getInputHeight() == inH
					&& kept.getInputPixelFormat() == inType) {
				return kept;
			}
			IVideoResampler made = IVideoResampler.make(outW, outH, outType, inW, inH, inType);
			if (made == null) {
				throw new IllegalArgumentException("cannot convert " + inType + " " + inW + "x" + inH + " to " + outType);
			}
			return made;
		}
	}
}
