/*
 * Offers one image as clipboard content in the single image flavor and hands back the Image object
 * given to the constructor.
 */
package lorratec.awt;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image put in the clipboard.
 */
public class ClipboardImage implements Transferable
{
	private final Image image;

	/**
	 * @param image the image to transfer
	 */
	public ClipboardImage(Image image)
	{
		this.image = image;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// Any other flavor, or null, is refused with UnsupportedFlavorException rather than
		// answered with null.
		if (!isDataFlavorSupported(flavor))
		{
			throw new UnsupportedFlavorException(flavor);
		}
		return image;
	}
}
