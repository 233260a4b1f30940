/*
 * Output window that writes to a named file. Flushing and appending are each controlled by an int
 * setter and getter plus On/Off shortcuts.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkFileOutputWindowInterface extends vtkOutputWindowInterface {
	
	public void SetFileName(String name) throws RemoteException;
	public String GetFileName() throws RemoteException;
	/**
	 * Flags travel as ints; FlushOn and FlushOff below change the same setting without taking a
	 * value, and AppendOn and AppendOff do the same for appending.
	 */
	public void SetFlush(int v) throws RemoteException;
	public int GetFlush() throws RemoteException;
	public void FlushOn() throws RemoteException;
	public void FlushOff() throws RemoteException;
	public void SetAppend(int v) throws RemoteException;
	public int GetAppend() throws RemoteException;
	public void AppendOn() throws RemoteException;
	public void AppendOff() throws RemoteException;
}
