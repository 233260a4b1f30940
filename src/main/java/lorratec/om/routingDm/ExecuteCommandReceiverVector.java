package lorratec.om.routingDm;

import lorratec.momo.momo;

/**
 * Implemented by receiver vectors that are delivered by running an external command rather than by
 * a remote call.
 */
public interface ExecuteCommandReceiverVector {
	
	/**
	 * Send an object using a command. The exact meaning of the command parameter is depending on the implementation of the Receiver.
	 * @param command what to do to send the data.
	 */
	void executeCommand(String command) throws momo.momoNonRetryableException, momo.momoNetworkException;
}
