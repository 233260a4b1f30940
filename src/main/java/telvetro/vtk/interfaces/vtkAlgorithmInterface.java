/*
 * Remote contract for a processing stage. It covers update triggers and a modified flag, and it
 * wires inputs from other stages' output ports.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkAlgorithmInterface extends vtkObjectInterface {
	public void ReleaseDataFlagOn() throws RemoteException;
	public void Modified() throws RemoteException;
	public void UpdateInformation() throws RemoteException;
	public void Update() throws RemoteException;
	/**
	 * Inputs are linked by output-port objects, not by data objects; SetInputConnection and
	 * AddInputConnection take the same port type.
	 */
	public void SetInputConnection(vtkAlgorithmOutputInterface input) throws RemoteException;
	public void AddInputConnection(vtkAlgorithmOutputInterface input) throws RemoteException;
}
