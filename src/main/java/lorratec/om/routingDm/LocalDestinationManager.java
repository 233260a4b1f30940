/*
 * Runs queued receiver vectors against this instance's own database instead of a remote server.
 * The constructor accepts only the current profile's login as address, reads the queue limit and
 * then starts processing. executeReceiverVector lazily opens one LorratecSQL and reuses it for
 * later calls. It maps exceptions onto retry, delivered or non-retryable outcomes, and
 * calculateDelay spaces the retries.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.util.ActiveSupport;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

/**
 * This class handles the list of non delivered AbstractRecieverVector given in param
 * <br/>
 * It performs the rcvVector on the local instance
 * <br/>
 */
class LocalDestinationManager extends AbstractDestinationManager {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private LorratecSQL mLorratecSQL = null;
  
  LocalDestinationManager(routingDm routingdm, String address) {
    super(routingdm, address, "LocalRoutingDm(" + address +")");

    // The comparison ignores case, matching isAddressHandled.
    if (!address.equalsIgnoreCase(thisLorratecApplication.getProfile().getLogin())) {
      throw new IllegalArgumentException("address (must be the address of the current instance)");
    }
    maxQueueLength = ActiveSupport.getRoutingDmMaxQueueLength("local" , thisLorratecApplication.getProfile().getLogin());
    // Called last, so maxQueueLength is already set when processing begins.
    start();
  }

  @Override
  public boolean executeReceiverVector(AbstractReceiverVector recvVect, String addressToDeliver) throws momo.momoException {
    LOGGER.info("LocalDestinationManager.executeReceiverVector: rcvVect.size() = " + recvVect.size() + " ["+ recvVect.getClass()+"]");
    boolean result = false;

    receiverArray rcvArray = recvVect.getEntity(addressToDeliver);
    
    try {
      // A connection is only attempted while DB maintenance reports running; if none results, the
      // field stays null and the next call tries again.
      if(mLorratecSQL == null && DBmaintenance.isRunning()){
        mLorratecSQL = LorratecSQL.initNewLorratecSQL(this);
      }
      if ( mLorratecSQL == null) {
        // Turned into a false result by the catch below, so the vector stays queued for retry.
        throw new NoDBconnectionException("LocalDestinationManager.executeReceiverVector: impossible to get a running instance of LorratecSQL"); 
      }
      result = recvVect.performLocally(mLorratecSQL, rcvArray);
      
    } catch (IllegalStateException e) {
        // A vector that refuses local execution with this message is reported as delivered (true)
        // with a warning, so it is not retried; any other IllegalStateException returns false and
        // is retried.
        if (e.getMessage() != null && e.getMessage().startsWith("Should never be used to perform an operation locally")) {
          System_Out_Display.addSaveMsg("WARNING: " + e.toString());
          result = true;
        } else {
          System_Out_Display.addSaveError(e, "routingDM.executeReceiverVector");
          result = false;
        }
    } catch (NoDBconnectionException e) {
        System_Out_Display.addSaveError(e, "routingDM.executeReceiverVector");
        result = false;
    } catch (Throwable e) {
        System_Out_Display.addSaveError(e, "routingDM.executeReceiverVector : internal error non retryable");
        throw new momo.momoNonRetryableException(e.getMessage(), e);
    }
    return result;
  }

  @Override
  public boolean isAddressHandled(String addressToCheck) {
    return addressToCheck.toLowerCase().equals(address.toLowerCase());
  }

  @Override
  protected void onRemovedReceiverVector(AbstractReceiverVector recvVect) {
    super.onRemovedReceiverVector(recvVect);
    // if not empty, requeued
    if (!recvVect.isEmpty()) {
      log("LocalDestinationManager.treatReceiverVector: [" + recvVect + "] not empty. Requeuing for [" + recvVect.vector + "]");
      routingdm.queueReceiverVector(recvVect);
    }
  }
  
  
  @Override
  protected long calculateDelay(int retry) {
    // Retries above 4 are capped, so the longest wait is 20000 << 3 = 160000 ms; for example,
    // retry 7 also gives 160000 ms.
    if (retry > 4)
      retry = 4;
    // 20 000 ms * 2^0 = 20s
    // 20 000 ms * 2^1 = 40s
    // 20 000 ms * 2^2 = 80s
    // 20 000 ms * 2^3 = 2m40s
    long delay = 20000 << (retry -1); // 20 sec * 2^(retry -1)
    return delay;
  }

}
