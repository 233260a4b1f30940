/*
 * Treats a dose image as a layer plane and reads its dose data. The header of the origin image
 * supplies the normalization point and the dose unit. World coordinates are mapped to pixel
 * indices using the position and spacing of the layer list's image. Raw pixel values are scaled by
 * the study layer's interpretation factor. Pixels at or above a threshold are counted, and that
 * count becomes a volume using the pixel spacing and the gap between slices of the study.
 */
package lorratec.om.image.layer;

import java.util.Vector;

import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;
import lorratec.util.DicomUtilities;
import lorratec.util.geometry.VoxelPosition3D;

public class DosePlaneOverlayShort extends ImageLayerPlane
{
    /**
     * Indicates if the Normalization point is painted
     */
    private boolean paintNormalizationPoint = false;
    
    public DosePlaneOverlayShort(ImageLayerList ill, StudyLayerPlane sl, dicomImage di)
    {
        super(ill, sl, di);
    }
    
    /**
     * With no origin image, 0 is returned as the Z position.
     */
    float getPositionZ()
    {
        if (getOrigin() == null)
        {
            return 0f;
        }
        return getOrigin().getImagePositionZ();
    }

    /**
     * Maps a world position to a pixel by subtracting the image position and dividing by the
     * spacing. For example, with posX -250 and spacing 2, x -100 gives pixel 75. The int cast
     * truncates toward zero, so positions less than one pixel before the origin still land on
     * pixel 0.
     */
    int getPixelValueAbsolute(double x, double y)
    {
        if (getImageLayerList().getDicomImage() == null)
        {
            return 0;
        }

        /* get data from overlay */
        dicomImage di = getImageLayerList().getDicomImage();
        if (di == null)
        {
            return 0;
        }
        float posX = di.getImagePositionX();
        float posY = di.getImagePositionY();
        float spX = di.getPixelSpacingX();
        float spY = di.getPixelSpacingY();

        /* get the relative pixel position */
        double imPixX = (x - posX) / spX;
        double imPixY = (y - posY) / spY;

        /* get pixel value */
        return getPixelValue((int) imPixX, (int) imPixY);
    }
    
    // read Normalization point (3004,0008) from DICOM
    VoxelPosition3D getNormalizationPoint()
    {
        if (getOrigin() == null)
        {
            return null;
        }

        dicomTLV t = getOrigin().getDicomHeader().getTLV(805568520);
        
        try
        {
            // A missing tag makes t null, and the Throwable catch turns that, or any decoding
            // failure, into a null result, just like a result with fewer than three values.
            Vector res = LayerUtilities.decodeString(t.getString(), LayerUtilities.TYPE_FLOAT);
            if (res == null || res.size() < 3)
            {
                return null;
            }
            return new VoxelPosition3D(((Float) res.elementAt(0)).floatValue(), ((Float) res.elementAt(1)).floatValue(), ((Float) res.elementAt(2)).floatValue());
        }
        catch (Throwable e)
        {
            return null;
        }
    }
    
    // dose units (3004,0002): 0 for GY, 1 otherwise
    int getDoseUnit()
    {
        // -1 marks "no origin", which is separate from the 0 and 1 dose unit codes.
        if (getOrigin() == null)
        {
            return -1;
        }   
        
        String s = (String) getOrigin().getDicomHeader().getTlvValue(805568514);
        // The comparison is case-sensitive, and a missing value (null) is reported as 1.
        if ("GY".equals(s))
        {
            return 0;
        }
        
        return 1;
    }
    

	float getInterpretedValue(int value)
	{
		// Needs the study layer to be a StudyLayerDosePlane. For example, raw value 1000 with a
		// factor of 0.001 gives 1.0.
		return value * ((StudyLayerDosePlane)getStudyLayer()).getInterpretationFactor();
	}

	float getInterpretedValue(int x, int y)
	{
		int value = getPixelValue(x, y);
		float dose = getInterpretedValue(value);
		return dose;
	}

    public float getVolumeAtPixelValue(float pixel)
    {
        dicomImage refIm = getImageLayerList().getDicomImage();
        float pixelVolume = 0;
    	float gap = DicomUtilities.computeGapBetweenSlices(getStudyLayer().getStudyLayerList().getDicomStudy().getData().toArray(new dicomImage[0]), null, -1f, false);
    	// Voxel volume is spacingX * spacingY * slice gap, so spacing 2 and 2 with a gap of 3
    	// gives 12, and 500 qualifying pixels give 6000.
    	pixelVolume = refIm.getPixelSpacingX() * refIm.getPixelSpacingY() * gap;
    	return pixelVolume * getPixelsAtValue(pixel);
    }
    
    /**
     * Counts every pixel of this plane's width by height grid whose value is at or above the
     * threshold; with no pixel raster the count is 0.
     */
    public int getPixelsAtValue(float pixel)
    {
    	if (origin.getPixelRaster() == null)
    	{
            return 0;
    	}
    	int nbPixels = 0;
    	for (int y = 0; y < height; y++)
    	{
    		for (int x = 0; x < width; x++)
    		{
    			if (getPixelValue(x, y) >= pixel)
    			{
    				nbPixels++;
    			}
    		}
    	}
        return nbPixels;
    }

    /**
     * @return the paintNormalizationPoint
     */
    public boolean isPaintNormalizationPoint() {
      return paintNormalizationPoint;
    }

    public void setPaintNormalizationPoint(boolean pPaintNormalizationPoint) {
      paintNormalizationPoint = pPaintNormalizationPoint;
    }
}
