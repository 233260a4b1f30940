/*
 * Cut that excludes one whole image slice. The constructor maps every pixel of the slice's image
 * to its rounded voxel position and marks it once in a mask sized like the detection's image
 * source. redo and undo add or remove this cut at the detection and restart its computation.
 */
package lorratec.om.image.volume;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.volume.toolbar.history.VolumeDetectionHistoryItem;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.BooleanArrayImageSource;
import lorratec.util.geometry.floodfill.ImageSource;

public class VolumeDetectionCutDataSlice implements VolumeDetectionCutData, VolumeDetectionHistoryItem {
	private final BooleanArrayImageSource excludedSlicePoints;
	private final VolumeDetection<Integer> volumeDetection;

	public VolumeDetectionCutDataSlice(final VolumeDetection<Integer> volumeDetection, final ImageSlice imageSlice) {
		this.volumeDetection = volumeDetection;
		final ImageSource<Integer> imageSource = volumeDetection.getImageSource();
		excludedSlicePoints = new BooleanArrayImageSource(imageSource.getXmax(), imageSource.getYmax(), imageSource.getZmax());
		computeExcludedSlicePixels(imageSlice);
	}

	/**
	 * Walks every column x and row y of the slice's image; each point is mapped to 3D and rounded,
	 * so several pixels may land on the same voxel.
	 */
	private void computeExcludedSlicePixels(final ImageSlice imageSlice) {
		for (int x = 0; x < imageSlice.getDicomImage().getWidth(); x++) {
			for (int y = 0; y < imageSlice.getDicomImage().getHeight(); y++) {
				final PixelPosition3D voxelPosition = imageSlice.computePixelPosition3D(new ImagePoint(x, y));
				excludedSlicePoints.setValue(voxelPosition.roundInt(), true);
			}
		}
	}

	public BooleanArrayImageSource getExcludedSlicePoints() {
		return excludedSlicePoints;
	}

	@SuppressWarnings("unchecked")
	public void redo() {
		volumeDetection.addCutData(this);
		volumeDetection.startCompute();
	}

	public void undo() {
		volumeDetection.removeCutData(this);
		volumeDetection.startCompute();
	}
}
