package lorratec.util.geometry.floodfill;

import java.util.List;

import lorratec.util.geometry.PixelPosition3D;

/**
 * Tells which pixels a flood fill may step to from a pixel.
 */
public interface FloodFillTopology {

	/**
	 * @param point a pixel
	 * @return the neighbours of the pixel, inside the image
	 */
	List<PixelPosition3D> getNeighbours(PixelPosition3D point);
}
