package lorratec.om.image.layer;

import java.awt.Graphics;

import lorratec.om.image.ImageSlice;

/**
 * Actor of a region statistics label: the statistics are recomputed on the image of the slice
 * before the label is drawn.
 */
public class BasicObjectROIActor extends BasicObjectLabelActor {

	protected final BasicObjectROI relatedROI;

	public BasicObjectROIActor(BasicObjectROI relatedROI, ImageSlice imageSlice) {
		super(relatedROI, imageSlice);
		this.relatedROI = relatedROI;
	}

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		BasicObjectPoint label = relatedROI.getParams().getLabelPosition();
		// A region finished without placing its label (a polygon) gets it beside its bounds.
		if (label.getParams().getStatus() != BasicObjectPointParams.BasicObjectPointStatus.FIXED
				&& label.getParams().getImagePoint().getX() == 0d && label.getParams().getImagePoint().getY() == 0d) {
			relatedROI.computeLabelPosition();
			label.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		}
		// Statistics are refreshed on every paint, but only when the object is shown on this slice
		// and it has an image. Otherwise the label keeps its previous values.
		if (displayedOnThisSlice() && imageSlice.getDicomImage() != null) {
			relatedROI.updateValues(imageSlice.getDicomImage());
		}
		super.paint(g, s);
	}
}
