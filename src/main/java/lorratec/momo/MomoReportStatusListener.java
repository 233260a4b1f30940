/*
 * Remote callback object exported by the UnicastRemoteObject constructor. Incoming report status
 * updates are passed unchanged to the momo instance given at construction, and getIp reports the
 * address and port from tmr.
 */
package lorratec.momo;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import lorratec.entity.tmr.tmr;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.interfaces.IReportStatusListener;

class MomoReportStatusListener extends UnicastRemoteObject implements IReportStatusListener
{
   private momo m;
   
   public MomoReportStatusListener(momo m) throws RemoteException
   {
      this.m = m;
   }

   public void onUpdateReportStatus(final UpdateReportStatusInfo info) throws RemoteException {
      m.onReportStatusChanged(info);
   }
   
   public String getIp()
   {
      return tmr.getIpAndPort();
   }
}
