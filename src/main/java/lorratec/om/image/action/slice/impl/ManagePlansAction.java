/*
 * Toggle action that shows or hides an RTPlanDisplayer dialog for one slice viewer, offered only
 * when Capabilities.isRT() is true. The dialog is created on the first show, placed relative to
 * the viewer, reused afterwards and released by cleanMemory.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import lorratec.awt.AbstractDialog;
import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.RTPlanDisplayer;
import lorratec.util.Language;

public class ManagePlansAction extends ImageSliceViewerToggleAction {
  
  public static final String ID = "ManagePlans";
  private RTPlanDisplayer myPlanDisplayer;
  
  public ManagePlansAction(ImageSliceViewer iw) {
    super(iw, ID, Language.translate("Plans manager"), "rt-plan-manager_32.png");
  }
  
  @Override
  public boolean isValid() {
    return Capabilities.isRT();
  }
  
  @Override
  public boolean getValue() {
    // Reads as off when no dialog exists yet or when it is hidden.
    return myPlanDisplayer != null && myPlanDisplayer.isVisible();
  }
  
  @Override
  public void setValue(boolean newValue) {
    // Creation happens only on a show request, so an early hide does nothing and the close
    // listener is added once.
    if (myPlanDisplayer == null && newValue) {
      myPlanDisplayer = new RTPlanDisplayer(getImageSliceViewer());
      AbstractDialog.positionRelativeToOwner(myPlanDisplayer, getImageSliceViewer());
      this.myPlanDisplayer.addWindowListener(
          new WindowAdapter() {
            
            @Override
            public void windowClosing(WindowEvent e) {
              // Window-frame closing unchecks the toggle button so it does not stay selected.
              getButtonModel().setSelected(false);
            }
          });
    }
    if (myPlanDisplayer != null) {
      this.myPlanDisplayer.setVisible(newValue);
    }
  }
  
  @Override
  public void cleanMemory() {
    super.cleanMemory();
    if (myPlanDisplayer != null) {
      // finish, then dispose, then null, so a later show builds a new displayer.
      this.myPlanDisplayer.finish();
      this.myPlanDisplayer.dispose();
      this.myPlanDisplayer = null;
    }
  }
  
}
