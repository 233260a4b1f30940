/*
 * Keeps the apparent size of an MPR slice steady while its reslice axes are being dragged.
 * beforeChangeResliceAxes records the zoom, X pixel spacing and raster size at the start of a
 * drag, and clears them when the drag ends. afterChangeResliceAxes rescales the zoom by the ratio
 * of the new X spacing to the recorded one whenever the raster size changes, running that work on
 * the Swing event thread.
 */
package telvetro.om.image.mpr;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import lorratec.util.System_Out_Display;
import lorratec.util.geometry.VoxelResliceAxes;

public class DefaultMprZoomNavigationAdjuster implements MprZoomNavigationAdjuster {
    protected Float startGlobalZoom = null;
    protected float startPixelSpacing = -1;
    final protected MprImageWindowSlice slice;
    private Dimension startImageDimension = null;

    public DefaultMprZoomNavigationAdjuster(final MprImageWindowSlice slice) {
        this.slice = slice;
    }

    // Records the zoom and pixel spacing at the start, so the zoom can be changed in proportion to the new pixel spacing.
    @Override
	public void beforeChangeResliceAxes(final VoxelResliceAxes voxelResliceAxes, final boolean isAdjusting) {
        if (isAdjusting) {
            // Only the first call of a drag records the baseline, so each later rescale is
            // measured from the start of the drag.
            if (this.startGlobalZoom == null) {
                this.startGlobalZoom = slice.getSliceParam().getCurrentZoomX();
                this.startPixelSpacing = slice.getDicomImage().getPixelSpacingX();
                this.startImageDimension = new Dimension(slice.getDicomImage().getPixelRaster().getWidth(), slice.getDicomImage().getPixelRaster().getHeight());
                // A zero zoom cannot serve as a baseline, so the values are cleared and
                // afterChangeResliceAxes will not rescale.
                if (this.startGlobalZoom == 0) {
                    this.startGlobalZoom = null;
                    this.startPixelSpacing = -1;
                }
            }
        } else {
            this.startGlobalZoom = null;
            this.startPixelSpacing = -1;
            this.startImageDimension = null;
        }
    }

    @Override
	public boolean afterChangeResliceAxes(final boolean isAdjusting) {
        // The zoom is only adjusted while the drag is in progress
        if (isAdjusting && this.startGlobalZoom != null) {
            final Dimension newImageDimension = new Dimension(slice.getDicomImage().getPixelRaster().getWidth(), slice.getDicomImage().getPixelRaster().getHeight());

            // A raster of the same size as at the start needs no change.
            if (this.startImageDimension != null && newImageDimension.equals(this.startImageDimension)) {
                return true;
            }

            // The baseline dimension is cleared, so every later call in the same drag recomputes
            // the zoom.
            this.startImageDimension = null;
            if (!SwingUtilities.isEventDispatchThread()) {
                try {
                    // Runs the same method on the event thread and waits for it to finish. There,
                    // the cleared dimension lets it go straight to the rescale.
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

            final float pixelSpacingX = this.slice.getDicomImage().getPixelSpacingX();
            // For example, with a start zoom of 1.5, a start spacing of 0.5 and a new spacing of
            // 1.0, this sets 1.5 × 1.0 × 100 / 0.5 = 300.
            this.slice.setZoomFactor(this.startGlobalZoom * pixelSpacingX * 100 / this.startPixelSpacing);
            return true;
        }
        return false;
    }
}
