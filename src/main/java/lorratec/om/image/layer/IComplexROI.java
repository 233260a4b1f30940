/*
 * Contract for a composite ROI that creates itself, exposes its IBasicROI, copies values from
 * another ROI, holds a color and a move group, and offers two default checks on whether curves may
 * be computed.
 */
package lorratec.om.image.layer;

import java.awt.Color;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.viewer.ViewerType;

public interface IComplexROI {
	void createROI();
	
	IBasicROI getBasicROI();
	
	IComplexROI copyValues(IComplexROI srcROI);
	
	Color getColor();
	
	void setColor(Color color);
	
	ComplexObject.MoveGroup getEnhancementRoiMoveGroup();
	
	/**
	 * True when tmr.isTmrHE() holds, the upper-cased modality occurs in "MR-CT-NM-US-XA" and the
	 * viewer is 2D. contains is a substring test, so "CT" or "NM" match. refSlice must be
	 * non-null.
	 */
	default boolean activityCurveCanBePerformed(dicomImage currentImage, ImageSlice refSlice) {
        return tmr.isTmrHE() && currentImage != null && currentImage.getDicomStudy() != null && currentImage.getDicomStudy().getModality() != null
                && "MR-CT-NM-US-XA".contains(currentImage.getDicomStudy().getModality().toUpperCase())
                && refSlice.getImageSliceViewer().getImageWindowParam().getViewerType() == ViewerType.VIEWER_2D;
	}
	
	/**
	 * Runs the same test but requires a 3D viewer that is also multi-phase.
	 */
	default boolean enhancementCurveCanBePerformed(dicomImage currentImage, ImageSlice refSlice) {
        return tmr.isTmrHE() && currentImage != null && currentImage.getDicomStudy() != null && currentImage.getDicomStudy().getModality() != null
                && "MR-CT-NM-US-XA".contains(currentImage.getDicomStudy().getModality().toUpperCase())
                && refSlice.getImageSliceViewer().getImageWindowParam().getViewerType() == ViewerType.VIEWER_3D
                && refSlice.getImageSliceViewer().isMultiPhase();
	}
}
