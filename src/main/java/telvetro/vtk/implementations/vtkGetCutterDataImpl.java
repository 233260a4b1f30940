/*
 * Exposes a vtkGetCutterData helper through vtkGetCutterDataInterface without extending the
 * vtkObjectImpl hierarchy; it keeps its own final reference instead. getPoints resolves the cutter
 * and plane interfaces with the static vtkObjectBaseImpl.getObject, casts them, and returns the
 * helper's point array.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkCutterInterface;
import telvetro.vtk.interfaces.vtkGetCutterDataInterface;
import telvetro.vtk.interfaces.vtkPlaneInterface;

import vtk.vtkCutter;
import vtk.vtkGetCutterData;
import vtk.vtkPlane;

public class vtkGetCutterDataImpl implements vtkGetCutterDataInterface {

    private final vtkGetCutterData object;

    public vtkGetCutterDataImpl() throws RemoteException {
        this(new vtkGetCutterData());
    }

    public vtkGetCutterDataImpl(vtkGetCutterData object) throws RemoteException {
        this.object = object;
    }

    public vtkGetCutterData getObject() {
        return object;
    }

    @Override
    public double[] getPoints(vtkCutterInterface ci, vtkPlaneInterface pi) throws RemoteException {
        return object.getPoints((vtkCutter) vtkObjectBaseImpl.getObject(ci), (vtkPlane) vtkObjectBaseImpl.getObject(pi));
    }

}
