// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.KernelJAI: the weights of a
// convolution.
package javax.media.jai;

/**
 * A width x height kernel stored row by row, with the origin pixel that the result is written to.
 */
public class KernelJAI {

	/**
	 * JAI checks the same sizes; this stub adds no other kernel checks.
	 */
	private final int width;
	private final int height;
	private final int xOrigin;
	private final int yOrigin;
	private final float[] data;

	public KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] data) {
		if (width < 1 || height < 1 || data == null || data.length < width * height) {
			throw new IllegalArgumentException("JAI: kernel data do not fill " + width + "x" + height);
		}
		this.width = width;
		this.height = height;
		this.xOrigin = xOrigin;
		this.yOrigin = yOrigin;
		this.data = data.clone();
	}

	/** A kernel with its origin at the centre, (width / 2, height / 2). */
	public KernelJAI(int width, int height, float[] data) {
		this(width, height, width / 2, height / 2, data);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getXOrigin() {
		return xOrigin;
	}

	public int getYOrigin() {
		return yOrigin;
	}

	/** A copy of the weights, row by row. */
	public float[] getKernelData() {
		return data.clone();
	}

	float getElement(int x, int y) {
		return data[y * width + x];
	}
}
