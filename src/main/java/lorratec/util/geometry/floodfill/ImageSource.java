package lorratec.util.geometry.floodfill;

import lorratec.util.geometry.PixelPosition3D;

/**
 * A stack of images that a flood fill reads and writes: one value per pixel position, x in
 * [0, getXmax()), y in [0, getYmax()) and z (the image index) in [0, getZmax()).
 *
 * @param <T> the type of the pixel values
 */
public interface ImageSource<T> {

	T getValue(PixelPosition3D point);

	/**
	 * A flood fill marks pixels through this, so a later getValue at the same point is expected to
	 * give that value back.
	 */
	void setValue(PixelPosition3D point, T value);

	/** The number of pixels along x. */
	int getXmax();

	/** The number of pixels along y. */
	int getYmax();

	/** The number of images. */
	int getZmax();
}
