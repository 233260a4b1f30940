package lorratec.notes;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags the text of notes or messages out to another application, as plain text. The text is set
 * just before the drag starts.
 */
public class NotesMessagesTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;

	private String data;

	public NotesMessagesTransferHandler(String data) {
		// No bean property is given to the superclass, so there is nothing to fall back on.
		this.data = data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		// Always exports the current text, even an empty one, and never falls back to a component
		// property.
		return new StringSelection(data);
	}
}
