/*
 * Shows the reference grid size dialog and then redraws the viewer. The redraw happens only if the
 * reference grid is currently displayed. The action is unavailable in the Lite edition.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class EditReferenceGridPreferencesAction extends ImageSliceViewerAction {
	/**
	 * Constructor
	 * 
	 * @param iw
	 */
	public EditReferenceGridPreferencesAction(ImageSliceViewer iw) {
		super(iw, "EditReferenceGridPreferences", Language.translate("Edit reference grid preferences"), "grid.gif");
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		getImageSliceViewer().getReferenceGridManager().displayGridSizeDialog();
		// The check runs after the dialog call returns; when the grid is hidden, no redraw is done
		// because new settings would not change the view.
		if (getImageSliceViewer().getImageWindowParam().isDisplayReferenceGrid()) {
			getImageSliceViewer().doDisplayRefreshTheView();
		}
	}
	
	@Override
	public boolean isValid() {
		return ! tmr.isTmrLite();
	}
}
