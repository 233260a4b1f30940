/*
 * Toggle action that shows or hides an ObjectsManager dialog for one slice viewer, offered only
 * when Capabilities.isRT() is true. Each call first marks one layer of the viewer's OBJECTS layer
 * list. It then creates the dialog on the first show, places it relative to the viewer and reuses
 * it until cleanMemory disposes it.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractListModel;

import lorratec.awt.AbstractDialog;
import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ObjectsManager;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.util.Language;

public class ManageObjectsAction extends ImageSliceViewerToggleAction {
  
  public static final String ID = "ManageObjects";
  private ObjectsManager myObjectsManager;
  
  public ManageObjectsAction(ImageSliceViewer iw) {
    super(iw, ID, Language.translate("ROI manager"), "rt-struct-manager_32.png");
  }
  
  @Override
  public boolean isValid() {
    return Capabilities.isRT();
  }
  
  @Override
  public boolean getValue() {
    return myObjectsManager != null && myObjectsManager.isVisible();
  }
  
  @Override
  public void setValue(boolean newValue) {
    // Sets property 0 on the last object layer when showing, on the first one when hiding.
    AbstractListModel model
        = getImageSliceViewer().getStudyLayers()
            .getLayerList(StudyLayerList.LayerCategory.OBJECTS)
            .getModel();
    // Both branches check the size, so with an empty list no layer is touched. With three layers,
    // showing marks index 2 and hiding marks index 0; both pass true for property 0.
    if (newValue && model.getSize() > 0) {
      ((StudyLayer) model.getElementAt(model.getSize() - 1)).setPropertyValue(true, 0);
    }
    else if (!newValue && model.getSize() > 0) {
      ((StudyLayer) model.getElementAt(0)).setPropertyValue(true, 0);
    }
    
    // Created only when showing, so hiding before any show skips creation, and the window listener
    // is attached once per dialog.
    if (myObjectsManager == null && newValue) {
      myObjectsManager = new ObjectsManager(getImageSliceViewer());
      AbstractDialog.positionRelativeToOwner(myObjectsManager, getImageSliceViewer());
      myObjectsManager.addWindowListener(
          new WindowAdapter() {
            
            @Override
            public void windowClosing(WindowEvent e) {
              // Closing from the window frame unchecks the toggle button so it matches the hidden
              // dialog.
              getButtonModel().setSelected(false);
            }
          });
    }
    if (myObjectsManager != null) {
      myObjectsManager.setVisible(newValue);
    }
  }
  
  @Override
  public void cleanMemory() {
    super.cleanMemory();
    if (myObjectsManager != null) {
      // finish runs before dispose; nulling the field makes the next show build a new dialog.
      this.myObjectsManager.finish();
      this.myObjectsManager.dispose();
      this.myObjectsManager = null;
    }
  }
}
