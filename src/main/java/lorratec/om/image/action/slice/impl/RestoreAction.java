/*
 * Action bound by default to R with no modifier that delegates to the viewer's
 * restoreOnAllViewers; it keeps the base class defaults for validity and toolbar use.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class RestoreAction extends ImageSliceViewerAction {
  public RestoreAction(ImageSliceViewer viewer) {
    super(viewer, "Restore", Language.translate("Restore"), "restore.gif");
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    getImageSliceViewer().restoreOnAllViewers();
  }
}
