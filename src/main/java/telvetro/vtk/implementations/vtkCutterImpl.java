/*
 * Wraps a VTK cutter for remote use. The no-argument constructor creates a new vtkCutter, and
 * getObject narrows the inherited object to it. SetCutFunction resolves a plane interface to its
 * vtkPlane before passing it on as the cutting function.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkCutterInterface;
import telvetro.vtk.interfaces.vtkPlaneInterface;

import vtk.vtkCutter;
import vtk.vtkObjectBase;
import vtk.vtkPlane;

public class vtkCutterImpl extends vtkPolyDataAlgorithmImpl implements vtkCutterInterface {

    public vtkCutterImpl() throws RemoteException {
        this(new vtkCutter());
    }

    public vtkCutterImpl(vtkObjectBase object) throws RemoteException {
        super(object);
    }

    @Override
    public vtkCutter getObject() {
        return (vtkCutter) super.getObject();
    }

    @Override
    public void SetCutFunction(vtkPlaneInterface cutFunction) throws RemoteException {
        getObject().SetCutFunction((vtkPlane) getObject(cutFunction));
    }
}
