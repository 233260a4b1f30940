/*
 * Sets the viewer's slice spacing automatically and marks that cubic voxels were applied, but only
 * when CubicVoxelsAction gives no reason to block it. Otherwise that reason is shown in an
 * information dialog. The enabled state follows the same check, and the action is offered only
 * when tmr.isTmrHE() holds.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.window.impl.CubicVoxelsAction;
import lorratec.util.Language;
import lorratec.util.LorratecDialogCommon;

/**
 * Computes the slice spacing automatically to make the voxels of the volume cubic.
 */
public class AutoCubicVoxelsAction extends ImageSliceViewerAction {

  /**
   * Creates a new instance.
   *
   * @param iw
   */
  public AutoCubicVoxelsAction(final ImageSliceViewer iw) {
    super(iw, "AutoCubicVoxels", Language.translate("AutoCubic Voxels"));
  }

  public void actionPerformed(final ActionEvent evt) {
    final String message = CubicVoxelsAction.getDisabledActionMessage(getImageSliceViewer());
    // A non-null message means the action cannot run, so it is shown and the slice spacing stays
    // unchanged.
    if (message != null) {
      LorratecDialogCommon.okDialog(Language.translate("Info"),
          message, getImageSliceViewer(),
          LorratecDialogCommon.ICON_INFORMATION);
      return;
    }
    // Spacing is computed first; the flag is set only after it succeeds.
    getImageSliceViewer().computeSliceSpacingAuto();
    getImageSliceViewer().setCubicVoxelsActionPerformed(true);
  }

  public boolean isValid() {
    return tmr.isTmrHE();
  }

  @Override
  public boolean isActionEnabled() {
    return CubicVoxelsAction.getDisabledActionMessage(getImageSliceViewer()) == null;
  }
}
