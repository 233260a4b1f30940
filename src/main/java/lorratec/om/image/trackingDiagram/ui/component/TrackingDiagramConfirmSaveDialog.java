/*
 * Asks through the shared OK/Cancel dialog base, with Yes and No buttons, whether to save a new
 * tracking diagram, and shows one centered label.
 */
package lorratec.om.image.trackingDiagram.ui.component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.util.Language;

public class TrackingDiagramConfirmSaveDialog extends AbstractOkCancelDialog {

	public TrackingDiagramConfirmSaveDialog(Frame parent) {
		super(parent, Language.translate("Do you want to save?"), Language.translate("Yes"), Language.translate("No"));

		constructDialog();
		constructGui();

		// This runs after the label is added, so the measured size includes it. The width is
		// doubled, the height is kept, and pack then applies the new size.
		setPreferredSize(new Dimension(getPreferredSize().width * 2, getPreferredSize().height));

		pack();
	}

	private void constructGui() {
		JLabel label = new JLabel("Saving the new Tracking Diagram?");
		label.setHorizontalAlignment(SwingConstants.CENTER);

		mainPanel.add(label, BorderLayout.CENTER);
	}

	@Override
	protected void onOk() {
		super.onOk();
	}

	@Override
	protected void onCancel() {
		super.onCancel();
	}

	@Override
	protected boolean validateInput() throws Exception {
		return true;
	}
}
