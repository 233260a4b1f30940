/*
 * Contract for obtaining a processing server remote interface and later shutting it down.
 */
package telvetro.vtk.rmi;

import java.rmi.RemoteException;

import telvetro.vtk.VtkProcessingServerRemoteInterface;

public interface IVtkProcessingServerConnectionStrategy {
	public VtkProcessingServerRemoteInterface connect() throws RemoteException;
	
	public void stop();
}
