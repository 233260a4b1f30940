/*
 * Asks the reference browser to delete the document behind the window's study, using the study's
 * reference.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class FileDeleteAction extends ImageWindowAction {
	public FileDeleteAction(ImageWindow iw) {
		super(iw, "FileDelete", Language.translate("Delete"), "deletedoc_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
	  // Only the study's reference is passed, not the window.
	  ViewerManager.getReferenceBrowser().documentDelete(getImageWindow().getDicomStudy().getDmRef());
	}

	@Override
	public boolean isValid() {
		// Hidden in stand-alone mode.
		return !tmr.isStandAlone();
	}

	@Override
	public String getLongName() {
		return Language.translate("Delete document");
	}

}
