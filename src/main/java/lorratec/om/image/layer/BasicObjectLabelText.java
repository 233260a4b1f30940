/*
 * A text label object that fixes how its two points look and carries a flag for whether its arrow
 * is drawn. The constructor reaches the label position and first arrow extremity through the
 * params, whose text-specific type comes from initialiseParams. getParams casts to that type, and
 * setParams keeps it by ignoring any other params type.
 */
package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;

public class BasicObjectLabelText extends BasicObjectLabel {

	public BasicObjectLabelText(BasicObjectPoint labelPosition, BasicObjectPoint lineExtremity, String[] labelText, ComplexObject objectOverlay, final boolean isArrowDisplayed) {
		super(labelPosition, lineExtremity, labelText, objectOverlay);

		// Both points are enabled, painted and given the circle-when-zoomed shape, whatever they
		// had before.
		this.getParams().getLabelPosition().setEnabled(true);
		this.getParams().getLabelPosition().getParams().setPainted(true);
		this.getParams().getLabelPosition().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);

		this.getParams().getFirstArrowExtremity().setEnabled(true);
		this.getParams().getFirstArrowExtremity().getParams().setPainted(true);
		this.getParams().getFirstArrowExtremity().getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.ONLYCIRCLEWHENZOOM);

		this.getParams().setArrowDisplayed(isArrowDisplayed);
	}

	public BasicObjectLabelText(final BasicObjectPoint labelPosition, final BasicObjectPoint lineExtremity, final String[] labelText, final ComplexObject objectOverlay) {
		this(labelPosition, lineExtremity, labelText, objectOverlay, true);
	}

	protected BasicObjectLabelParams initialiseParams() {
		return new BasicObjectLabelTextParams();
	}

	public BasicObjectLabelTextActor createBasicObjectActor(final ImageSlice imageSlice) {
		return new BasicObjectLabelTextActor(this, imageSlice);
	}

	/**
	 * The copy is built through the constructor, so it gets only the label position, first arrow
	 * extremity, text and arrow flag; the point copies are added to the target overlay.
	 */
	public BasicObject getObjectCopy(final ComplexObject objectOverlay, final ImageSlice currentImageSlice) {
	final BasicObjectLabelText copy = new BasicObjectLabelText((BasicObjectPoint) this.getParams().getLabelPosition().getCopyAndAddToOverlay(objectOverlay),
				(BasicObjectPoint) this.getParams().getFirstArrowExtremity().getCopyAndAddToOverlay(objectOverlay), this.getParams().getLabelText(), objectOverlay, this.getParams()
						.isArrowDisplayed());

		return copy;
	}

	public BasicObjectLabelTextParams getParams() {
		return (BasicObjectLabelTextParams) super.getParams();
	}

	/**
	 * Params of any other type are dropped without error, so the cast in getParams cannot fail on
	 * a value set here.
	 */
	public void setParams(final BasicObjectParams basicObjectParams) {
		if (basicObjectParams instanceof BasicObjectLabelTextParams) {
			super.setParams(basicObjectParams);
		}
	}
}
