/*
 * Opens the EditDisplayDialog for the viewer to change its display layout. The action is offered
 * only in the HE edition on a writable file system, and is not offered on toolbars.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.EditDisplayDialog;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class EditDisplayAction extends ImageSliceViewerAction {
	private static final long serialVersionUID = 0L;
	

	public static final String ACTION_ID = "EditDisplay";
	
	public EditDisplayAction(ImageSliceViewer imageSliceViewer) {
		super(imageSliceViewer, ACTION_ID, Language.translate("Edit display layout") + "...");
	}
	
	/* (non-Javadoc)
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		EditDisplayDialog editDisplayDialog = new EditDisplayDialog(getImageSliceViewer());
		// pack sizes the dialog to its contents before it is shown.
		editDisplayDialog.pack();
		editDisplayDialog.setVisible(true);
	}
	
	@Override
	public boolean isValid() { 
		// A read-only file system disables the action even in the HE edition.
		return (tmr.isTmrHE() && !thisLorratecApplication.isReadOnlyFileSystem());
	}

	@Override
	public boolean isToolbarable() {
		return false;
	}	
}
