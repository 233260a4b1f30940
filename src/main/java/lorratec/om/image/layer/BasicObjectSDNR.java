package lorratec.om.image.layer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.geometry.ImagePoint;

/**
 * Signal difference to noise ratio between a phantom region and a background region:
 * |mean(phantom) - mean(background)| / standard deviation(background), shown in a label with an
 * arrow to the phantom region.
 */
public abstract class BasicObjectSDNR extends BasicObjectLabel {

	protected BasicObjectSDNR(ComplexObject objectOverlay) {
		// The label starts at (0,0) with one placeholder line; updateSDNR sets the real text and
		// adaptArrowExtremity the arrow.
		super(new BasicObjectPoint(0, 0, objectOverlay), new String[] { "" }, objectOverlay);
	}

	@Override
	protected BasicObjectLabelParams initialiseParams() {
		return new BasicObjectSDNRParams();
	}

	protected abstract ROIData computePhantomValues();

	protected abstract ROIData computeBackgroundValues();

	protected abstract double getPhantomSurface();

	protected abstract double getBackgroundSurface();

	/** @return the centre of the phantom region, where the arrow points */
	protected abstract ImagePoint getPhantomCenter();

	/**
	 * @return the SDNR, NaN when a region has no pixel or the background has no noise
	 */
	public double computeSDNR() {
		ROIData phantom = computePhantomValues();
		ROIData background = computeBackgroundValues();
		// A missing region or a background deviation of zero gives NaN rather than a division by
		// zero.
		if (phantom == null || background == null || background.getDeviation() == 0f) {
			return Double.NaN;
		}
		// Phantom mean 120, background mean 100 and deviation 5 give 4.0; the absolute value makes
		// a darker phantom positive too.
		return Math.abs(phantom.getMean() - background.getMean()) / background.getDeviation();
	}

	/**
	 * Recomputes the SDNR, keeps it in the params and puts it in the label.
	 */
	public void updateSDNR() {
		double sdnr = computeSDNR();
		// The value is kept even when NaN, so the params show that no SDNR could be computed.
		getParams().setSdnrValue(sdnr);
		List<String> text = new ArrayList<String>();
		// NaN shows as "-"; otherwise the value is cut to two decimals.
		text.add("SDNR = " + (Double.isNaN(sdnr) ? "-" : String.valueOf(MathTools.limitDecimals(sdnr, 2))));
		if (getParams().isDisplaySurfaces()) {
			String unit = getComplexObject().getObjectOverlayParams().getMeasureDisplayUnit();
			// Surfaces have one decimal and use the overlay's measure unit squared.
			text.add(Language.translate("Phantom") + ": " + MathTools.limitDecimals(getPhantomSurface(), 1) + " " + unit + "\u00B2");
			text.add(Language.translate("Background") + ": " + MathTools.limitDecimals(getBackgroundSurface(), 1) + " " + unit + "\u00B2");
		}
		getParams().setLabelText(text.toArray(new String[0]));
		// The regions can have moved since the last update, so the arrow is re-aimed each time.
		adaptArrowExtremity();
	}

	/**
	 * Points the arrow of the label at the centre of the phantom region.
	 */
	public void adaptArrowExtremity() {
		// The first call creates the arrow point; later calls only move it.
		if (getParams().getFirstArrowExtremity() == null) {
			setFirstArrowExtremity(new BasicObjectPoint(getPhantomCenter(), getComplexObject()));
		} else {
			getParams().getFirstArrowExtremity().getParams().setImagePoint(getPhantomCenter());
		}
	}

	/**
	 * Fixes the arrow and the label and computes the SDNR.
	 */
	public void finishSDNR() {
		// This creates the arrow when missing, so the next line never finds it null.
		adaptArrowExtremity();
		getParams().getFirstArrowExtremity().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		getParams().getLabelPosition().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		updateSDNR();
	}

	@Override
	public BasicObjectComputedLabelActor createBasicObjectActor(ImageSlice imageSlice) {
		// The actor recomputes through updateSDNR, so the label follows changes of the regions.
		return new BasicObjectComputedLabelActor(this, imageSlice, this::updateSDNR);
	}

	@Override
	public List<Action> getActions() {
		// Only the common actions; the label text is computed and has no edit action of its own.
		return new ArrayList<Action>(getCommonActions());
	}

	/**
	 * The regions belong to the SDNR complex object, which rebuilds this label, so no copy is
	 * made here.
	 */
	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		return null;
	}

	@Override
	public BasicObjectSDNRParams getParams() {
		return (BasicObjectSDNRParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of another type are ignored, which keeps the cast in getParams valid.
		if (basicObjectParams instanceof BasicObjectSDNRParams) {
			super.setParams(basicObjectParams);
		}
	}
}
