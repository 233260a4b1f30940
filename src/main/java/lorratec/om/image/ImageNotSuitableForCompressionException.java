/*
 * Checked exception carrying a message that an image cannot be compressed.
 */
package lorratec.om.image;

public class ImageNotSuitableForCompressionException extends Exception
{
    public ImageNotSuitableForCompressionException(String text)
    {
        super(text);
    }

}
