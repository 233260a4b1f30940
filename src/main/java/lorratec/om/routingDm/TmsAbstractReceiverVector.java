/*
 * Contract for receiver vectors that TmsDestinationManager delivers by trying each DMManager in
 * turn.
 */
package lorratec.om.routingDm;

import lorratec.entity.tmr.DMManager;
import lorratec.momo.momo;

public interface TmsAbstractReceiverVector {

  boolean sendToTms(DMManager dmManager) throws momo.momoException; // Can throw momo.momoNonRetryableException
}
