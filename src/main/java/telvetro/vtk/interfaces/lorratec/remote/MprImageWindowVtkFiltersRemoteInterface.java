/*
 * Declares the remote calls for an image-window filter object held in a separate processing
 * server: bind an input object by identification, fetch pixel data for given filter parameters,
 * and release memory on the server side.
 */
package telvetro.vtk.interfaces.lorratec.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams;
import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;
import telvetro.vtk.vtkObjectIdentification;

public interface MprImageWindowVtkFiltersRemoteInterface extends Remote {
	
	public void setInput(vtkObjectIdentification input) throws RemoteException;
	
	public ScalarDataAndInformation getImagePixelData(MprImageWindowVtkFilterParams params, boolean compress) throws RemoteException;
	
	public void cleanMemory() throws RemoteException;
}
