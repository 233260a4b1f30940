/*
 * Mammo-mode action that asks the owning image window to display its previous document. It is
 * offered only while the slice viewer has window parameters and their mode is MAMMO.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;

public class PreviousExamAction extends ImageWindowAction {

	public PreviousExamAction(ImageWindow iw) {
		super(iw, "PreviousExam", Language.translate("Previous Series"), "arrowL.gif");

	}

	public void actionPerformed(ActionEvent arg0) {
		getImageWindow().displayPreviousDoc();	
	}

	@Override
	public boolean isValid() {
		return getImageSliceViewer().getImageWindowParam() != null && getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO;
	}
}
