/*
 * Extends the algorithm wrapper for VTK image algorithms with input and output access typed for
 * image data. getObject narrows the wrapped object to vtkImageAlgorithm. The interface-typed
 * methods translate between vtkImageDataInterface and vtkImageData: inputs are resolved to their
 * VTK objects, and outputs are wrapped in new vtkImageDataImpl instances. The other overloads pass
 * raw VTK objects through unchanged.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageAlgorithmInterface;
import telvetro.vtk.interfaces.vtkImageDataInterface;

import vtk.vtkAlgorithmOutput;
import vtk.vtkDataObject;
import vtk.vtkImageAlgorithm;
import vtk.vtkImageData;
import vtk.vtkObjectBase;

public class vtkImageAlgorithmImpl extends vtkAlgorithmImpl implements vtkImageAlgorithmInterface {

	public vtkImageAlgorithmImpl(vtkObjectBase object) throws RemoteException {
		super(object);
	}

	@Override
	public vtkImageAlgorithm getObject() {
		return (vtkImageAlgorithm) super.getObject();
	}

	/**
	 * Each call builds a new wrapper, so two calls return distinct objects. If building it throws
	 * RemoteException, the trace is printed and null is returned, so callers must allow for null.
	 */
	@Override
	public vtkImageDataInterface GetOutput() {
		try {
			return new vtkImageDataImpl(getObject().GetOutput());
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}

	public vtkImageData GetOutput(int int1) {
		return getObject().GetOutput(int1);
	}

	public void SetOutput(vtkDataObject object1) {
		getObject().SetOutput(object1);
	}

	public void SetInputData(vtkDataObject object1) {
		getObject().SetInputData(object1);
	}

	public void SetInputData(int int1, vtkDataObject object1) {
		getObject().SetInputData(int1, object1);
	}

	public vtkDataObject GetInput(int int1) {
		return getObject().GetInput(int1);
	}

	@Override
	public vtkImageDataInterface GetInput() {
		try {
			return new vtkImageDataImpl(getObject().GetInput());
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}

	public vtkImageData GetImageDataInput(int int1) {
		return getObject().GetImageDataInput(int1);
	}

	public void AddInputData(vtkDataObject object1) {
		getObject().AddInputData(object1);
	}

	public void AddInputData(int int1, vtkDataObject object1) {
		getObject().AddInputData(int1, object1);
	}

	/**
	 * Despite its name, this adds a pipeline connection on the given port rather than a data
	 * object.
	 */
	public void AddInput(int int1, vtkAlgorithmOutput output1) {
		getObject().AddInputConnection(int1, output1);
	}

	@Override
	public void UnRegister(vtkObjectBase object) {
		getObject().UnRegister(object);
	}

	@Override
	public void Register(vtkObjectBase object) {
		getObject().Register(object);
	}

    /**
     * The image interface is resolved to its VTK object and cast to vtkDataObject before it is set
     * as input data.
     */
    @Override
    public void SetInputData(vtkImageDataInterface imageData) throws RemoteException {
        getObject().SetInputData((vtkDataObject)getObject(imageData));
    }

    @Override
    public void AddInputData(vtkImageDataInterface imageData) throws RemoteException {
        getObject().AddInputData((vtkDataObject)getObject(imageData));
    }

}
