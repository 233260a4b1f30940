/*
 * Core object contract that adds observers, event firing, debug and global-warning switches, and
 * modification time on top of the base contract.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkObjectInterface extends vtkObjectBaseInterface {	
	/**
	 * Observers are remote callbacks. AddObserver returns an int, and RemoveObserver takes an int
	 * tag.
	 */
	public int AddObserver(String eventName, ObserverRemoteInterface observer) throws RemoteException;
	public String Print() throws RemoteException;
	/**
	 * VTKInit returns a long, as GetVTKId does on the base contract.
	 */
	public long VTKInit() throws RemoteException;
	/**
	 * Events can be named by string or by int; HasObserver and RemoveObservers offer the same two
	 * forms.
	 */
	public int InvokeEvent(String event) throws RemoteException;
	public int InvokeEvent(int event) throws RemoteException;
	public int HasObserver(String event) throws RemoteException;
	public int HasObserver(int event) throws RemoteException;
	public void RemoveAllObservers() throws RemoteException;
	public void RemoveObservers(String event) throws RemoteException;
	public void RemoveObservers(int event) throws RemoteException;
	public void RemoveObserver(int tag) throws RemoteException;
	/**
	 * Global warning display has an int getter, On/Off calls and an int setter.
	 */
	public int GetGlobalWarningDisplay() throws RemoteException;
	public void GlobalWarningDisplayOff() throws RemoteException;
	public void GlobalWarningDisplayOn() throws RemoteException;
	public void SetGlobalWarningDisplay(int val) throws RemoteException;
	public int GetMTime() throws RemoteException;
	public void Modified() throws RemoteException;
	public void BreakOnError() throws RemoteException;
	/**
	 * Unlike the other flag setters, debug is set with a char while GetDebug returns an int.
	 */
	public void SetDebug(char debug) throws RemoteException;

	public int GetDebug() throws RemoteException;
	public void DebugOff() throws RemoteException;
	public void DebugOn() throws RemoteException;
}
