package lorratec.util.scanner;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

import lorratec.generic.thisLorratecApplication;

/**
 * Rotates a scanned image and writes it where the scan is imported from (last_scan.jpg in the
 * local temporary folder).
 */
public class ImageRotation {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private BufferedImage image;

	/**
	 * @param image the image to rotate
	 */
	public ImageRotation(Image image) {
		// The image is copied at its own size into an RGB image, so rotate always works on a
		// BufferedImage.
		this.image = toRgb(image, image.getWidth(null), image.getHeight(null), new AffineTransform());
	}

	/**
	 * Rotates the image around its centre; the result is sized to hold the whole rotated image
	 * (width and height are exchanged by a quarter turn).
	 *
	 * @param angle the angle in radians, clockwise
	 */
	public void rotate(double angle) {
		double sin = Math.abs(Math.sin(angle));
		double cos = Math.abs(Math.cos(angle));
		int width = image.getWidth();
		int height = image.getHeight();
		// The new size is the bounding box of the rotated image. For 100x50 turned by a quarter
		// turn (cos 0, sin 1), it is 50x100. At 45 degrees, both sides are about (100 + 50) *
		// 0.707 = 106.
		int newWidth = (int) Math.round(width * cos + height * sin);
		int newHeight = (int) Math.round(height * cos + width * sin);
		AffineTransform transform = new AffineTransform();
		// The transforms apply to the image in reverse order. Its centre is moved to the origin,
		// it is rotated, and then it is moved to the centre of the new canvas.
		transform.translate(newWidth / 2.0, newHeight / 2.0);
		transform.rotate(angle);
		transform.translate(-width / 2.0, -height / 2.0);
		image = toRgb(image, newWidth, newHeight, transform);
	}

	private static BufferedImage toRgb(Image source, int width, int height, AffineTransform transform) {
		// TYPE_INT_RGB has no alpha channel, so the result can be written as JPEG by saveOnDisk.
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The whole canvas is painted first, so the corners the rotated image does not cover are
		// not left as the new image's zeroed pixels.
		g.fillRect(0, 0, width, height);
		g.drawImage(source, transform, null);
		g.dispose();
		return result;
	}

	/**
	 * @return the image, rotated
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Writes the image as last_scan.jpg in the local temporary folder, the file the scan is
	 * imported from.
	 */
	public void saveOnDisk() {
		File file = new File(thisLorratecApplication.getProperties("localTempPath"), "last_scan.jpg");
		try {
			ImageIO.write(image, "jpg", file);
		} catch (IOException e) {
			LOGGER.error("Cannot write the rotated scan to " + file.getPath(), e);
			// After a failed write the file is removed, so no partial or older last_scan.jpg is
			// left to be imported.
			if (file.exists() && !file.delete()) {
				LOGGER.error("Cannot delete the previous scan " + file.getPath());
			}
		}
	}
}
