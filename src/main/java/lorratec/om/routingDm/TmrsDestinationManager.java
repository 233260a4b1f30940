package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.util.Arrays;

import org.slf4j.Logger;

import lorratec.util.ActiveSupport;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

/**
 * Specific to deal with only one type of data : DM
 */
class TmrsDestinationManager extends AbstractDestinationManager {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  private AbstractReceiverVector currentReceiverVector;
  public static final String pseudoAddress = "LocalTmrs";
  
  private long lastTreatmentEndTime;
  private long lastTreatmentStartTime;

  /**
   * 
   * @param rdm
   *          caller
   * @throws IllegalArgumentException
   *           if the address is not the pseudo address
   */
  TmrsDestinationManager(routingDm rdm) {
    super(rdm, pseudoAddress, "TmrsRoutingDm");
    // The check runs on the address stored by the superclass constructor.
    if (!address.equals(pseudoAddress)) {
      throw new IllegalArgumentException("address (must be the '" + pseudoAddress + "')");
    }

    // Read once here and compared against the queue size in addReceiverVector.
    maxQueueLength = ActiveSupport.getRoutingDmMaxQueueLength(pseudoAddress);
    
    start();
  }

  /**
   * implement Runnable: if no element in the queue, wait until the notify is called by queue
   */
  @Override
  public void run() {

    while (true) {

      try {
        synchronized (getQueue()) {

          // An if rather than a loop: a wake-up with an empty queue makes get(0) throw, which is
          // logged by the catch below and the loop goes on.
          if (getQueue().isEmpty()) {
            log("queue empty, waiting...");
            getQueue().wait();
          }

          currentReceiverVector = getQueue().get(0);
          getQueue().remove(0);
          // Called both after removal and after execution, so listeners see the vector removed
          // twice.
          onRemovedReceiverVector(currentReceiverVector);
        }
        // Executed outside the queue lock, so new vectors can be queued while this one runs.
        executeReceiverVector(currentReceiverVector, getAddress());
        onRemovedReceiverVector(currentReceiverVector);
        LOGGER.info("RoutingDm.TmrsDestinationManager: treat -> Name: [ {} ], Receivers: [ {} ] ",
            currentReceiverVector.getName(), Arrays.toString(currentReceiverVector.getReceiverArrays()));
        currentReceiverVector = null;
      } catch (InterruptedException e) {
        LOGGER.error("routingDm.TmrsDestinationManager.run: " + e);
      } catch (Throwable e) {
        String error = "RoutingDm.LocalDestionationManager: Unexpected exception " + e;
        if (WatchdogManager.getInstance().isEnabled()) {
          LOGGER.error(error, e);
          WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "routing_dm", null,
              error, e);
        } else {
          System_Out_Display.addEmergency(e, error);
        }
      } // should never happen
    }

  }

  /**
   * The receiver vector contains one delivery, which is notified to the Tmrs
   * 
   * @return true if it is executed without error, false otherwise
   */
  @Override
  public boolean executeReceiverVector(AbstractReceiverVector recvVect, String addr) {
    log("routingDM.executeReceiverVector: rcvVect.size() = " + recvVect.size());
    receiverArray rcvArray = recvVect.getEntity(address);
    // The start and end times are read by addReceiverVector to detect a blocked thread; the end
    // time is not updated when notifyTmrs throws.
    lastTreatmentStartTime = System.currentTimeMillis();
    try {
      
      recvVect.notifyTmrs(rcvArray);
    } catch (Throwable e) {
      LOGGER.error("Problem while executing", e);
      return false;
    }
    lastTreatmentEndTime = System.currentTimeMillis();
    return true;
  }

  /**
   * 
   * @param pAddress
   *          : compared to the address without taking the case into account
   */
  @Override
  public boolean isAddressHandled(String pAddress) {
    return pAddress.toLowerCase().equals(address.toLowerCase());
  }

  /**
   * In addition to the basic method, specific behaviour concerning LocalTmrs.
   */
  @Override
  public void addReceiverVector(AbstractReceiverVector recvVect) {
    if (getQueue().size() >= maxQueueLength.getMaxLength()) {
      // Busy means a start was recorded with no end yet, or an end older than the last start.
      boolean isTreatmentBusy = (lastTreatmentStartTime != 0 && (lastTreatmentEndTime == 0
          || lastTreatmentEndTime < lastTreatmentStartTime));
      if (isTreatmentBusy) {
        long currentTreatmentDuration = System.currentTimeMillis() - lastTreatmentStartTime;
        // if last treatment took for example more than 2 min and queue size is higher than
        // max queue size
        // then it is perhaps safer to eliminate this thread and starts a new one because possible
        // deadlock
        long acceptableTreatmentDuration = 120 * 1000;
        // 120000 ms is 2 minutes; past that, with a full queue, the manager is restarted.
        if (currentTreatmentDuration > acceptableTreatmentDuration) {
          LOGGER.error("TmrsDestinationManager queue is too large (" + getQueue().size()
            + ") and last treatment lasts too long (" + (currentTreatmentDuration/1000) + "seconds."
              + " I assume that this thread is blocked and I start a new one.");
          routingDm.getDefaultRoutingDm().destinationManagers.restartManager(address);
        }
      }
    }
    // The vector is still queued even when the queue is full.
    super.addReceiverVector(recvVect);
    // The pseudo address entity is removed once the vector is queued here, so it is only handled
    // by this manager.
    recvVect.deleteEntity(pseudoAddress);
  }

}
