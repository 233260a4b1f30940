/*
 * Draws a label's text and its pointer lines on one image slice and lets the user drag the label
 * with the mouse. The constructor registers the actor with its slice and builds two listeners: the
 * drag adapter here and a BasicObjectLabelActorMouseAdapter, which records the press position in
 * startFocusPosition2D for the drag handler to measure from. Each paint stores the rectangle the
 * text was drawn in on the label. getScopePriority hit-tests the mouse against that rectangle, so
 * the label can only be picked after it has been painted once.
 */
package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/** Manages the label BasicObject
 */
public class BasicObjectLabelActor extends BasicObjectActor {
	/**
	 * Created in initMouseActions; handles drags and is what getMouseMotionListener returns.
	 */
	protected MouseMotionAdapter mouseMotionAdapter;
	/**
	 * Created in initMouseActions as a BasicObjectLabelActorMouseAdapter; handles press, release
	 * and click, and is what getMouseListener returns.
	 */
	protected MouseAdapter mouseAdapter;

	/**
	 * Image position of the last mouse press or drag
	 */
	protected ImagePoint startFocusPosition2D;

	/** the related labelBasicObject */
	protected final BasicObjectLabel relatedLabel;

	/** Font size factor */
	protected final float fontSizeFactor;

	/** Creator
	 * 
	 * @param relatedLabel the label managed by this actor
	 * @param imageSlice the actor's image slice
	 */
	public BasicObjectLabelActor(BasicObjectLabel relatedLabel, ImageSlice imageSlice) {
		this.relatedLabel = relatedLabel;
		getEventProducer().addEventListener(basicObjectEventListener);
		// Falls back to 1.3 when the labelFontSizeFactor property gives no value; paint multiplies
		// it into every font size.
		fontSizeFactor = thisLorratecApplication.getProperties().getFloatProperty("labelFontSizeFactor", 1.3f);
		setRelatedBasicObject(relatedLabel);
		setImageSlice(imageSlice);
		this.imageSlice.getActorsList().addImageSliceActor(this);
		initMouseActions();
	}

	/** Initialisation mouse actions
	 */
	private void initMouseActions() {
		mouseMotionAdapter = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// Skips drags already consumed by another listener, and drags while this actor is
				// not the current one.
				if (e.isConsumed()) return;
				if (!isCurrent) return;
				// Marks the gesture as a drag so the release handler does not treat it as a
				// selection click.
				isBeingDragged = true;
				onMouseDragged(e);
				// Consuming the event stops later listeners that check isConsumed from acting on
				// the same drag.
				e.consume();
			}

		};
		mouseAdapter = new BasicObjectLabelActorMouseAdapter(this);
	}

	/** Moves the label according to the mouse drag
	 */
	private void onMouseDragged(MouseEvent e) {
		// The displacement below is start minus current, and BasicObjectLabel.moveMe subtracts a
		// displacement from the position, so the label follows the mouse: start (10,10) and
		// current (13,12) give (-3,-2), and the label moves by (+3,+2).
		ImagePoint currentFocusPosition2D = getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
		//		Displacement in image coordinates
		ImagePoint diffStartCurrent = startFocusPosition2D.minus(currentFocusPosition2D);
		// Resets the start to the current point, so each drag event carries only the step since
		// the previous event, not the total since the press.
		startFocusPosition2D = 
			getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), imageSlice);
		List<ImagePoint> imagePoints = new ArrayList<ImagePoint>();
		imagePoints.add(relatedLabel.getParams().getLabelPosition().getParams().getImagePoint());
		// Passes the step through the label's getMaxDisplacement for its position point before it
		// is applied.
		diffStartCurrent = relatedLabel.getMaxDisplacement(imagePoints, diffStartCurrent);
		getRelatedBasicObject().fireMoveEvent(e, diffStartCurrent, false);
		// Tells listeners of this actor's event producer that the label changed, after the move
		// has been fired.
		getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventChange(relatedLabel));
	}

	@Override
	public MouseListener getMouseListener() {
		return mouseAdapter;
	}

	@Override
	public MouseMotionListener getMouseMotionListener() {
		return mouseMotionAdapter;
	}

	@Override
	public double getScopePriority(MouseEvent e) {
		// Priority is 0 when noPriority says so, or when the rectangle is still empty because the
		// label has not been painted. Otherwise it is 1 only if the mouse point, in screen
		// coordinates, lies inside the rectangle of the last drawn text.
		if (noPriority(e, relatedLabel)) return 0;
		if (relatedLabel.getLabelRectangle().isEmpty()) return 0;
		if (relatedLabel.getLabelRectangle().contains(e.getPoint())) return 1;
		return 0;
	}

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		// A hidden label, or one not shown on this slice, is not drawn, and its hit rectangle is
		// not refreshed.
		if (!relatedLabel.getParams().isPainted() || !displayedOnThisSlice()) return;
		// Adds a non-empty prefix to the label text. With two or more lines it becomes a new first
		// line; with exactly one line it is joined to the start of that line; an empty text array
		// is left unchanged. The result is written back into the params.
		if (!relatedLabel.getParams().getPrefixText().isEmpty()) {
			if (relatedLabel.getParams().getLabelText().length>1) {
				String[] originalText = relatedLabel.getParams().getLabelText();
				String[] newText = new String[originalText.length + 1];
				newText[0] = relatedLabel.getParams().getPrefixText();
				for (int i=0; i<relatedLabel.getParams().getLabelText().length; i++) {
					newText[i+1] = originalText[i];
				}
				relatedLabel.getParams().setLabelText(newText);
			}
			else if (relatedLabel.getParams().getLabelText().length == 1) {
				String[] labelText = relatedLabel.getParams().getLabelText();
				labelText[0] = relatedLabel.getParams().getPrefixText().concat(labelText[0]);
				relatedLabel.getParams().setLabelText(labelText);
			}
		}
		
		// Works on a copy of the graphics context, so the font and hints set here do not change g
		// for other painters.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = imageSlice.getDefaultFontSize();
		// Font size is the slice default times the property factor, the thickness ratio and the
		// label's own factor; for example 12 × 1.3 × 1 × 1 = 15.6.
		Font labelFont = g2.getFont().deriveFont((float)(size * fontSizeFactor * relatedLabel.getComplexObject().getRatioLargeThickness() * relatedLabel.getParams().getFontSizeFactor()));
		g2.setFont(labelFont);

		applyStrategy(g2, s, false);
		ScreenPoint labelScreenPosition = getRelatedBasicObject().getComplexObject().toScreenPoint(relatedLabel.getParams().getLabelPosition().getParams().getImagePoint(), imageSlice);
		// drawString returns the screen rectangle the text covers; it is saved for hit-testing and
		// passed to the arrow painter.
		Rectangle excludeRect = relatedLabel.getComplexObject().drawString(relatedLabel.getParams().getLabelText(), labelScreenPosition.getX(), labelScreenPosition.getY(), relatedLabel.getParams().getTextAnchor(), g2, imageSlice);
		saveLabelRect(excludeRect, imageSlice);

		// A single pointer line is drawn only once its first extremity is FIXED.
		if (relatedLabel.getParams().getShape()==BasicObjectLabelParams.BasicObjectLabelShape.WITHONELINE  && relatedLabel.getParams().getFirstArrowExtremity().getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED) {
			BasicStroke oldStroke = (BasicStroke) g2.getStroke();
			g2.setStroke(s.getStroke(false));
			// For large thickness, the width becomes LARGE_THICKNESS while the strategy stroke's
			// cap, join, miter and dash are kept.
			if (relatedLabel.getComplexObject()!=null && relatedLabel.getComplexObject().isLargeThickness()) {
				BasicStroke curStroke = (BasicStroke)g2.getStroke();
				g2.setStroke(new BasicStroke(LARGE_THICKNESS, curStroke.getEndCap(), curStroke.getLineJoin(), curStroke.getMiterLimit(), curStroke.getDashArray(), curStroke.getDashPhase()));
			}

			ScreenPoint firstArrowScreenPosition = getRelatedBasicObject().getComplexObject().toScreenPoint(relatedLabel.getParams().getFirstArrowExtremity().getParams().getImagePoint(), imageSlice);
			// The arrow runs from the extremity to the label position in screen pixels truncated
			// to int, and is drawn only when the arrow display flag is set.
			if (relatedLabel.getParams().isArrowDisplayed()) LayerUtilities.paintArrow((int)firstArrowScreenPosition.getX(), (int)firstArrowScreenPosition.getY(), (int)labelScreenPosition.getX(), (int)labelScreenPosition.getY(), excludeRect, g2);
			// Restores the stroke that applyStrategy had set.
			g2.setStroke(oldStroke);
		}
		// The two-line shape is drawn once the second extremity is FIXED. It uses one arrow from
		// each extremity to the label position, drawn with the stroke left by applyStrategy.
		if (
				relatedLabel.getParams().getShape()==BasicObjectLabelParams.BasicObjectLabelShape.WITHTWOLINES && relatedLabel.getParams().getSecondArrowExtremity().getParams().getStatus() == BasicObjectPointParams.BasicObjectPointStatus.FIXED
		) {
			ScreenPoint firstArrowScreenPosition = getRelatedBasicObject().getComplexObject().toScreenPoint(relatedLabel.getParams().getFirstArrowExtremity().getParams().getImagePoint(), imageSlice);
			ScreenPoint secondArrowScreenPosition = getRelatedBasicObject().getComplexObject().toScreenPoint(relatedLabel.getParams().getSecondArrowExtremity().getParams().getImagePoint(), imageSlice);
			LayerUtilities.paintArrow((float)firstArrowScreenPosition.getX(), (float)firstArrowScreenPosition.getY(), (float)labelScreenPosition.getX(), (float)labelScreenPosition.getY(), excludeRect, g2);
			LayerUtilities.paintArrow((float)secondArrowScreenPosition.getX(), (float)secondArrowScreenPosition.getY(), (float)labelScreenPosition.getX(), (float)labelScreenPosition.getY(), excludeRect, g2);
		}
	}

	/**
	 * Save the positon and size of the label
	 * 
	 * @param excludeRect the position and size of the label
	 * @param imageSlice the image slice on which the label's text has been painted
	 */
	public void saveLabelRect(Rectangle excludeRect,ImageSlice imageSlice) {
		// Hands the rectangle to the label, which copies its bounds into the labelRect read by
		// getScopePriority.
		relatedLabel.setLabelRect(excludeRect, imageSlice);
	}
}
