/*
 * Passes a dicomImage's byte pixels through without encoding. compressImage keeps the pixel array
 * itself as the code stream, and getDecompressedImage and getEncodedCodeStream both return that
 * same array. setOriginalImage must come before compressImage.
 */
package lorratec.em.image;

import lorratec.om.image.dicomImage;

public class CodecNative implements Icodec
{
    private byte[] nativeStream;
    private dicomImage imageForCompression  = null;

    private String errorMessage;


    public String getErrorMessage()
    {
        return errorMessage;
    }

    public boolean compressImage()
    {
        // Only byte pixel arrays fit; any other array type is rejected.
        Object pixels = imageForCompression.getPixelRaster().getArrayOfPixels();
        // Any other array type, such as short[], is refused with a message; nothing is caught, so
        // a missing image throws NullPointerException.
        if( !(pixels instanceof byte[]))
        {
            errorMessage =
               "This CodecNative can only deal with byte pixel arrays";
            return false;
        }
        // The reference is kept rather than copied, so later changes to the image's pixels also
        // show in the stream.
        nativeStream = (byte[])pixels;
         return true;
    }

    public boolean decompressImage()
    {
        // Nothing is decoded; success only means a non-empty stream is held.
        if( nativeStream == null || nativeStream.length == 0)
        {
            return false;
        }
        return true;
    }

    public boolean setOriginalImage(Object image)
    {
        if( image instanceof dicomImage)
        {
            imageForCompression  = (dicomImage)image;
            return true;
        }
        else
        {
            errorMessage =
               "This CodecNative can't deal with other image types than dicomImage";
            return false;
        }
    }

    public void setImageSize(int width, int height)
    {
       // not needed
    }

    /**
     * Returns the decoded pixels: the code stream itself, as this codec does not encode.
     */
    public Object getDecompressedImage()
    {
        return nativeStream;
    }

    public boolean fillWithDecompressedImage(Object destination)
    {
       // nothing to do
        return true;
    }

    public byte[] getEncodedCodeStream()
    {
        return nativeStream;
    }

    public void setCodeStream(byte[] codeStream)
    {
        nativeStream  = codeStream;
    }

    public void clean()
    {
        nativeStream = null;
    }
}
