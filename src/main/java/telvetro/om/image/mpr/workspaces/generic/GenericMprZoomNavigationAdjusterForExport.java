package telvetro.om.image.mpr.workspaces.generic;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import lorratec.util.System_Out_Display;

import telvetro.om.image.mpr.MprImageWindowSlice;

/**
 * Zoom adjuster of the view showing the reconstruction for export: each time the reconstructed
 * image gets another size, it is fitted again into the view and centred.
 */
public class GenericMprZoomNavigationAdjusterForExport extends GenericMprZoomNavigationAdjuster {

	/** Size of the image last fitted, null before the first one. */
	private Dimension fittedImageDimension = null;

	public GenericMprZoomNavigationAdjusterForExport(final MprImageWindowSlice slice) {
		super(slice);
	}

	@Override
	public boolean afterChangeResliceAxes(final boolean isAdjusting) {
		// Without an image or parameters nothing is fitted, and the stored size stays unchanged so
		// a later call tries again.
		if (slice.getDicomImage() == null || slice.getSliceParam() == null) {
			return false;
		}
		final Dimension imageDimension = new Dimension(slice.getDicomImage().getPixelRaster().getWidth(), slice.getDicomImage().getPixelRaster().getHeight());
		// An image of the same size keeps the zoom and offsets set since the last fit.
		if (imageDimension.equals(fittedImageDimension)) {
			return false;
		}
		// The zoom and the offsets belong to the Swing thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				// invokeAndWait blocks until the nested call has run. Its result is not passed
				// back: true is returned once it has run.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						afterChangeResliceAxes(isAdjusting);
					}
				});
				return true;
			} catch (InterruptedException | InvocationTargetException e) {
				System_Out_Display.addSaveError(e);
				return false;
			}
		}
		// The size is stored before fitting, so a later call with the same size leaves the zoom
		// alone.
		fittedImageDimension = imageDimension;
		// A zoomInside of 100 is the image fitted into the slice.
		slice.setLastRatio();
		slice.getSliceParam().setZoomInside(100f);
		slice.setOffsets();
		return true;
	}
}
