package lorratec.util.geometry.floodfill;

import lorratec.util.geometry.PixelPosition3D;

/**
 * Decides whether a flood fill may take a pixel.
 *
 * @param <T> the type of the pixel values of the image source
 */
public interface FloodFillCheckCondition<T> {

	/**
	 * @param imageSource the image the fill runs on
	 * @param point the pixel to test
	 * @return true when the pixel belongs to the filled region
	 */
	boolean checkPoint(ImageSource<T> imageSource, PixelPosition3D point);
}
