package lorratec.em.image;

import java.io.RandomAccessFile;

/**
 * Base for codecs that track an open/closed lifecycle; it leaves every Icodec operation abstract
 * except clean and the error and image-count getters.
 */
public abstract class AbstractComplexCodec  implements Icodec
{
    protected String errorMessage = null;
    protected enum STATE {CLOSED, INIT, IDLE, WORKING};
    protected STATE state = STATE.CLOSED;
    /**
     * -1 means the image count is not known yet; clean() restores it.
     */
    protected int nbImages = - 1;
    protected RandomAccessFile raf = null;

    /**
     * Store the byte offset (from file beginning) for the begining of each decompressed images.
     */
    public long[] positionOfImage = null;

    public abstract boolean compressImage();

    public abstract boolean decompressImage();

    public abstract boolean setOriginalImage(Object image);

    public abstract Object getDecompressedImage();

    public abstract boolean fillWithDecompressedImage(Object originalImage);

    public abstract byte[] getEncodedCodeStream();

    public abstract void setCodeStream(byte[] codeStream);

    /**
     * Resets lifecycle fields to their constructed values; errorMessage and raf are left as they
     * are.
     */
    public void clean()
    {
        positionOfImage = null;
        nbImages = - 1;
        state = STATE.CLOSED;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     *
     * @return true if the compression could be finished, false otherwise
     */
    public abstract boolean finishCompression();

    public int getNbImages()
    {
        return nbImages;
    }
}
