/*
 * Reports the wrapped image as video content and gives VideoData the image's MPEG file as a
 * RandomAccessFile, obtained through the private getDicomMpegFile.
 */
package lorratec.om.image;

import java.io.RandomAccessFile;

public class DicomImageVideoData extends DicomImageData implements VideoData
{

    public DicomImageVideoData(dicomImage dcmImage)
    {
        super(dcmImage);
    }

    @Override
    public boolean isVideoContent()
    {
        return true;
    }

    private RandomAccessFile getDicomMpegFile ()
    {
        return dcmImage.getDicomMPEGFile() ;
    }

    public RandomAccessFile getRAFVideoFile()
    {
        return getDicomMpegFile();
    }
}
