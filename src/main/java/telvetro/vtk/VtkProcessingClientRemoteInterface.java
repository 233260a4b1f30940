/*
 * Remote callbacks on a VTK client: accept a processing server and answer liveness checks.
 */
package telvetro.vtk;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface VtkProcessingClientRemoteInterface extends Remote {
  void registerVtkProcessingServer( VtkProcessingServerRemoteInterface server) throws RemoteException;
  void isAlive() throws RemoteException;
}
