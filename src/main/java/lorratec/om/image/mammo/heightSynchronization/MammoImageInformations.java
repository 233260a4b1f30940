/*
 * Holds the breast-area detection for one DICOM image, built once in the constructor from the
 * image's pixel raster. A horizontal-flip step, driven by laterality and the original flip flag,
 * and a background-detection step, driven by the pixel-padding threshold and the MONOCHROME1 flag,
 * are created over the same raster and passed into BreastAreaDetection.
 */
package lorratec.om.image.mammo.heightSynchronization;

import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.om.image.mammo.algorithms.BackgroundDetection;
import lorratec.om.image.mammo.algorithms.BreastAreaDetection;
import lorratec.om.image.mammo.algorithms.HorizontalFlipProcessing;

/**
 * This class is in charge of computing the breast area of a given mammo image. It contains a {@link BreastAreaDetection} object.
 */
public class MammoImageInformations {

	private BreastAreaDetection breastArea;

	public MammoImageInformations(final dicomImage di) {

		init(di);
	}

	private void init(final dicomImage di) {

		final PixelRaster imageSource = di.getPixelRaster();

		final HorizontalFlipProcessing horizontalFlipProcessing =
				new HorizontalFlipProcessing(imageSource, di.getLeftRight(), di.slicepar.isHorizontalFlipOriginal());

		final BackgroundDetection backgroundDetection =
				new BackgroundDetection(imageSource, di.getPixelPaddingTreshold(), di.isMonochrome1());

		breastArea = new BreastAreaDetection(imageSource, horizontalFlipProcessing, backgroundDetection);
	}

	public BreastAreaDetection getBreastArea() {
		return breastArea;
	}
}
