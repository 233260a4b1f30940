package lorratec.om;

/**
 * Size in pixels and pixel spacing of the first image of a study, used to display the studies of
 * a hanging protocol at a common physical scale.
 */
public class StudyResolutionSize {

	/**
	 * Every field is 0 or null until it is set; a pixel spacing of 0 means it was never given.
	 */
	private int width;
	private int height;
	private float pixelSpacingX;
	private float pixelSpacingY;
	private String indexingName;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public float getPixelSpacingX() {
		return pixelSpacingX;
	}

	public void setPixelSpacingX(float pixelSpacingX) {
		this.pixelSpacingX = pixelSpacingX;
	}

	public float getPixelSpacingY() {
		return pixelSpacingY;
	}

	public void setPixelSpacingY(float pixelSpacingY) {
		this.pixelSpacingY = pixelSpacingY;
	}

	public String getIndexingName() {
		return indexingName;
	}

	public void setIndexingName(String indexingName) {
		this.indexingName = indexingName;
	}

	/**
	 * @return the number of pixels of the image
	 */
	public long getArea() {
		// The cast to long comes before the multiplication: 50000 x 50000 = 2,500,000,000 would
		// overflow an int, whose maximum is 2,147,483,647.
		return (long) width * height;
	}

	@Override
	public String toString() {
		// For example "StudyResolutionSize[512x512, 0.5x0.5, name]".
		return "StudyResolutionSize[" + width + "x" + height + ", " + pixelSpacingX + "x" + pixelSpacingY + ", " + indexingName + "]";
	}
}
