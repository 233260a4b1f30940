package lorratec.om.image;

public final class HistogramUtilities {

	/**
	 * Computes an histogram containing the number of occurences for each value in an array of pixels. The values of the input array are interpreted as being unsigned 8-bits. A 256-elements array will be returned as this is the range of possible pixel values when using 8-bits unsigned pixels.
	 * 
	 * @param pixels array of pixel 8-bits unsigned
	 * @return an 256-elements array (since an 8-bits unsigned variable has 256 possible values)
	 */
	public static int[] computeHistogram(byte[] pixels)
	{
		final int numberOfPossibleUnsigned8BitValues = 256;
		final int[] histogram = new int[numberOfPossibleUnsigned8BitValues];
		for(byte signedPixelValue : pixels)
		{
			// Adding 256 maps signed bytes back to 0..255, e.g. -1 becomes 255.
			final int unsignedPixelValue = signedPixelValue >= 0 ? signedPixelValue : signedPixelValue + numberOfPossibleUnsigned8BitValues;
			histogram[unsignedPixelValue]++;
		}
		return histogram;
	}

	/**
	 * Same as <code>computeHistogram(byte[] pixels)</code> but the histogram is normalized.
	 * <p/>
	 * Since this is a <strong>normalized</strong> histogram, each value is between (and including) <b>0.0</b> and <b>1.0</b>.<br/> More specifically, the histogram values properties are:
	 * <lu>
	 * <li>The sum of the histogram is equal to 1.0</li>
	 * <li>For each value of the histogram: 0.0 <= value <= 1.0 </li>
	 * </lu>
	 *
	 * @param pixels array of pixel 8-bits unsigned
	 * @return an 256-elements normalized histogram
	 */
	public static float[] computeNormalizedHistogram(byte[] pixels)
	{
		final int[] countResults = computeHistogram(pixels);
		final float[] normalizedResults = new float[countResults.length];
		for(int i=0; i< countResults.length ; i++)
			normalizedResults[i] =  (float) countResults[i] / (float) pixels.length;
		return normalizedResults;
	}

	/**
	 * Computes an histogram containing the number of occurences for each value in an array of pixels. The values of the raw data are interpreted as being unsigned 16-bits. A 65536-bins histogram will be returned as this is the range of possible pixel values when using 16-bits unsigned pixels.
	 * <p/>
	 * Note: at this time, we don't provide similar methods for being able to handle signed 16-bits pixels. To achieve this, it will be necessary to add the very low min value of a signed 16-bits pixel to the actual signed value. For example: -32768 will become 0 and each value of the "computed" histogram will need to have 32768 added to its index to re-obtain the actual value.
	 *
	 * @param pixels array of pixel 16-bits unsigned
	 * @return an array of size 65536. Each element of this array contains the number of occurences of the index (= pixel value)
	 */
	public static int[] computeHistogram(short[] pixels)
	{
		final int numberOfValues = 256 * 256;
		int[] histogram = new int[numberOfValues];
		for(short pixel: pixels)
			histogram[pixel & 0xFFFF]++;
		return histogram;
	}

	/**
	 * Same as computeHistogram(short[] pixels) but the histogram is normalised.
	 * <p/>
	 * Since this is a normalized histogram, each value is between (and including) 0 and 1.
	 * More specifically, the histogram values properties are:
	 * <lu>
	 * <li>The sum of the histogram is equal to 1.0</li>
	 * <li>For each value of the histogram: 0 <= value <= 1 .</li>
	 * </lu>
	 * 
	 * @param pixels array of pixel 16-bits unsigned
	 * @return an array of size 65536 normalised (see method description). <br/>
	 * Each element of this array contains the frequency (or probability if you prefer this word) of the index (= pixel value).
	 */
	public static float[] computeNormalizedHistogram(short[] pixels)
	{
		int[] countResults = computeHistogram(pixels);
		final float[] normalizedResults = new float[countResults.length];
		for(int i=0; i< countResults.length ; i++)
			normalizedResults[i] =  (float) countResults[i] / (float) pixels.length;
		return normalizedResults;
	}
}
