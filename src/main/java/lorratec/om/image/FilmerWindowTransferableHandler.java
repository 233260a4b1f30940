/*
 * Lets Swing drag or copy the image a FilmerWindow offers for export, allowing both copy and move.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.slf4j.Logger;

import lorratec.om.image.dicomprint.ui.component.FilmerWindow;

public class FilmerWindowTransferableHandler extends TransferHandler {

	private FilmerWindow filmerWindow = null;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public FilmerWindowTransferableHandler(FilmerWindow filmerWindow) {
		this.filmerWindow = filmerWindow;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return TransferHandler.COPY_OR_MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		// Each transfer asks the window afresh for its exportable image and wraps it in a
		// FilmerWindowTransferable; the component argument is not used.
		return new FilmerWindowTransferable(filmerWindow.getExportableImage());
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		// Adds nothing to the inherited end-of-export handling.
		super.exportDone(source, data, action);
	}


}
