/*
 * Action that moves the fusion overlay to the transparency state after the current one. It reads
 * the current state from the viewer's fusion control panel and applies that state's getNext().
 * Like the per-state actions, it is enabled only while a fusion panel exists and is kept off
 * toolbars.
 */
package lorratec.om.image.layer.fusion;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.layer.FusionControlPanel;
import lorratec.util.Language;

public class ChangeFusionTransparencyNextAction extends ImageSliceViewerAction {

  private final static String ID = "ChangeFusionTransNext";

  private final static String NAME = Language.translate("Switch fusion transparency");

  public ChangeFusionTransparencyNextAction(final ImageSliceViewer isv) {
    super(isv, ID, NAME);
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    if (getImageSliceViewer() != null && getImageSliceViewer().getFusionControlPanel() != null) {
      final FusionControlPanel fusionPanel = getImageSliceViewer().getFusionControlPanel();
      // Reads the state currently held by the panel, so the step always follows the panel rather
      // than any state stored in this action.
      fusionPanel.setTransparency(fusionPanel.getCurrentFusionTransparencyState().getNext());
    }
  }

  @Override
  public boolean isActionEnabled() {
    return super.isActionEnabled() && getImageSliceViewer() != null && getImageSliceViewer().getFusionControlPanel() != null;
  }

  @Override
  public boolean isToolbarable() {
    return false;
  }
}
