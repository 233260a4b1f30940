package lorratec.om.image.suv;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;

/**
 * This class is used to store the parameters to manage the SUV Auto contrast.
 * 
 */
public class SUVContrastParameters {
	/**
	 * SUV auto-contrast range in SUV units, stored as "min max".
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	public static final float DEFAULT_MIN_SUV = 0.0f;
	public static final float DEFAULT_MAX_SUV = 5.0f;
	public static final String DEFAULT_SUV_SEPARATOR = " ";
	public static final String SUV_AUTO_CONTRAST_PROPERTY_NAME = "SUVAutoContrastMinMax";

	private float min = 0.0f;
	private float max = 0.0f;

	public SUVContrastParameters(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public SUVContrastParameters(String str) {
		loadFromString(str);
	}

	/**
	 * @return the min value in SUV
	 */
	public float getMin() {
		return min;
	}

	/**
	 * @return the max value in SUV
	 */
	public float getMax() {
		return max;
	}

	/**
	 * Load the parameters from a String. If the parsing fails of if the provided
	 * string is null, the default parameter are used (min = 0.0 and max = 5.0)
	 * 
	 * @param str
	 *          String to load
	 */
	public void loadFromString(String str) {
		boolean useDefaultValues = true;

		if (str != null) {
			// A single space splits the text, so "0.5  4" with two spaces yields three parts and
			// falls back to defaults.
			String[] values = str.split(DEFAULT_SUV_SEPARATOR);
			if (values != null && values.length == 2) {
				try {
					// If max fails to parse, min keeps its new value only until the defaults below
					// overwrite both.
					min = Float.parseFloat(values[0]);
					max = Float.parseFloat(values[1]);
					useDefaultValues = false;
				} catch (NumberFormatException e) {
					LOGGER.error("Unable to parse the string [" + str + "] for the MinMaxSUVAutoContrast", e);
				}
			}
		}

		if (useDefaultValues) {
			// Any text that is null, has other than two parts, or fails to parse gives 0.0 and
			// 5.0.
			min = DEFAULT_MIN_SUV;
			max = DEFAULT_MAX_SUV;
		}
	}

	/**
	 * Save the current parameters to a String. If the SUVContrastParameters has
	 * been loaded or initialized with default (null string or parsing failed),
	 * the resulting string will be "0.0 5.0". It can be parse succesfully with
	 * the SUVContrastParameters#loadFromString(String) method
	 * 
	 * @return the new String
	 */
	public String saveToString() {
		// Float.toString keeps the output readable by loadFromString, for example 0.0f and 5.0f
		// give "0.0 5.0".
		return Float.toString(min) + DEFAULT_SUV_SEPARATOR + Float.toString(max);
	}

	/**
	 * Perform an auto contrast on the provided ImageSlice viewer in SUV.
	 * 
	 * @param isv
	 *          the ImageSliceViewer to Autocontrast
	 * @param di
	 *          the dicomImage of this SliceViewer
	 */
	public void applySUVContrast(ImageSliceViewer isv, dicomImage di) {
		if (isv == null) {
			throw new IllegalArgumentException("The provided ImageSliceViewer cannot be null !");
		}

		DisplayedStudy ds = isv.getBestSUVDisplayedStudy();
		// Missing, disabled or invalid SUV data only logs a warning; nothing changes.
		if (ds == null || !isv.isSUVEnabled() || !isv.isSUVValid()) {
			LOGGER.warn("Unable to perform an autocontrast on SUV because the series are not compatible ");
		} else {
			SUVParameters suvParam = isv.getBestSUVDisplayedStudy().getDicomStudy().getSUVParam();
			if (!suvParam.isCorrectlyInitialized()) {
				LOGGER.warn("The SUV parameters are not correctly initialized to perform "
				    + "an autocontrast (maybe because the series are not compatible)");
			} else {
				// Now convert the Pixels min and max
				int minPixel = (int) di.convertPhysicalToPixelValue(suvParam.toPixel(min));
				int maxPixel = (int) di.convertPhysicalToPixelValue(suvParam.toPixel(max));

				// Width and centre of the window: min 100 and max 900 give luminance 800 and
				// contrast 500.
				int luminance = maxPixel - minPixel;
				int contrast = minPixel + luminance / 2;

				ContrasteAndLuminance cb = new ContrasteAndLuminance(contrast, luminance);
				// Now apply the contrast and luminance on the SUV study
				if (isv.getImageSlices() != null) {
					for (ImageSlice slice : isv.getImageSlices()) {
						// Only slices of a study marked as SUV are updated, each through its own
						// displayed image.
						if (isv.getBestSUVDisplayedStudy().getDicomStudy().isSUVStudy()) {
							DisplayedImage image = slice.getDisplayedImage(isv.getBestSUVDisplayedStudy()
							    .getDicomStudy());
							if (image != null) {
								image.getParameters().setContrasteAndLuminance(cb, true);
							}
						}
					}
				}
			}
		}
	}

}
