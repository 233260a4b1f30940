package lorratec.om.image.layer;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.util.MathTools;

/** Actor related to BasicObjectHoundsfield : displays the Houndsfield value at the related point
 * 
 */
public class BasicObjectHoundsfieldActor extends BasicObjectPointerValueActor {

	/** Créateur
	 * 
	 * @param relatedHoundsfield
	 * @param imageSlice the actor's imageSlice
	 */
	public BasicObjectHoundsfieldActor(BasicObjectHoundsfield relatedHoundsfield, ImageSlice imageSlice) {
		super(relatedHoundsfield, imageSlice);
	}

	/**
	 * Compute the Houndsfield value of the corresponding pixel
	 * 
	 * @param xa X coordinate of the clicked and/or rolled point
	 * @param ya Y coordinate of the clicked and/or rolled point
	 * @return the Houndsfield value
	 */
	@Override
	public String computeValue(float xa, float ya) {
		// Coordinates are truncated with (int), not rounded, so 10.9 reads pixel 10; the raw
		// raster value is then converted to a Houndsfield value.
		int value = basicObjectPointerValue.getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage().getPixelRaster().getPixel((int)xa, (int)ya);
		value = (int)LayerUtilities.getHoundsfieldValue(value, basicObjectPointerValue.getComplexObject().getObjectOverlayParams().getObjectReferences().getDicomImage());
		// Shows the coordinates with at most two decimals on the viewer's info line, as a side
		// effect of computing the value.
		imageSlice.getImageSliceViewer().setInfoLine("("+MathTools.limitDecimals(xa, 2)+","+MathTools.limitDecimals(ya, 2)+")");
		return String.valueOf(value);
	}

	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObjectPointerValueActor#noPriority(java.awt.event.MouseEvent, lorratec.om.image.layer.BasicObject)
	 */
	@Override
	protected boolean noPriority(MouseEvent e, BasicObject obj) {
		// A disabled object never takes priority, whatever the parent rule would decide.
		if (!obj.getParams().isEnabled()) return true;
		else return super.noPriority(e, obj);
	}


}
