package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;

/**
 * Transferable for the page of the filmer window, offered as an image and as a temporary JPEG
 * file, so that it can be dropped in another application.
 */
public class FilmerWindowTransferable implements Transferable {

	/**
	 * Shared by all instances. Errors are logged here and not thrown to the drop target.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final DataFlavor[] FLAVORS = { DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor };

	private final BufferedImage image;

	public FilmerWindowTransferable(BufferedImage image) {
		this.image = image;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A copy is returned, so a caller cannot reorder or overwrite the shared flavor array.
		return FLAVORS.clone();
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return Arrays.asList(FLAVORS).contains(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (DataFlavor.imageFlavor.equals(flavor)) {
			// The same image instance is handed out on every request, not a copy.
			return image;
		}
		if (DataFlavor.javaFileListFlavor.equals(flavor)) {
			// Each request writes a new "film*.jpg" file under the localTempPath property.
			File output = FileUtilities.getTempFileName(new File(thisLorratecApplication.getProperties("localTempPath")), "film", ".jpg");
			// ImageIO.write returns false when no writer accepts this image. That case is only
			// logged, and the file list is returned either way.
			if (!ImageIO.write(image, "JPG", output)) {
				LOGGER.error("FilmerWindowTransferable: no JPEG writer for the film image");
			}
			return Arrays.asList(output);
		}
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Starts a copy drag of the film from the component that received the drag event, through
	 * its transfer handler.
	 */
	public static void startDragAndDrop(MouseEvent e) {
		// Any other event source is ignored, and the event is left unconsumed.
		if (!(e.getSource() instanceof JComponent)) {
			return;
		}
		JComponent c = (JComponent) e.getSource();
		TransferHandler handler = c.getTransferHandler();
		if (handler != null) {
			handler.exportAsDrag(c, e, TransferHandler.COPY);
			// The event is consumed only when a transfer handler actually started the drag.
			e.consume();
		}
	}
}
