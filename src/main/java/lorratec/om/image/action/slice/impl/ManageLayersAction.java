/*
 * Toggle action that shows or hides a LayersManager dialog for one slice viewer. The dialog is
 * created on the first request to show it and kept until cleanMemory releases it. It is not
 * offered when thisLorratecApplication.isCurrentInstanceTMD() is true.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import lorratec.awt.AbstractDialog;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.LayersManager;
import lorratec.util.Language;

public class ManageLayersAction extends ImageSliceViewerToggleAction {

  public static final String ID = "ManageLayers";
  /**
   * Created on the first setValue(true) and set back to null by cleanMemory; null means no dialog
   * exists yet.
   */
  private LayersManager myLayersManager;

  public ManageLayersAction(ImageSliceViewer iw) {
    super(iw, ID, Language.translate("Layers manager"), "rt-layer-manager-32.png");
  }

  @Override
  public boolean isValid() {
    return !thisLorratecApplication.isCurrentInstanceTMD();
  }

  @Override
  public boolean getValue() {
    // Reads as off both when no dialog exists and when it exists but is hidden.
    return myLayersManager != null && myLayersManager.isVisible();
  }

  @Override
  public void setValue(boolean newValue) {
    // Building only when showing means setValue(false) before any show does nothing, and later
    // shows reuse the same dialog, so the close listener is added once.
    if (myLayersManager == null && newValue) {
      myLayersManager = new LayersManager(getImageSliceViewer());
      AbstractDialog.positionRelativeToOwner(myLayersManager, getImageSliceViewer());
      this.myLayersManager.addWindowListener(
          new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
              // Closing from the window frame unchecks the toggle button so it does not stay
              // selected for a hidden dialog.
              getButtonModel().setSelected(false);
            }
          });
    }
    if (myLayersManager != null) {
      this.myLayersManager.setVisible(newValue);
    }
  }

  @Override
  public void cleanMemory() {
    super.cleanMemory();
    if (myLayersManager != null) {
      // finish runs before dispose, and the field is nulled so the next show builds a new dialog.
      this.myLayersManager.finish();
      this.myLayersManager.dispose();
      this.myLayersManager = null;
    }
  }
}
