/*
 * Wraps a vtkOutputWindow, the VTK sink for text, error, warning and debug messages, and forwards
 * each display and prompt setting to it. GetInstance and SetInstance reach the process-wide output
 * window VTK uses, converting between wrappers and native objects on the way.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkOutputWindowInterface;

import vtk.vtkObjectBase;
import vtk.vtkOutputWindow;

public class vtkOutputWindowImpl extends vtkObjectImpl implements vtkOutputWindowInterface {

    public vtkOutputWindowImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkOutputWindow getObject() {
        return (vtkOutputWindow) super.getObject();
    }

    @Override
    public vtkOutputWindowInterface GetInstance() throws RemoteException {
        // Builds a new wrapper on every call, but because equals compares wrapped objects, two
        // results for the same instance compare equal.
        return new vtkOutputWindowImpl(this.getObject().GetInstance());
    }

    @Override
    public void SetInstance(vtkOutputWindowInterface vtkOutputWindow) throws RemoteException {
        // The argument is first resolved to its native object, unwrapped if it is a
        // vtkObjectBaseImpl or found by its VTK id otherwise.
        this.getObject().SetInstance((vtkOutputWindow)getObject(vtkOutputWindow));
    }

    @Override
    public void DisplayText(String text) throws RemoteException {
        this.getObject().DisplayText(text);
    }

    @Override
    public void DisplayErrorText(String text) throws RemoteException {
        this.getObject().DisplayErrorText(text);
    }

    @Override
    public void DisplayWarningText(String text) throws RemoteException {
        this.getObject().DisplayWarningText(text);
    }

    @Override
    public void DisplayGenericWarningText(String text) throws RemoteException {
        this.getObject().DisplayGenericWarningText(text);
    }

    @Override
    public void DisplayDebugText(String text) throws RemoteException {
        this.getObject().DisplayDebugText(text);
    }

    @Override
    public void PromptUserOn() throws RemoteException {
        this.getObject().PromptUserOn();
    }

    @Override
    public void PromptUserOff() throws RemoteException {
        this.getObject().PromptUserOff();
    }

    @Override
    public void SetPromptUser(int i) throws RemoteException {
        // Any non-zero int turns prompting on, so 2 acts like 1.
        this.getObject().SetPromptUser(i != 0);
    }

}
