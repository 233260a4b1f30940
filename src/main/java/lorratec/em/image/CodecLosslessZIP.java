/*
 * Compresses a dicomImage's pixel array by serializing it with Java object serialization through a
 * GZIP stream into a byte array, and restores it by deserializing such a byte array back into a
 * primitive array. Call setOriginalImage before compressImage, or setCodeStream before
 * decompressImage. The decompressed array can then be read as is or copied into a destination
 * array of the same class. compressImage and decompressImage report failure as false and log the
 * exception; other checks store a message for getErrorMessage.
 */
package lorratec.em.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lorratec.om.image.dicomImage;
import lorratec.util.System_Out_Display;

public class CodecLosslessZIP implements Icodec
{
    private dicomImage imageForCompression = null;
    private Object decompressedPixels = null;
    private byte[] compressedStream;
    String errorMessage = null;

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Drops the input image and the code stream but keeps decompressedPixels, so
     * getDecompressedImage still returns the last result.
     */
    public void clean()
    {
        imageForCompression = null;
        compressedStream = null;
    }

    public boolean compressImage()
    {
        try
        {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The object stream writes into the GZIP stream, so the serialized array is compressed
            // as it is written.
            ObjectOutputStream oos = new ObjectOutputStream( new GZIPOutputStream(out));
            oos.writeObject(
                    imageForCompression.
                            getPixelRaster().
                            getArrayOfPixels());
            oos.flush();
            // Closing the object stream also closes the GZIP stream, which writes its trailer; the
            // bytes are read from out only after this, so the stream is complete.
            oos.close();
            compressedStream = out.toByteArray();
            out.close();
            oos = null;
            out = null;
            return true;
        } catch( Throwable e )
        {
            System_Out_Display.addSaveError(e, "Impossible to compress the image " + imageForCompression);
            return false;
        }
    }

    public boolean decompressImage()
    {
        try
        {
            ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(compressedStream)))
            {
                // Deserialization accepts only class names that are primitive arrays; any other
                // class makes readObject throw InvalidClassException, which is caught below and
                // returned as false.
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if( !isPrimitiveArrayName(desc.getName()) )
                        throw new InvalidClassException(desc.getName(), "Unexpected class in pixel stream");
                    return super.resolveClass(desc);
                }
            };
            decompressedPixels = ois.readObject();
            ois.close();
            ois = null;
            return true;
        } catch( Throwable e )
        {
            System_Out_Display.addSaveError(e,"Impossible to decompress the image");
            return false;
        }
    }

    /**
     * Counts the leading '[' characters, then requires exactly one more character that is a
     * primitive type code. For example, "[[S" gives dims 2 and length 3, and 'S' is found, so it
     * passes; "[Ljava.lang.String;" fails the length check.
     */
    private static boolean isPrimitiveArrayName(String name)
    {
        int dims = 0;
        while( dims < name.length() && name.charAt(dims) == '[' )
            dims++;
        return dims > 0 && name.length() == dims + 1 && "ZBCSIJFD".indexOf(name.charAt(dims)) >= 0;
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
               "This CodecLosslessZIP can't deal with other image types than dicomImage[]";
            return false;
        }
    }

    /**
     * The serialized array carries its own length, so the size is ignored.
     */
    public void setImageSize(int width, int height)
    {
       // we don't need to know image size
    }

    public Object getDecompressedImage()
    {
        return decompressedPixels;
    }

    public boolean fillWithDecompressedImage( Object destination)
    {
        if( decompressedPixels == null )
        {
            errorMessage = "The image is not decompressed";
            return false;
        }
        if( destination == null )
        {
            errorMessage = "Impossible to feed a null pointer";
            return false;
        }
        // Exact class equality means that, for example, a short[] destination for byte[] pixels is
        // refused.
        if( !decompressedPixels.getClass().equals(destination.getClass()))
        {
            errorMessage =
                ("Decompressed pixels class ("+decompressedPixels.getClass()+") must equal destination class (" +
                 destination.getClass()+")");
            return false;
        }
        if( decompressedPixels instanceof byte[])
        {
            // The copy length comes from the destination, so a shorter destination receives a
            // prefix, and a longer one makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(decompressedPixels, 0, destination, 0, ((byte[])destination).length);
            return true;
        }
        if( decompressedPixels instanceof short[])
        {
            System.arraycopy(decompressedPixels, 0, destination, 0, ((short[])destination).length);
            return true;
        }
         if( decompressedPixels instanceof int[])
         {
             System.arraycopy(decompressedPixels, 0, destination, 0, ((int[])destination).length);
             return true;
         }

        return true;
    }

    public byte[] getEncodedCodeStream()
    {
        return compressedStream;
    }

    public void setCodeStream(byte[] codeStream)
    {
        // Only the reference is stored; decompressImage reads it later.
        compressedStream = codeStream;
    }
}
