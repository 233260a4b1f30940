package lorratec.om.image.layer;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.dicomImage;
import lorratec.util.Language;
import lorratec.util.geometry.ImagePoint;

/**
 * Label showing the statistics (minimum, maximum, mean, standard deviation) of the pixels of a
 * region: a circle, a rectangle or a polygon, given by the subclasses.
 */
public abstract class BasicObjectROI extends BasicObjectLabel implements IBasicROI {

	private ROIData values = null;
	private boolean inEnhancementCurve = false;

	protected BasicObjectROI(ComplexObject objectOverlay) {
		// The label starts at image point (0,0) with one empty line. The actor treats an unfixed
		// label at (0,0) as not yet placed.
		super(new BasicObjectPoint(0, 0, objectOverlay), new String[] { "" }, objectOverlay);
	}

	/**
	 * @return the statistics of the pixels of the region in the image
	 */
	protected abstract ROIData compute(dicomImage di);

	/**
	 * @return the bounds of the region, in image pixels
	 */
	protected abstract Rectangle getRegionBounds();

	/**
	 * Computes the statistics, in Hounsfield units for a CT image, rescaled by slope and intercept for other images.
	 */
	@Override
	public void computeValues(dicomImage dicomImage) {
		// A null image clears the statistics rather than keeping stale ones.
		values = dicomImage == null ? null : compute(dicomImage);
		// A missing study falls back to slope and intercept rescaling, like any non-CT modality.
		if (values != null && dicomImage.getDicomStudy() != null && "CT".equals(dicomImage.getDicomStudy().getModality())) {
			values = values.computeHounsfieldValues(dicomImage);
		} else if (values != null) {
			values = values.computePhysicalValue(dicomImage);
		}
	}

	/**
	 * @return the last statistics computed, computed on the image of the object when none were
	 */
	@Override
	public ROIData getValues() {
		// The values are computed lazily. A compute that returns null is retried on every call.
		if (values == null && getComplexObject() != null && getComplexObject().getObjectOverlayParams().getObjectReferences() != null) {
			computeValues(getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage());
		}
		return values;
	}

	@Override
	public void setInEnhancementCurve(boolean inCurve) {
		this.inEnhancementCurve = inCurve;
	}

	@Override
	public boolean isInEnhancementCurve() {
		return inEnhancementCurve;
	}

	/**
	 * @return the lines of the label for the statistics
	 */
	public String[] computeLabelText() {
		// Only the last computed values are used here. Unlike getValues, nothing is computed on
		// demand.
		ROIData data = values;
		if (data == null || !data.areValuesAvailable()) {
			return new String[] { "" };
		}
		String unit = data.getValuesType().getUnit();
		String suffix = unit == null || unit.isEmpty() ? "" : " " + unit;
		return new String[] { Language.translate("Min") + ": " + data.getMin() + suffix,
				Language.translate("Max") + ": " + data.getMax() + suffix,
				Language.translate("Mean") + ": " + data.getMean() + suffix,
				Language.translate("Std dev") + ": " + data.getDeviation() + suffix };
	}

	/**
	 * Recomputes the statistics on the image and puts them in the label.
	 */
	public void updateValues(dicomImage di) {
		computeValues(di);
		getParams().setLabelText(computeLabelText());
	}

	/**
	 * Puts the label at the right of the region, at the height of its top.
	 */
	public void computeLabelPosition() {
		Rectangle bounds = getRegionBounds();
		double gap = ComplexObject.DEFAULT_GAP;
		if (getComplexObject() != null) {
			// Only the first gap factor is used, scaling the horizontal gap.
			gap *= getComplexObject().getGapFactors()[0];
		}
		// For bounds x=10, width=20, y=5 and a gap of 4, the label goes to (34, 5).
		getParams().getLabelPosition().getParams().setImagePoint(new ImagePoint(bounds.getMaxX() + gap, bounds.getMinY()));
	}

	/**
	 * Places the label and computes the first statistics.
	 */
	protected void finishROI() {
		computeLabelPosition();
		// The label is fixed so that the actor does not place it again at paint time.
		getParams().getLabelPosition().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		if (getComplexObject() != null && getComplexObject().getObjectOverlayParams().getObjectReferences() != null) {
			updateValues(getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage());
		}
	}

	@Override
	public List<Action> getActions() {
		return new ArrayList<Action>(getCommonActions());
	}

	/**
	 * Statistics over the pixels whose centre the test accepts, in the given bounds clipped to the
	 * image; the deviation is the population standard deviation. No pixel gives NaN values.
	 */
	protected static ROIData computeRegionValues(dicomImage di, Rectangle bounds, java.util.function.BiPredicate<Integer, Integer> inside) {
		int x0 = Math.max(bounds.x, 0);
		int y0 = Math.max(bounds.y, 0);
		// The loops are inclusive and the end is clipped to the last pixel index. For x=10,
		// width=4 and an image 12 wide, x1 = min(14, 11) = 11, so columns 10 and 11 are scanned.
		int x1 = Math.min(bounds.x + bounds.width, di.getWidth() - 1);
		int y1 = Math.min(bounds.y + bounds.height, di.getHeight() - 1);
		float min = Float.MAX_VALUE;
		// -Float.MAX_VALUE is the lowest float; Float.MIN_VALUE would be the smallest positive
		// one.
		float max = -Float.MAX_VALUE;
		double sum = 0;
		double sumSquares = 0;
		int count = 0;
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				if (inside.test(x, y)) {
					int value = di.getPixelRaster().getPixel(x, y);
					min = Math.min(min, value);
					max = Math.max(max, value);
					sum += value;
					// The cast to double comes before the multiply, so large pixel values cannot
					// overflow int.
					sumSquares += (double) value * value;
					count++;
				}
			}
		}
		// With no pixel accepted, count is 0 and mean and deviation become 0/0 = NaN.
		double mean = sum / count;
		// Rounding can make the variance slightly negative, so it is clamped to 0 before sqrt. For
		// values 2 and 4: mean 3, mean of squares 10, variance 1, deviation 1.
		double deviation = Math.sqrt(Math.max(0d, sumSquares / count - mean * mean));
		return new ROIData(min, max, (float) mean, (float) deviation);
	}
}
