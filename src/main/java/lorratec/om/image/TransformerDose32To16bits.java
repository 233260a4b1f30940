package lorratec.om.image;

import java.util.List;

/**
 * This class is a singleton that transforms 32 bits dose image pixels
 * into 16 bits pixels.
 */
public final class TransformerDose32To16bits 
{
	/**
	 * Lazy singleton without synchronisation; concurrent first calls may each create an instance.
	 */
	private static TransformerDose32To16bits INSTANCE = null;
	
	private TransformerDose32To16bits()
	{
	}
	
	public static TransformerDose32To16bits getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new TransformerDose32To16bits();
		}
		return INSTANCE;
	}
	
	/**
	 * Replaces each image's 32 bit pixels with 16 bit ones and rewrites the header to match.
	 */
	public void modifyTo16Bits(List<dicomImage> dicomImages, int shiftBitToCorrectDose)
	{
		for (dicomImage image: dicomImages)
		{
			int[] pixelInt = image.getPixelsInt();
			short[] pixelShort = new short[pixelInt.length];
			
			for (int i = 0; i < pixelInt.length; i++)
				// keep the low 16 bits of the shifted value
				pixelShort[i] = (short)((pixelInt[i] >> shiftBitToCorrectDose) & 0xFFFF);
			
			PixelRasterBImageShort pixelRasterBImageShort = new PixelRasterBImageShort(image.getPixelRaster().getWidth(), image.getPixelRaster().getHeight(), 16);
			pixelRasterBImageShort.initArrayOfPixels(pixelShort);
			
			
			// Only a positive shift rescales the dose header value, so pixel times scaling keeps
			// the same dose: shift 3 multiplies it by 8.
			if (shiftBitToCorrectDose > 0)
			{
				// Dose = original value in Dicom * dosegridscaling
				Float doseValue = Float.valueOf(image.getDicomHeader().getTLV(0x3004000e).getValueAsString());
				
				// compensate the pixel shift: newDosegridScaling = 2^shift * dosegridScaling
				Float newDose = doseValue * (float)Math.pow(2,shiftBitToCorrectDose);

				image.getDicomHeader().modifyTLV(0x3004000e, String.valueOf(newDose));
			}
			
			image.setPixelRaster(pixelRasterBImageShort);
			// Header now states 16 bits allocated, 15 stored and high bit 14, matching the new
			// raster.
			image.getDicomHeader().modifyTLV( 0x280100, (short)16 );
			image.getDicomHeader().modifyTLV( 0x280101, (short)15 );
			image.getDicomHeader().modifyTLV( 0x280102, (short)14 );
		}
	}
}
