/*
 * Shows the next document in the image window. The action is valid only when the viewer parameters
 * exist and are in mammo mode.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;

public class NextExamAction extends ImageWindowAction {

  public NextExamAction(final ImageWindow iw) {
    super(iw, "NextExam", Language.translate("Next Series"), "arrowR.gif");
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    getImageWindow().displayNextDoc();
  }

  @Override
  public boolean isValid() {
    // The null check comes first, so a viewer without parameters is simply invalid and getMode is
    // not reached.
    return getImageSliceViewer().getImageWindowParam() != null &&
        getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO;
  }
}
