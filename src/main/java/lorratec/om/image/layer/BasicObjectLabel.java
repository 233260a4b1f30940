package lorratec.om.image.layer;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/** Label with label pointer, an anchor point and the possibility to create a double-arrow pointer */
public class BasicObjectLabel extends BasicObject {
	
	/** Rectangle in which the label text has been displayed */
	protected Rectangle labelRect = new Rectangle();

	/** Creator
	 * 
	 * @param labelPosition the position of the label
	 * @param labelText the label's text
	 * @param objectOverlay the related objectOverlay 
	 */
	public BasicObjectLabel(BasicObjectPoint labelPosition, String[] labelText, ComplexObject objectOverlay) {
		this.complexObject = objectOverlay;
		getParams().setLabelText(labelText);
		getParams().setLabelPosition(labelPosition);
		// fitInImage is called twice; a null result means the original position is kept.
		if (fitInImage(labelPosition.getParams().getImagePoint())!=null) {
			getParams().getLabelPosition().getParams().setImagePoint(fitInImage(labelPosition.getParams().getImagePoint()));
		}
		// The position point is hidden and disabled so it cannot be picked on its own; the label
		// moves as a whole through moveMe.
		getParams().getLabelPosition().getParams().setPainted(false);
		getParams().getLabelPosition().setEnabled(false);
	}

	/** Creator
	 * 
	 * @param labelPosition the position of the label
	 * @param lineExtremity the line extremity of the label
	 * @param labelText the label's text
	 * @param objectOverlay the related objectOverlay 
	 */
	public BasicObjectLabel(BasicObjectPoint labelPosition, BasicObjectPoint lineExtremity, String[] labelText, ComplexObject objectOverlay) {
		this(labelPosition, labelText, objectOverlay);
		setFirstArrowExtremity(lineExtremity);
	}
	
	/** Creator
	 * 
	 * @param labelPosition the position of the label
	 * @param firstLineExtremity the first line extremity of the label
	 * @param secondLineExtremity the second line extremity of the label
	 * @param labelText the label's text
	 * @param objectOverlay the related objectOverlay 
	 */
	public BasicObjectLabel(BasicObjectPoint labelPosition, BasicObjectPoint firstLineExtremity, BasicObjectPoint secondLineExtremity, String[] labelText, ComplexObject objectOverlay) {
		this(labelPosition, firstLineExtremity, labelText, objectOverlay);
		setSecondArrowExtremity(secondLineExtremity);
	}

	@Override
	protected BasicObjectLabelParams initialiseParams() {
		return new BasicObjectLabelParams();
	}
	
	/**
	 * @return the label's rectangle
	 */
	public Rectangle getLabelRectangle() {
		return labelRect;
	}

	@Override
	public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource) {
		// One move event can reach the label through several linked points; remembering the last
		// event makes it apply only once.
		if (e==lastMoveEvent) return;
		// The displacement is subtracted, matching the actor which passes start minus current as
		// the displacement.
		getParams().getLabelPosition().getParams().setImagePoint(getParams().getLabelPosition().getParams().getImagePoint().minus(displacement));
		lastMoveEvent = e;
	}

	@Override
	public List<Action> getActions() {
		List<Action> actions = new ArrayList<Action>();
		actions.addAll(getCommonActions());
		return actions;
	}

	/** Set the first line extremity
	 * 
	 * @param firstArrowExtremity
	 */
	public void setFirstArrowExtremity(BasicObjectPoint firstArrowExtremity) {
		getParams().setFirstArrowExtremity(firstArrowExtremity);
		getParams().setShape(BasicObjectLabelParams.BasicObjectLabelShape.WITHONELINE);
	}

	/**
	 * @param secondLineExtremity
	 */
	public void setSecondArrowExtremity(BasicObjectPoint secondLineExtremity) {
		// With no first extremity yet (USUAL shape), a second extremity is stored as the first, so
		// the label moves to one line instead of two.
		if (getParams().getShape()==BasicObjectLabelParams.BasicObjectLabelShape.USUAL) setFirstArrowExtremity(secondLineExtremity);
		else {
			getParams().setSecondArrowExtremity(secondLineExtremity);
			// The second extremity is hidden and disabled, so only the first one stays
			// interactive.
			getParams().getSecondArrowExtremity().setEnabled(false);
			getParams().getSecondArrowExtremity().getParams().setPainted(false);
			getParams().setShape(BasicObjectLabelParams.BasicObjectLabelShape.WITHTWOLINES);
		}
	}

	@Override
	public List<ImagePoint> getReferenceImagePoints() {
		List<ImagePoint> referencePoints = new ArrayList<ImagePoint>();
		referencePoints.add(getParams().getLabelPosition().getParams().getImagePoint());
		return referencePoints;
	}

	@Override
	public BasicObjectLabelActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectLabelActor(this, imageSlice);
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#getObjectCopy(lorratec.om.image.layer.ComplexObject, lorratec.om.image.ImageSlice)
	 */
	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		return getThisObjectCopy(objectOverlay);
	}
	
	/**
	 * Returns a copy that has been added to objectOverlay
	 * 
	 * @param objectOverlay the related objectOverlay
	 * @return the copy
	 */
	protected BasicObjectLabel getThisObjectCopy(ComplexObject objectOverlay) {
		BasicObjectLabel copy = 
				(BasicObjectLabel) copyValues(new BasicObjectLabel(
						(BasicObjectPoint)getParams().getLabelPosition().getCopyAndAddToOverlay(objectOverlay), 
						getParams().getLabelText(), objectOverlay));
		return copy;
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#copyValues(lorratec.om.image.layer.BasicObject)
	 */
	@Override
	public BasicObject copyValues(BasicObject copyObject) {
		if (copyObject instanceof BasicObjectLabel) {
			BasicObjectLabel copy = (BasicObjectLabel)copyObject;
			// The rectangle object itself is shared, so later setLabelRect calls on either label
			// change both.
			copy.labelRect = this.labelRect;
			return copy;
		}
		else return null;
	}

	@Override
	public BasicObjectLabelParams getParams() {
		return (BasicObjectLabelParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of any other type are silently ignored, which keeps the cast in getParams valid.
		if (basicObjectParams instanceof BasicObjectLabelParams) super.setParams(basicObjectParams);		
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObject#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getParams().getLabelPosition().setEnabled(enabled);
	}

	/**
	 * Set the position and size of the label
	 * 
	 * @param rectangle the position and size of the label
	 * @param imageSlice the image slice on which the label's text has been painted
	 */
	public void setLabelRect(Rectangle rectangle, ImageSlice imageSlice) {
		// The rectangle is updated in place rather than replaced, so copies sharing it see the new
		// bounds; imageSlice is not used.
		getLabelRectangle().setRect(rectangle);
	}

}
