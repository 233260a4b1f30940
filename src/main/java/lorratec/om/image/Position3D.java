/*
 * Stores a point as three mutable coordinates of one numeric type; each subclass decides how
 * toPixelPosition maps them to a pixel position for a given slice viewer.
 */
package lorratec.om.image;

/**
 * Position in a 3D space with coordinates of the given numeric type.
 */
public abstract class Position3D<SPACE_TYPE extends Number> {

	private SPACE_TYPE x;

	private SPACE_TYPE y;

	private SPACE_TYPE z;

	/**
	 * Leaves x, y and z null until their setters are called.
	 */
	public Position3D()
	{
		super();
	}

	protected Position3D(SPACE_TYPE x, SPACE_TYPE y, SPACE_TYPE z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public SPACE_TYPE getX() {
		return x;
	}

	public SPACE_TYPE getY() {
		return y;
	}

	public SPACE_TYPE getZ() {
		return z;
	}

	public void setX(SPACE_TYPE x) {
		this.x = x;
	}

	public void setY(SPACE_TYPE y) {
		this.y = y;
	}

	public void setZ(SPACE_TYPE z) {
		this.z = z;
	}

	public abstract Pixel3DPosition toPixelPosition(ImageSliceViewer source);

}
