/*
 * Lets the user edit keyboard shortcuts for the viewer's actions. On confirmation, the encoded
 * accelerators go to every open viewer of the same class, whose menus are refreshed, and are then
 * stored under the property name given at construction and saved as a user parameter. Offered only
 * when tmr.isTmrHE() is true.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.awt.ViewerManager;
import lorratec.awt.accelerators.AcceleratorsDialog;
import lorratec.awt.actions.ActionList;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ModifyShortcutsActions extends ImageSliceViewerAction {
  
  /**
   * Key under which the encoded accelerators are stored and saved.
   */
  private final String propertyName;
  
  public ModifyShortcutsActions(ImageSliceViewer iw, String propertyName) {
    super(iw, "modifyshortcuts", Language.translate("Keyboard shortcuts") + " ...", "action.gif");
    this.propertyName = propertyName;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    final AcceleratorsDialog dlg
        = new AcceleratorsDialog(getImageSliceViewer(), getImageSliceViewer().getActions());
    dlg.setVisible(true);
    
    // The result is read right after setVisible(true), which relies on that call returning only
    // once the dialog has closed; on cancel nothing is applied or stored.
    if (dlg.isOkResult()) {
      final String propertyValue =
          ActionList.getAcceleratorsPropertyValue(dlg.getCustomAccelerators());
      
      List<Viewer> viewers = ViewerManager.getViewerList();
      viewers.forEach(
          viewer -> {
            // isInstance on this viewer's runtime class picks viewers of that class or a subclass,
            // so the cast cannot fail.
            if (getImageSliceViewer().getClass().isInstance(viewer)) {
              ((ImageSliceViewer) viewer).getActions().addCustomAccelerators(propertyValue);
              ((ImageSliceViewer) viewer).updateMenus();
            }
          });
      
      // The property is set first, and the save call is given the same property name.
      thisLorratecApplication.setProperty(propertyName, propertyValue);
      thisLorratecApplication.saveThisUserParameter(getImageSliceViewer(), propertyName);
    }
  }
  
  @Override
  public boolean isValid() {
    return tmr.isTmrHE();
  }
  
}
