/*
 * Cycles the viewer's current displayed study to the next entry of its displayed-study list,
 * wrapping from the last entry back to the first. Alt+F triggers it, and it is offered only when
 * tmr.isTmrHE() holds.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

/**
 * Switches the current displayed study to the next one.
 */
public class ChangeCurrentStudyAction extends ImageSliceViewerAction {

  /**
   * Creates a new instance of <code>ChangeCurrentStudyAction</code>.
   * @param iw
   */
  public ChangeCurrentStudyAction(final ImageSliceViewer iw) {
    super(iw, "ChanegCurrentStudy", Language.translate("Change current study"), "changeCurrentStudy.gif");
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.ALT_MASK));
  }

  public void actionPerformed(final ActionEvent e) {
    final List<DisplayedStudy> displayedStudies = getImageSliceViewer().getDisplayedStudies().getList();
    final DisplayedStudy currentDisplayedStudy = getImageSliceViewer().getCurrentDisplayedStudy();
    // With no current study, there is nothing to advance from.
    if (currentDisplayedStudy == null) {
      return;
    }
    // Example: with three studies and the current one at index 2, the step gives 3, which wraps to
    // 0. If the current study is absent from the list, indexOf gives -1 and the step lands on
    // index 0.
    int index = displayedStudies.indexOf(currentDisplayedStudy);
    index++;
    if (index >= displayedStudies.size()) {
      index = 0;
    }

    getImageSliceViewer().setCurrentDisplayedStudy(displayedStudies.get(index));
  }
  public boolean isValid() {
    return tmr.isTmrHE();
  }
}
