/*
 * Menu or shortcut action that sets the fusion overlay to one fixed FusionTransparencyState. Its
 * id and label come from a prefix plus the state's id and name, and its default accelerator is the
 * state's shortcut. When run, it passes that state to the viewer's fusion control panel. It is
 * enabled only while such a panel exists, and it is never offered on a toolbar.
 */
package lorratec.om.image.layer.fusion;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.util.Language;

public class ChangeFusionTransparencyAction extends ImageSliceViewerAction {

  private final static String PREFIX_ID = "ChangeFusionTrans";

  /**
   * Static, so it is translated once at class initialisation; later language changes do not alter
   * this prefix.
   */
  private final static String PREFIX_NAME = Language.translate("Change fusion transparency to: ") + " ";

  private FusionTransparencyState transparencyState;

  /**
   * Builds a new ChangeFusionTransparencyAction
   * 
   * @param isv
   *          The image slice viewer
   * @param state
   *          The transparency state described by this action
   */
  public ChangeFusionTransparencyAction(final ImageSliceViewer isv, final FusionTransparencyState state) {
    // For example, a state whose id is "50" would give the action id "ChangeFusionTrans50".
    super(isv, PREFIX_ID + state.getId(), PREFIX_NAME + state.getName());
    this.transparencyState = state;
    setDefaultAccelerator(state.getShortcut());
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Each link is checked for null, so running the action without a viewer, a fusion panel or a
    // state does nothing.
    if (getImageSliceViewer() != null && getImageSliceViewer().getFusionControlPanel() != null && transparencyState != null) {
      getImageSliceViewer().getFusionControlPanel().setTransparency(transparencyState);
    }
  }

  @Override
  public boolean isActionEnabled() {
    // Keeps the action disabled while the viewer has no fusion control panel, even if the
    // inherited checks pass.
    return super.isActionEnabled() && getImageSliceViewer() != null && getImageSliceViewer().getFusionControlPanel() != null;
  }

  @Override
  public boolean isToolbarable() {
    return false;
  }

}
