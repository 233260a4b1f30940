/*
 * Integer position that is already in pixel space, so toPixelPosition ignores the viewer and
 * returns a copy.
 */
package lorratec.om.image;

public class Pixel3DPosition extends Position3D<Integer> {

	public Pixel3DPosition(int x, int y, int z) {
		super(x, y, z);
	}

	@Override
	public Pixel3DPosition toPixelPosition(ImageSliceViewer window) {
		return new Pixel3DPosition(getX(), getY(), getZ());
	}
}
