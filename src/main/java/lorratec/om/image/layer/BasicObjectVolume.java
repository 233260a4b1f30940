/*
 * Keeps a volume measure label whose placement is remembered separately for each slice, keyed by
 * the slice's MPR id. When an arrow position provider is set, adaptLabelPosition picks or creates
 * the stored position for the slice being drawn. adaptContour then points the arrow from that
 * position to the contour point the provider returns. Drags move the stored position, and label
 * rectangles are kept per slice so hit tests use the one for the slice under the mouse. The
 * no-argument getLabelRectangle reads currentDrawnSlice, so adaptLabelPosition must have run
 * first.
 */
package lorratec.om.image.layer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import lorratec.om.image.IMeasureProvider;
import lorratec.om.image.ImageSlice;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/**
 * Label displaying a volume measure, with an arrow pointing to its contour. The
 * label is displayed only on the slices where its arrow position provider is
 * visible.
 */
public class BasicObjectVolume extends BasicObjectLabel implements IMeasureProvider {
	/**
	 * Returned by getMeasureValue; the actor shows it rounded to two decimals as the label text.
	 */
	double volumeValue;
	/**
	 * Gives the contour bounds, arrow tip and per-slice visibility; while null, no label position
	 * or arrow is computed and display depends only on doNotDisplayWithoutUpdate.
	 */
	ArrowPositionProvider arrowPositionProvider;
	/**
	 * Label position per slice MPR id; an entry is created on the first adaptLabelPosition for a
	 * slice and shifted by moveMe.
	 */
	Map<String, ImagePoint> labelPositionMap = new HashMap<>();
	Map<String, Rectangle> labelRectangleMap = new HashMap<>();
	ImageSlice referenceSlice;
	/**
	 * Slice last passed to adaptLabelPosition; getLabelRectangle() dereferences it.
	 */
	ImageSlice currentDrawnSlice;
	/**
	 * Set on copies made while the source was hidden on the current slice, so that without a
	 * provider the copy stays hidden.
	 */
	boolean doNotDisplayWithoutUpdate = false;

	/**
	 * @param volumeValue
	 */
	public BasicObjectVolume(double volumeValue, ComplexObject objectOverlay) {
		// Both points start at the origin until adaptLabelPosition and adaptContour move them.
		this(volumeValue, new BasicObjectPoint(0, 0, objectOverlay), new BasicObjectPoint(0, 0, objectOverlay),
				objectOverlay);
	}

	/**
	 * Constructor.
	 *
	 * @param volumeValue
	 * @param labelPosition
	 * @param labelExtremity
	 * @param objectOverlay
	 */
	public BasicObjectVolume(double volumeValue, BasicObjectPoint labelPosition, BasicObjectPoint labelExtremity,
			ComplexObject objectOverlay) {
		// The label text starts as one empty string; the actor replaces it on each paint.
		super(labelPosition, labelExtremity, new String[] { "" }, objectOverlay);
		this.volumeValue = volumeValue;
	}

	@Override
	protected BasicObjectLabelParams initialiseParams() {
		return new BasicObjectVolumeParams();
	}

	/**
	 * The first arrow extremity can be null, so it is finished only when present.
	 */
	public void finishVolume() {
		if (getParams().getFirstArrowExtremity() != null) {
			getParams().getFirstArrowExtremity().finishPoint();
		}
	}

	@Override
	public BasicObjectVolumeActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectVolumeActor(this, imageSlice);
	}

	// --------------------
	// PUBLIC GETTER/SETTER
	// --------------------
	/**
	 * Sets the arrow position.
	 *
	 * @param arrowPosition
	 */
	public void setArrowLineExtremity(BasicObjectPoint arrowPosition) {
		// Marks the arrow position as explicitly given, then makes the stored line extremity the
		// first arrow extremity too.
		getParams().setSpecifiedArrowPosition(true);
		getParams().setArrowLineExtremity(arrowPosition);
		setFirstArrowExtremity(getParams().getArrowLineExtremity());
	}

	/**
	 * Sets the volume label position.
	 *
	 * @param distanceLabelPosition
	 */
	public void setVolumeLabelPosition(BasicObjectPoint distanceLabelPosition) {
		getParams().setSpecifiedDistanceLabelPosition(true);
		getParams().setLabelPosition(distanceLabelPosition);
	}

	@Override
	protected BasicObjectVolume getThisObjectCopy(ComplexObject objectOverlay) {
		// The copy starts with origin points, so after copyValues the label and first-arrow
		// coordinates are written into the copy's existing points.
		BasicObjectVolume copy = (BasicObjectVolume) copyValues(getVolumeObjectCopy(objectOverlay));

		copy.getParams().getLabelPosition().getParams()
				.setImagePoint(getParams().getLabelPosition().getParams().getImagePoint());

		copy.getParams().getFirstArrowExtremity().getParams()
				.setImagePoint(getParams().getFirstArrowExtremity().getParams().getImagePoint());

		// A new finished point on the target overlay becomes the copy's arrow, so the copy gets
		// its own arrow point object.
		BasicObjectPoint arrowPosition = new BasicObjectPoint(
				getParams().getArrowLineExtremity().getParams().getImagePoint(), objectOverlay);
		arrowPosition.finishPoint();

		copy.setArrowLineExtremity(arrowPosition);

		return copy;
	}

	protected BasicObjectVolume getVolumeObjectCopy(ComplexObject objectOverlay) {
		BasicObjectVolume copy = null;

		copy = new BasicObjectVolume(volumeValue, objectOverlay);

		return copy;
	}

	@Override
	public BasicObjectVolumeParams getParams() {
		return (BasicObjectVolumeParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {

		// Params of any other type are ignored, which keeps the cast in getParams valid.
		if (basicObjectParams instanceof BasicObjectVolumeParams) {

			super.setParams(basicObjectParams);

		}

	}

	@Override
	public double getMeasureValue() {

		return this.volumeValue;

	}

	/**
	 * Applies the label position stored for the given slice, computing a default
	 * one from the contour bounding box if none exists yet, then adapts the arrow.
	 *
	 * @param imageSlice
	 */
	public void adaptLabelPosition(ImageSlice imageSlice) {
		// Recorded before the provider check, so getLabelRectangle() refers to this slice even
		// without a provider.
		currentDrawnSlice = imageSlice;
		if (arrowPositionProvider != null) {
			double bounds[] = arrowPositionProvider.getBoundingBox(imageSlice);

			ImagePoint labelPosition = getLabelPosition(imageSlice);
			// A default is stored only once per slice; later calls reuse the stored or dragged
			// position. Example: bounds[1] = 100 and bounds[2] = 40 give a label at (170, 20).
			if (labelPosition == null && bounds != null) {
				// Calculates the default labelPosition relative to the host object
				// bounding box.
				labelPosition = new ImagePoint(bounds[1] + 70, bounds[2] - 20);
				labelPositionMap.put(imageSlice.getMprId(), labelPosition);
			}

			// When bounds are null and nothing is stored, the label point keeps its previous
			// coordinates.
			if (labelPosition != null) {
				getParams().getLabelPosition().getParams().setImagePoint(labelPosition);
			}
		}
		// Runs even without a provider; adaptContour then changes nothing.
		adaptContour(imageSlice);
	}

	protected ImagePoint getLabelPosition(ImageSlice imageSlice) {
		ImagePoint labelPosition = null;
		// A null slice yields null instead of failing.
		if (imageSlice != null) {
			labelPosition = labelPositionMap.get(imageSlice.getMprId());
		}
		return labelPosition;
	}


	public ComplexObjectVolumeWithMask getComplexObjectVolumeWithMask() {
		// The cast throws ClassCastException if the owning complex object is of another type.
		return (ComplexObjectVolumeWithMask) complexObject;
	}
	/**
	 * Adapts arrow points of contour.
	 *
	 * @param imageSlice
	 */
	public void adaptContour(ImageSlice imageSlice) {
		ImagePoint labelPosition = getLabelPosition(imageSlice);
		if (arrowPositionProvider != null && labelPosition != null) {
			// Both arrow endpoints are rebuilt as new finished points on every call, so the arrow
			// follows the stored label position after each drag.
			ImagePoint arrowExtermity = arrowPositionProvider.getArrowExtermity(imageSlice, labelPosition);
			BasicObjectPoint arrowPosition = new BasicObjectPoint(arrowExtermity, getComplexObjectVolumeWithMask());
			BasicObjectPoint secondLineExtremity = new BasicObjectPoint(labelPosition, getComplexObjectVolumeWithMask());
			arrowPosition.finishPoint();
			secondLineExtremity.finishPoint();
			setArrowLineExtremity(arrowPosition);
			setSecondArrowExtremity(secondLineExtremity);
		}
	}

	/**
	 * Sets ArrowPositionProvider.
	 *
	 * @param arrowPositionProvider
	 */
	public void setArrowPositionProvider(ArrowPositionProvider arrowPositionProvider) {
		this.arrowPositionProvider = arrowPositionProvider;
	}

	@Override
	public boolean isSliceToDisplay(ImageSlice slice) {

		// Without a provider the label shows on every slice unless getCopyAndAddToOverlay flagged
		// it; with one, the provider's visibility for the slice decides.
		boolean display = (arrowPositionProvider == null && !doNotDisplayWithoutUpdate)
				|| (arrowPositionProvider != null && arrowPositionProvider.isVisible(slice));
		return display;
	}

	@Override
	public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource) {
		// Moves the label position stored for the dragged slice.
		ImageSlice sourceImageSlice = null;

		// Only a drag whose mouse event comes from an ImageSlice identifies the slice to move;
		// other events change nothing.
		if (e instanceof BasicObjectEvent.BasicObjectEventDrag) {
			BasicObjectEvent.BasicObjectEventDrag dragEvent = (BasicObjectEvent.BasicObjectEventDrag) e;
			MouseEvent mouseEvent = dragEvent.getMouseEvent();
			if (mouseEvent != null && mouseEvent.getSource() instanceof ImageSlice) {
				sourceImageSlice = (ImageSlice) mouseEvent.getSource();
			}
		}

		if (sourceImageSlice != null) {
			ImagePoint currentLabelPostion = labelPositionMap.get(sourceImageSlice.getMprId());
			if (currentLabelPostion != null) {
				// The displacement is subtracted: a stored (170, 20) with displacement (5, -3)
				// becomes (165, 23). Slices with no stored position are left unchanged.
				currentLabelPostion = currentLabelPostion.minus(displacement);
				labelPositionMap.put(sourceImageSlice.getMprId(), currentLabelPostion);
			}
		}

	}

	public void setReferenceSlice(ImageSlice referenceSlice) {

		this.referenceSlice = referenceSlice;
	}

	@Override
	public void setLabelRect(Rectangle rectangle, ImageSlice imageSlice) {
		super.setLabelRect(rectangle, imageSlice);
		// Also stored per MPR id so getScopePriority can test the rectangle of the actor's own
		// slice.
		labelRectangleMap.put(imageSlice.getMprId(), rectangle);
	}

	/**
	 * Gets the current label rect.
	 *
	 * @return current label rect
	 */
	@Override
	public Rectangle getLabelRectangle() {
		Rectangle labelRectangle = getLabelRectangle(currentDrawnSlice);
		// On first access for a slice, an empty rectangle is created and stored, so callers always
		// get a non-null entry.
		if (labelRectangle == null) {
			labelRectangle = new Rectangle();
			labelRectangleMap.put(currentDrawnSlice.getMprId(), labelRectangle);
		}
		return labelRectangle;
	}

	/**
	 * Gets the label rect for a given slice.
	 *
	 * @return label rect for the given slice
	 */
	public Rectangle getLabelRectangle(ImageSlice imageSlice) {
		return labelRectangleMap.get(imageSlice.getMprId());
	}
	@Override
	public BasicObject getCopyAndAddToOverlay(ComplexObject objectOverlay, boolean linkedBasicObject,
			ImageSlice currentImageSlice) {
		// Refreshes position and arrow for the current slice so the copy takes current
		// coordinates; a copy made while this label is hidden there is flagged to stay hidden.
		adaptLabelPosition(currentImageSlice);
		BasicObjectVolume copy = (BasicObjectVolume) super.getCopyAndAddToOverlay(objectOverlay, linkedBasicObject,
				currentImageSlice);
		if (!isSliceToDisplay(currentImageSlice)) {
			copy.doNotDisplayWithoutUpdate = true;
		}
		return copy;
	}
}
