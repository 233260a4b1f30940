package lorratec.om.image.dicomprint.utils;

import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.DicomPrintOptions;
import lorratec.om.image.dicomprint.DicomPrinterInfo;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;

/**
 * Methods used internally for dicom printing process.
 */
public final class DicomPrintUtils {

	/** Number of centimeters in one inch */
	public static final double INCHES_TO_MILLIMETERS = 2.54;

	private DicomPrintUtils() {
	}

	/**
	 * Check if the image printed in true size with these print options will exceed
	 * film size or not.
	 *
	 * @param options dicom print options used for printing
	 * @param image   the image to print.
	 *
	 * @return true if the image printed in true size exceeds the film size
	 */
	public static boolean isPrintingInTrueSizeExceedingFilmSize(DicomPrintOptions options, dicomImage image) {
		if (options == null || image == null) {
			throw new IllegalArgumentException("Options and image cannot be null");
		}
		// Only true-size printing can overflow; any other size mode always returns false.
		if (PrintedImageSize.TRUE_SIZE == options.getPrinteImageSize()) {
			DicomPrinterInfo printerInfo = options.getPrinterInfo();
			if (printerInfo.getFilmSize() == null) {
				throw new IllegalStateException("Film size cannot be null");
			}
			// Inches times 2.54 times 10 gives millimetres; for example, 14 inches is 355.6 mm.
			double filmWidthInMillimeters = printerInfo.getFilmSize().getWidthInInches() * INCHES_TO_MILLIMETERS * 10;
			double filmHeightInMillimeters = printerInfo.getFilmSize().getHeightInInches() * INCHES_TO_MILLIMETERS * 10;
			// Pixel spacing is taken as millimetres per pixel, so 512 pixels at 0.7 gives 358.4
			// mm. Either dimension exceeding the film counts as overflow.
			double imageWidthInMillimeters = image.getWidth() * image.getPixelSpacingX();
			double imageHeightInMillimeters = image.getHeight() * image.getPixelSpacingY();
			if (imageWidthInMillimeters > filmWidthInMillimeters || imageHeightInMillimeters > filmHeightInMillimeters) {
				return true;
			}
		}
		return false;
	}

}
