package lorratec.em.image;

/**
 * Describe the job of a codec<BR>
 * A codec works on a single multiframe image.
 */

public interface Icodec
{
    public String getErrorMessage();

    public boolean compressImage();

    public boolean decompressImage();

    public boolean setOriginalImage(Object image);

    public Object getDecompressedImage();

    public boolean fillWithDecompressedImage(Object originalImage);

    public byte[] getEncodedCodeStream();

    public void setCodeStream(byte[] codeStream);

    public void clean();

    public void setImageSize(int width, int height);
}
