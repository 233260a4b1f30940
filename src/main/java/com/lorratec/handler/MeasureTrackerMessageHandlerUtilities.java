/*
 * Sends a message to a named remote server over RMI and returns that server's reply. On a
 * RemoteException the remote connection is restarted and the send is tried once more. Any other
 * failure, or a second RemoteException, returns the input message with an error attached.
 */
package com.lorratec.handler;

import java.rmi.RemoteException;

import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;

public class MeasureTrackerMessageHandlerUtilities {

  public static Message forwardMsgToRemoteServer(MomoRMIImpl momoRMIImpl, Message msg, String serverName) {
    try {
      boolean retried = false;
      // Loops at most twice. For example, the first RemoteException sets retried and restarts the
      // connection. A second RemoteException is rethrown to the outer catch.
      for (; ; ) {
        momo m = momoRMIImpl.getRemoteServerMomo(serverName);
        // The outgoing message takes the remote client's session before sending. The reply is then
        // moved back to the local session identifier.
        msg.setSession(m.getClientSession().getSessionIdentifier());

        try {
          Message res = m.sendMessage(msg);
          res.setSession(momoRMIImpl.getSessionIdentifier());
          return res;

        } catch (RemoteException e) {
          // retry once with a restarted remote connection
          if (retried) {
            throw e;
          } else {
            retried = true;
            momoRMIImpl.restartRemoteServerMomo(serverName);
          }
        }
      }
    } catch (Exception e) {
      // Reached for every failure, including a failed lookup of the remote momo. The caller gets
      // its own message back, now carrying an ErrorMessage with the exception text.
      msg.put(new ErrorMessage("Error during the forward of the message [" + msg + "] to the server[" + serverName + "]" + e.toString()));
      msg.setSecurityLevel(4);
    }
    return msg;
  }
}
