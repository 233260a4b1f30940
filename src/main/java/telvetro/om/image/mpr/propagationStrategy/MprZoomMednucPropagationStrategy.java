/*
 * Narrows zoom propagation between MPR slices. It wraps an MprZoomPropagationStrategy in the base
 * strategy and overrides the slice test, so zoom reaches only a different slice with the origin's
 * default orientation.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprZoomMednucPropagationStrategy extends BasicMprMednucPropagationStrategy {

	public MprZoomMednucPropagationStrategy() {
		super(new MprZoomPropagationStrategy());
	}

	@Override
	protected boolean isSliceConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer imageSliceViewer, DisplayedStudy study,
			DicomImageAndParam dcmImageAndParam, MprImageWindowSlice sliceOrigin, MprImageWindowSlice sliceDestination) {

		// A null slice or the origin slice itself is never a target. For example, two distinct
		// axial slices match, but an axial and a coronal slice do not.
		if (sliceOrigin != sliceDestination && sliceOrigin != null && sliceDestination != null) {
			return sliceOrigin.getDefaultOrientation() == sliceDestination.getDefaultOrientation();
		}

		return false;
	}
}
