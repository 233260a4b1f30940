/*
 * Hangs mammography studies. When comparison is applied, it registers a mammo-specific 2D viewer
 * comparator and an MPR viewer comparator with the shared event group manager. After hanging, it
 * applies the partial-view settings held in this action's protocol data.
 */
package lorratec.om.hangingprotocol.action;

import java.util.List;

import lorratec.awt.ViewerMPRComparator;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.comparator.MammoViewerComparator;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.utils.MammoPartialViewUtils;
import lorratec.om.image.EventGroupManager;

public class MammoHangingProtocolAction extends HangingProtocolAction {

  public MammoHangingProtocolAction(HangingProtocolData hangingProtocolData) {
    super(hangingProtocolData);
  }

  @Override
  boolean addEventListener(List<String> compareIds, boolean apply) {
    // Listeners are added only for an applied comparison, and the returned flag reports whether
    // they were added.
    if (apply) {
      EventGroupManager.getInstance().addEventListener(new MammoViewerComparator(compareIds, getHangingProtocolData()));
      EventGroupManager.getInstance().addEventListener(new ViewerMPRComparator(compareIds));

      return true;
    }
    return false;
  }


  @Override
  void optionalProcessing(HangingProtocolData hangingProtocol) {
    // Support is checked on the argument, but the part type and overlap percentage are read from
    // this action's own protocol data.
    if (!MammoPartialViewUtils.isPartialViewSupported(hangingProtocol)) {
      return;
    }
    HangingProtocolManager.applyMammoFeatures(getHangingProtocolData().getPartialViewPartType(), getHangingProtocolData().getPartialViewOverlappingPercentage());

  }
}
