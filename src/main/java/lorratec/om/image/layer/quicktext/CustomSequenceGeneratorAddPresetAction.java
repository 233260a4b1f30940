/*
 * Menu action that opens the quick-text management dialog, parented on the currently focused image
 * viewer window rather than on the viewer passed to the constructor.
 */
package lorratec.om.image.layer.quicktext;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import lorratec.awt.ViewerManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;

public class CustomSequenceGeneratorAddPresetAction extends ImageSliceViewerAction {

	public CustomSequenceGeneratorAddPresetAction(ImageSliceViewer imageSliceViewer) {

		super(imageSliceViewer, "CustomSequenceGeneratorAddPreset", Language.translate("Manage quick text") + "...");
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// The dialog's owner is looked up when the action runs, not when it is created.
		final JFrame window = ViewerManager.getCurrentImageSliceViewer();
		final CustomSequenceLabelManagerDialog dialog = new CustomSequenceLabelManagerDialog(window);
		dialog.setVisible(true);
	}
}
