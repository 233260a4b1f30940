package lorratec.service.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

import lorratec.om.routingDm.UpdateReportStatusInfo;

/**
 * Remote interface for notifications of
 * report status when using RMI mechanism.
 */
public interface IReportStatusListener extends Remote
{
  /**
   * Receive notification of a report status
   * @throws RemoteException When notification fails
   */
  public void onUpdateReportStatus(UpdateReportStatusInfo report) throws RemoteException;
  /**
   * Gets the IP of the remote TMR
   * @throws RemoteException When the remote call fails
   */
  public String getIp() throws RemoteException;
}
