/*
 * Remote callback registered through AddObserver; eventReceived carries no event name or data.
 */
package telvetro.vtk.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ObserverRemoteInterface extends Remote {
	void eventReceived() throws RemoteException;
}
