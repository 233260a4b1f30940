/*
 * Closes this viewer, unless the user cancels because measures on it are unsaved. The
 * unsaved-measures check is skipped for a viewer that belongs to the current previewer when the
 * autoSaveMeasures property is "askforpreviewer". The action is bound to Backspace.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ExitAction extends ImageSliceViewerAction {

	public ExitAction(ImageSliceViewer iw) {
		super(iw, "Exit", Language.translate("Exit"), "exit.gif");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
	}
	
	/* (non-Javadoc)
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Check if current measures have been changed without being saved
		final String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
		boolean	ignore = false;
		// The check is skipped only when a current previewer exists, contains this viewer and the
		// property matches "askforpreviewer" ignoring case. The default "askIfOpened" never
		// matches.
		if (PreviewFramesManager.getInstance() !=null && PreviewFramesManager.getInstance().getCurrentPreviewer() != null
				&&	PreviewFramesManager.getInstance().getCurrentPreviewer().getViewerIndexInThisPreviewer(getImageSliceViewer()) >=0
				&& "askforpreviewer".equalsIgnoreCase(autoSaveMeasures)) {
			// Viewer belongs to the current previewer: skip the unsaved measures check
			ignore = true;
		}
		if (!ignore && MeasureManager.getInstance().checkModifications(getImageSliceViewer())) {
			int ret = LorratecDialog.dialog(Language.translate("Unsaved measures"), 
					Language.translate("Some measures have not been saved. Do you want to close the viewer anyway ?"), 
					Language.translate("Save and close"), Language.translate("Close without saving"), Language.translate("Cancel"), 
					getImageSliceViewer(), LorratecDialog.ICON_WARNING);
			// Choice 0 saves the measures and then closes. Choice 2 (Cancel) opens the measure
			// window and keeps the viewer open. Any other result, including "Close without
			// saving", closes without saving.
			switch (ret) {
				case 0 :
					MeasureManager.getInstance().save(getImageSliceViewer());
					break;
				case 2 :
					MeasureManager.getInstance().showWindow(getImageSliceViewer());
					return;
				default :
					break;
			}
		}
		// Reached in every case except Cancel.
		getImageSliceViewer().finish(false);
	}	
}
