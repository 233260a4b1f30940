/*
 * Decides which MPR viewers, studies and slices receive a zoom change, and applies it by
 * delegating to a BasicZoomPropagationStrategy. When the event comes from another viewer, the
 * source must be an MprImageWindow, both windows must share zoom, and the target must have
 * finished decompressing. Slices must then have related MPR ids before the delegate's image test
 * runs. The zoom is applied only while neither window is rotating its axes.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.BasicZoomPropagationStrategy;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprZoomPropagationStrategy extends BasicMprPropagationStrategy {

	/**
	 * Holds the generic zoom rules; every final decision and the actual zoom change come from it.
	 */
	private BasicZoomPropagationStrategy propagationStrategy = new BasicZoomPropagationStrategy();

	@Override
	public boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer imageSliceViewer) {

		// The viewer that raised the event skips these filters and goes straight to the delegate.
		if (event.getImageSliceViewer() != imageSliceViewer) {

			// dont list and apply non MPR viewers
			if (!(event.getImageSliceViewer() instanceof MprImageWindow)) {
				return false;
			}

			// dont list and apply non completly decompressed viewers
			if (imageSliceViewer.isDecompressionFinished() == false) {
				return false;
			}

			// dont list and apply non shared zoom
			if (((MprImageWindow) imageSliceViewer).isSharedZoom() == false) {
				return false;
			}

			if (event.getImageSliceViewer() instanceof MprImageWindow) {

				// The source window must share its zoom too, otherwise a zoom made there stays
				// local.
				MprImageWindow v = (MprImageWindow) event.getImageSliceViewer();
				if (v.isSharedZoom() == false) {
					return false;
				}
			}
		}

		return propagationStrategy.isViewerConcernedByPropagation(event, imageSliceViewer);
	}

	@Override
	protected boolean isSliceConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer imageSliceViewer, DisplayedStudy study,
			DicomImageAndParam dcmImageAndParam, MprImageWindowSlice sliceOrigin, MprImageWindowSlice sliceDestination) {

		// Ids match when either contains the other, ignoring case; e.g. "Axial" and "axial2"
		// match, "axial" and "coronal" do not. A null slice skips this filter.
		if (sliceOrigin != null && sliceDestination != null) {
			if (sliceOrigin.getMprId().toLowerCase().contains(sliceDestination.getMprId().toLowerCase()) == false
					&& sliceDestination.getMprId().toLowerCase().contains(sliceOrigin.getMprId().toLowerCase()) == false) {
				return false;
			}
		}

		return propagationStrategy.isImageConcernedByPropagation(event, imageSliceViewer, study, dcmImageAndParam);
	}

	@Override
	public boolean isStudyConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer imageSliceViewer, DisplayedStudy study) {
		return propagationStrategy.isStudyConcernedByPropagation(event, imageSliceViewer, study);
	}

	@Override
	public void applyPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer imageSliceViewer, DisplayedStudy study, DicomImageAndParam dcmImageAndParam) {

		ImageSliceViewer fromViewer = event.getImageSliceViewer();
		// A source that is not an MprImageWindow leaves the target unchanged.
		if (fromViewer instanceof MprImageWindow) {

			// dont propagate zoom while rotating the volume
			MprImageWindow toMpr = ((MprImageWindow) imageSliceViewer);
			// Both windows must be still; a zoom event from or to a window whose axes are rotating
			// is dropped.
			if (!toMpr.isAxeRotating()) {
				MprImageWindow fromMpr = (MprImageWindow) fromViewer;
				if (!fromMpr.isAxeRotating()) {

					propagationStrategy.applyPropagation(event, imageSliceViewer, study, dcmImageAndParam);
				}
			}
		}
	}
}
