/*
 * Shift+Backspace action that closes the viewers showing this viewer's study; it is offered only
 * when tmr.isTmrHE holds.
 */
package lorratec.om.image.action.study;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.DicomStudyViewer;
import lorratec.util.Language;

public class ExitAllAction extends DicomStudyViewerAction {
	
    public ExitAllAction(DicomStudyViewer iw) {
        super(iw, "ExitAll", Language.translate("Exit this study"), "exit_all.gif");
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ActionEvent.SHIFT_MASK));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The true argument is passed straight to closeViewersForThisStudy; its meaning is defined
        // by that method.
        getDicomStudyViewer().closeViewersForThisStudy(true);
    }

	@Override
	public boolean isValid() {
		return tmr.isTmrHE();
	}
}
