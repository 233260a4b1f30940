/*
 * Shrinks an image file to fit within a target width and height, keeping its aspect ratio and
 * never enlarging it, and returns the result as JPEG bytes. The public overloads take a path or a
 * File and decode it with ImageIO. The private one draws the image with bicubic interpolation onto
 * an RGB canvas and encodes it.
 */
package telvetro.entity.tmas.coloredImage;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

public class ImageResizerJAI {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public byte[] resize(String img, int targetWidth, int targetHeight) throws IOException {
		return resize(new File(img), targetWidth, targetHeight);
	}

	public byte[] resize(File f, int targetWidth, int targetHeight) throws IOException {
		return resize(ImageIO.read(f), targetWidth, targetHeight);
	}

	private byte[] resize(BufferedImage originalImage, int targetWidth, int targetHeight) throws IOException {
		byte[] image = new byte[0];

		// An image ImageIO cannot decode yields an empty array rather than an exception.
		if(originalImage != null) {

			double scale = getImageScale(originalImage.getWidth(), originalImage.getHeight(), targetWidth, targetHeight);

			// Sizes are truncated: 1000x600 into 300x300 gives scale 0.3 and an output of 300x180.
			int width = (int) (originalImage.getWidth() * scale);
			int height = (int) (originalImage.getHeight() * scale);

			// An RGB canvas drops any alpha channel before JPEG encoding.
			BufferedImage outputImage = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics2d = outputImage.createGraphics();
			graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics2d.drawImage(originalImage, 0, 0, width, height, null);
			graphics2d.dispose();

			// encode the resized image as JPEG and return it back as byte[]
			try(ByteArrayOutputStream encoderOutputStream = new ByteArrayOutputStream()) {
				ImageIO.write(outputImage, "jpg", encoderOutputStream);
				image = encoderOutputStream.toByteArray();
			}
		} else {
			LOGGER.error("Cound not decode image with ImageIO");
		}

		return image;
	}

	private double getImageScale(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {

		float scaleFactorWidth = 1.0f;
		// -1 leaves that axis unconstrained; each ratio is capped at 1, and the smaller one wins
		// so both sides fit.
		if (targetWidth != -1) {
			scaleFactorWidth = Math.min(1f, targetWidth / (float) sourceWidth);
		}

		float scaleFactorHeight = 1.0f;
		if (targetHeight != -1) {
			scaleFactorHeight = Math.min(1f, targetHeight / (float) sourceHeight);
		}

		return Math.min(scaleFactorHeight, scaleFactorWidth);
	}
}
