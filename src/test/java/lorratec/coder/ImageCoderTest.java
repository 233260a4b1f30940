package lorratec.coder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

/**
 * Rescaling the image of an interactive session to the partner's size.
 */
class ImageCoderTest {

	@Test
	void anImageOfCustomTypeIsRescaled() {
		// RGB bytes in R, G, B order: a layout that has no standard BufferedImage type
		ComponentColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		// A 400 by 300 raster of three byte bands, matching the color model.
		BufferedImage image = new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(400, 300), false, null);
		assertEquals(BufferedImage.TYPE_CUSTOM, image.getType());

		// The target is half of 400 by 300, and the result must have exactly that size.
		BufferedImage scaled = ImageCoder.rescale(image, new Dimension(200, 150), 0.5);

		assertEquals(200, scaled.getWidth());
		assertEquals(150, scaled.getHeight());
	}
}
