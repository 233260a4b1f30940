/*
 * Delivers queued receiver vectors for the fixed pseudo address "TmsDestinationManager", passing
 * each TmsAbstractReceiverVector to the DMManagers until one accepts it. The constructor sets the
 * queue length limit for this address, then calls start().
 */
package lorratec.om.routingDm;

import java.util.List;

import lorratec.entity.tmaa.DMManagerProvider;
import lorratec.entity.tmr.DMManager;
import lorratec.momo.momo;
import lorratec.util.ActiveSupport;

public class TmsDestinationManager extends AbstractDestinationManager {

  public static final String PSEUDO_ADDRESS = "TmsDestinationManager";

  public TmsDestinationManager(routingDm routingdm) {
    super(routingdm, PSEUDO_ADDRESS, "TMS destination manager");
    maxQueueLength = ActiveSupport.getRoutingDmMaxQueueLength(address);
    start();
  }

  @Override
  protected boolean executeReceiverVector(AbstractReceiverVector recv, String addressToDeliver) throws momo.momoException {
      if(recv instanceof TmsAbstractReceiverVector) {
    List<DMManager> dmManagers = DMManagerProvider.getInstance().getAllDmManagers();
    boolean succeeded = false;
    // Managers are tried in list order, stopping at the first that returns true; an empty list
    // leaves succeeded false.
    for(DMManager dmManager: dmManagers) {
      succeeded = ((TmsAbstractReceiverVector) recv).sendToTms(dmManager);
      if(succeeded) break;
    }

    // No manager accepted the vector, so a network exception is thrown instead of returning false.
    if(!succeeded) {
      throw new momo.momoNetworkException();
    }
    return true;
      }
      else {
	  throw new momo.momoNonRetryableException("TmsDestinationManager can only handle TmsAbstractReceiverVector objects.");
      }
  }

  @Override
  public boolean isAddressHandled(String addressToCheck) {
      // Matching ignores case, so "tmsdestinationmanager" is handled; a null argument throws
      // NullPointerException.
      return addressToCheck.toLowerCase().equals(address.toLowerCase());
  }
}
