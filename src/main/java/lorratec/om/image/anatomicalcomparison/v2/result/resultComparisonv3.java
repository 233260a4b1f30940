package lorratec.om.image.anatomicalcomparison.v2.result;

/**
 * Best translation found between two maximum intensity projections, in pixels: x across, y
 * along the patient axis.
 */
public class resultComparisonv3 {

	private final int xValue;
	private final int yValue;

	/**
	 * The offsets are stored as given, with no range check, so negative shifts are kept.
	 */
	public resultComparisonv3(int xValue, int yValue) {
		this.xValue = xValue;
		this.yValue = yValue;
	}

	public int getxValue() {
		return xValue;
	}

	public int getyValue() {
		return yValue;
	}

	@Override
	public String toString() {
		return "resultComparisonv3[x=" + xValue + ", y=" + yValue + "]";
	}
}
