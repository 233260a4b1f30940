/*
 * Hooks mammography handling into the resize processing of an image window: on each resize it
 * reapplies the partial-view settings of the window's last applied hanging protocol.
 */
package lorratec.om.image.mammo.adapter;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowComponentAdapter;

/**
 * Mammography specific component adapter.
 */
public class MammoImageWindowComponentAdapter extends ImageWindowComponentAdapter {

  public MammoImageWindowComponentAdapter(ImageWindow imageWindow) {
    super(imageWindow);
  }

  @Override
  protected void componentResizedOptionalProcess() {
    HangingProtocolData protocol = HangingProtocolManager.getInstance().getLastAppliedHangingProtocol(getImageWindow());
    // When no hanging protocol has been applied to this window yet, there is nothing to reapply.
    if (protocol != null) {
      HangingProtocolManager.applyMammoFeatures(protocol.getPartialViewPartType(), protocol.getPartialViewOverlappingPercentage());
    }
  }

}
