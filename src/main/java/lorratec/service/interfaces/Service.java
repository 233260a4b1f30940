/*
 * Remote interface offering open, close and a status query, each callable over RMI and so able to
 * throw RemoteException.
 */
package lorratec.service.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Service extends Remote {

	public void open() throws RemoteException, SecurityException;

	public void close() throws RemoteException;

	public int getStatus() throws RemoteException;
}
