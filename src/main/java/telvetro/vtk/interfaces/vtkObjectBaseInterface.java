/*
 * Root remote contract for the object types here. It covers deletion, reference counts, a long id
 * and class-name queries, and each call may throw RemoteException.
 */
package telvetro.vtk.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface vtkObjectBaseInterface extends Remote {
	public void Delete() throws RemoteException;
	public long GetVTKId() throws RemoteException;
	public void SetReferenceCount(int c) throws RemoteException;
	public int GetReferenceCount() throws RemoteException;
	public void FastDelete() throws RemoteException;
	/**
	 * Type checks return int rather than boolean.
	 */
	public int IsA(String type) throws RemoteException;
	public int IsTypeOf(String type) throws RemoteException;
	public String GetClassName() throws RemoteException;
}
