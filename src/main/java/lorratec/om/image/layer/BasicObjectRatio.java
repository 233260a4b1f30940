package lorratec.om.image.layer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.util.MathTools;
import lorratec.util.geometry.ImagePoint;

/**
 * Label showing the ratio of two measured values, with an arrow to each measure.
 */
public abstract class BasicObjectRatio extends BasicObjectLabel {

	protected BasicObjectRatio(ComplexObject objectOverlay) {
		// The label sits at (0,0) with empty text until finishRatio places it and computes the
		// ratio.
		super(new BasicObjectPoint(0, 0, objectOverlay), new String[] { "" }, objectOverlay);
	}

	@Override
	protected BasicObjectLabelParams initialiseParams() {
		return new BasicObjectRatioParams();
	}

	protected abstract double getFirstValue();

	protected abstract double getSecondValue();

	/** @return where the arrow to the first measure points */
	protected abstract ImagePoint getFirstAnchor();

	/** @return where the arrow to the second measure points */
	protected abstract ImagePoint getSecondAnchor();

	/**
	 * @return the order the values are not divided in now
	 */
	public BasicObjectRatioParams.RatioOrder getOtherOrder() {
		// With only two orders, this always returns the opposite of the current one.
		return getParams().getOrder() == BasicObjectRatioParams.RatioOrder.FIRST_ON_SECOND ? BasicObjectRatioParams.RatioOrder.SECOND_ON_FIRST
				: BasicObjectRatioParams.RatioOrder.FIRST_ON_SECOND;
	}

	/**
	 * @return the ratio in the order of the params, NaN when the divisor is 0
	 */
	public double computeRatio() {
		double numerator = getParams().getOrder() == BasicObjectRatioParams.RatioOrder.FIRST_ON_SECOND ? getFirstValue() : getSecondValue();
		double denominator = getParams().getOrder() == BasicObjectRatioParams.RatioOrder.FIRST_ON_SECOND ? getSecondValue() : getFirstValue();
		// For first 6 and second 3, FIRST_ON_SECOND gives 2 and SECOND_ON_FIRST gives 0.5. A zero
		// divisor gives NaN rather than infinity.
		return denominator == 0d ? Double.NaN : numerator / denominator;
	}

	/**
	 * Refreshes the text and the arrows of the label.
	 */
	public void updateRatio() {
		double ratio = computeRatio();
		// A NaN ratio shows as an empty line. Otherwise the ratio is limited to 2 decimals.
		getParams().setLabelText(new String[] { Double.isNaN(ratio) ? "" : "R = " + MathTools.limitDecimals(ratio, 2) });
		// The arrows exist only after finishRatio, so they are null-checked.
		if (getParams().getFirstArrowExtremity() != null) {
			getParams().getFirstArrowExtremity().getParams().setImagePoint(getFirstAnchor());
		}
		if (getParams().getSecondArrowExtremity() != null) {
			getParams().getSecondArrowExtremity().getParams().setImagePoint(getSecondAnchor());
		}
	}

	/**
	 * Creates the arrows, places the label between the two measures and computes the ratio.
	 */
	public void finishRatio() {
		BasicObjectPoint first = new BasicObjectPoint(getFirstAnchor(), getComplexObject());
		BasicObjectPoint second = new BasicObjectPoint(getSecondAnchor(), getComplexObject());
		setFirstArrowExtremity(first);
		setSecondArrowExtremity(second);
		first.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		second.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		// The label goes midway between the anchors: (10,20) and (30,40) give (20,30).
		getParams().getLabelPosition().getParams().setImagePoint(getFirstAnchor().plus(getSecondAnchor()).divide(2d));
		getParams().getLabelPosition().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		updateRatio();
	}

	@Override
	public BasicObjectComputedLabelActor createBasicObjectActor(ImageSlice imageSlice) {
		// The actor calls updateRatio, so the text and arrows follow the measures when they
		// change.
		return new BasicObjectComputedLabelActor(this, imageSlice, this::updateRatio);
	}

	@Override
	public List<Action> getActions() {
		return new ArrayList<Action>(getCommonActions());
	}

	@Override
	public BasicObjectRatioParams getParams() {
		return (BasicObjectRatioParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of any other type are ignored. This keeps the cast in getParams valid.
		if (basicObjectParams instanceof BasicObjectRatioParams) {
			super.setParams(basicObjectParams);
		}
	}
}
