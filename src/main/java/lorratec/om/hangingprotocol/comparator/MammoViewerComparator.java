/*
 * Extends the 2D viewer comparison for mammography. After the inherited perform step it reapplies
 * the protocol's partial-view part type and overlap percentage, and it skips this when no protocol
 * data was given.
 */
package lorratec.om.hangingprotocol.comparator;

import java.util.List;

import lorratec.awt.Viewer2DComparator;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;

public class MammoViewerComparator extends Viewer2DComparator {

  private HangingProtocolData hangingProtocolData;

  public MammoViewerComparator(List docIds, HangingProtocolData hp) {
    super(docIds);
    hangingProtocolData = hp;
  }

  @Override
  public void perform() {
    super.perform();
    if (hangingProtocolData != null) {
      HangingProtocolManager.applyMammoFeatures(hangingProtocolData.getPartialViewPartType(), hangingProtocolData.getPartialViewOverlappingPercentage());
    }
  }
}
