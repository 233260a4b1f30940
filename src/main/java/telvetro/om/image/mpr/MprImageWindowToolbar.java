/*
 * Toolbar for an MPR slice viewer: it is built from the viewer's actions, listens for its own
 * changes, refreshes action states once, and adds a switch-to-single-toolbar entry to its popup
 * list.
 */
package telvetro.om.image.mpr;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerToolbar;
import lorratec.om.image.toolbar.SwitchToSingleToolbarAction;

public class MprImageWindowToolbar extends ImageSliceViewerToolbar
{
  private ImageSliceViewer mprImageWindow;

  public MprImageWindowToolbar(ImageSliceViewer mprImageWindow)
  {
    super(mprImageWindow.getActions(), mprImageWindow);
    this.mprImageWindow = mprImageWindow;
    addChangeListener(this);
    updateActions();
    popupActionList.addAction(new SwitchToSingleToolbarAction());
  }
}
