/*
 * Closes every viewer of this viewer's study. It first resets comparison by putting all viewers on
 * the black list, then guards unsaved measures in the same way as closing a single viewer. If the
 * filmer is open, it asks whether to keep the filmer. It then closes the study's viewers, and in
 * mammo mode it also closes all documents and previewers. The action is bound to Shift+Backspace
 * and offered only in the HE edition.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ComparisonManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ExitAllAction extends ImageSliceViewerAction {

	public ExitAllAction(ImageSliceViewer iw) {
		super(iw, "ExitAll", Language.translate("Exit this study"), "exit_all.gif");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
				KeyEvent.SHIFT_MASK));
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		// The comparison reset runs before any dialog, so it still takes effect when the user
		// cancels.
		ComparisonManager.getInstance().setAllViewersToBlackListAndReset(); 
		// Check if current measures have been changed without being saved
		final String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
		boolean	ignore = false;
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
			// Choice 0 saves and then continues. Choice 2 opens the measure window and stops
			// before anything is closed. Other results continue without saving.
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

		// The filmer is disposed only when it is open and the user answers no to keeping it.
		if (FilmerWindow.getOpenInstance() != null && !LorratecDialog.yesNoDialog(
				Language.translate("The filmer is currently opened"),
				Language.translate("The filmer is currently opened") + ".\n" 
				+ Language.translate("Do you want to keep it open ?"),
				FilmerWindow.getOpenInstance(), LorratecDialog.ICON_WARNING)) {
			FilmerWindow.getOpenInstance().dispose();
		}
		getImageSliceViewer().closeViewersForThisStudy(true);
		// In mammo mode all documents are closed and every previewer is removed as well.
		if (Capabilities.isMammo()) {
			ViewerManager.closeAllDocuments();
			PreviewFramesManager.getInstance().removeAllPreviewers(true);
		}
	}	
	
	@Override
	public boolean isValid() {
		return tmr.isTmrHE();
	}
}
