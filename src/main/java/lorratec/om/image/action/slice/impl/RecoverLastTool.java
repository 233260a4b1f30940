/*
 * Action bound by default to Escape that restores the viewer's previous mouse tools and repaints
 * its study slices; it is kept off toolbars.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class RecoverLastTool extends ImageSliceViewerAction {
  public RecoverLastTool(ImageSliceViewer imageWindow) {
    super(imageWindow, "RecoverLastTool", Language.translate("Recover last tool"));
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    getImageSliceViewer().getMouseToolsManager().recoverLastTools();
    // Runs after the tools are recovered, so the slices are redrawn with them in place.
    getImageSliceViewer().repaintMyDicomStudySlices();
  }
  
  @Override
  public boolean isToolbarable() {
    return false;
  }
}
