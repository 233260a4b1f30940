package lorratec.measure.tmr.management.gui;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags the measures of the management table, as tab-separated text, to another application.
 */
public class MeasuresTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	/** the text exported by the next drag */
	private String data = "";

	/**
	 * @param property the bean property of the component used when no data was set
	 */
	public MeasuresTransferHandler(String property) {
		super(property);
	}

	/**
	 * @param data the text the next drag exports
	 */
	public void setData(String data) {
		this.data = data;
	}

	@Override
	public int getSourceActions(JComponent c) {
		// A move is allowed, but exportDone is not overridden, so nothing is removed from the
		// table.
		return COPY_OR_MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		// With no text set, the export falls back to the bean property given to the constructor.
		// The text is not cleared after a drag, so later drags export it again until it is
		// replaced.
		if (data == null || data.isEmpty()) {
			return super.createTransferable(c);
		}
		return new StringSelection(data);
	}
}
