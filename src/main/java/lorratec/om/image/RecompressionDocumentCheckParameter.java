package lorratec.om.image;

/**
 * Size and depth of one image of a document, taken before and after a recompression so that the
 * recompressed images can be checked against the original ones.
 */
public class RecompressionDocumentCheckParameter {

	private final int width;
	private final int height;
	private final int depth;

	public RecompressionDocumentCheckParameter(int width, int height, int depth) {
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * @return true when the other image has the same width, height and depth
	 */
	public boolean compare(RecompressionDocumentCheckParameter other) {
		// A null argument gives false rather than an exception. All three values must match
		// exactly; there is no tolerance.
		return other != null && width == other.width && height == other.height && depth == other.depth;
	}

	@Override
	public String toString() {
		// Gives, for example, "512x512x16".
		return width + "x" + height + "x" + depth;
	}
}
