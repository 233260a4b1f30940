/*
 * Action bound by default to F10 with no modifier that maximizes the viewer on one screen and then
 * calls notifySliceMoved; it is kept off toolbars.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class MaximizeOnOneScreenAction extends ImageSliceViewerAction {
  
  public MaximizeOnOneScreenAction(ImageSliceViewer iw) {
    super(iw, "maximizeonscreen", Language.translate("Maximize on one screen") + " ...");
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    getImageSliceViewer().doMaximizeOnOneScreen();
    // Runs after doMaximizeOnOneScreen, so the notification follows the maximize step.
    getImageSliceViewer().notifySliceMoved();
  }
  
  @Override
  public boolean isToolbarable() {
    // Kept off toolbars; its F10 default accelerator is set in the constructor.
    return false;
  }
}
