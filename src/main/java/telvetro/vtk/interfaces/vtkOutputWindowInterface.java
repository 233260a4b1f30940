/*
 * Output window contract for displaying plain, error, warning, generic warning and debug text,
 * with a user-prompt switch set by On/Off or an int.
 */
package telvetro.vtk.interfaces;

import java.rmi.RemoteException;

public interface vtkOutputWindowInterface extends vtkObjectInterface {

	/**
	 * The instance getter and setter both use this interface type. A file output window, which
	 * extends it, can therefore be passed to SetInstance.
	 */
	public vtkOutputWindowInterface GetInstance() throws RemoteException;
	public void SetInstance(vtkOutputWindowInterface owinterface) throws RemoteException;
	public void DisplayText(String txt) throws RemoteException;
	public void DisplayErrorText(String txt) throws RemoteException;
	public void DisplayWarningText(String txt) throws RemoteException;
	public void DisplayGenericWarningText(String txt) throws RemoteException;
	public void DisplayDebugText(String txt) throws RemoteException;
	public void PromptUserOn() throws RemoteException;
	public void PromptUserOff() throws RemoteException;
	public void SetPromptUser(int v) throws RemoteException;

}
