/*
 * Wraps a VTK filter that passes image data through while rewriting its geometry information. Its
 * setters set absolute values (extent start, spacing and origin) or relative adjustments (spacing
 * scale, origin translation and origin scale), each as three doubles or as an array.
 * SetInformationInputData takes the geometry from another image instead, and getObject narrows the
 * inherited object so these calls reach the filter.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageChangeInformationInterface;
import telvetro.vtk.interfaces.vtkImageDataInterface;

import vtk.vtkDataObject;
import vtk.vtkImageChangeInformation;
import vtk.vtkImageData;
import vtk.vtkObjectBase;

public class vtkImageChangeInformationImpl extends vtkImageAlgorithmImpl implements vtkImageChangeInformationInterface {

	public vtkImageChangeInformationImpl() throws RemoteException {
		this(new vtkImageChangeInformation());
	}

	public vtkImageChangeInformationImpl(vtkObjectBase object) throws RemoteException {
		super(object);
	}

	@Override
	public vtkImageChangeInformation getObject() {
		return (vtkImageChangeInformation) super.getObject();
	}

	/**
	 * Moves the whole extent so that it starts at the given indices and keeps its size; for
	 * example, an extent 10 to 19 set to start at 0 becomes 0 to 9.
	 */
	public void SetOutputExtentStart(int int1, int int2, int int3) {
		getObject().SetOutputExtentStart(int1, int2, int3);
	}

	public void SetOutputExtentStart(int[] ints) {
		getObject().SetOutputExtentStart(ints);
	}

	public void SetOutputSpacing(double double1, double double2, double double3) {
		getObject().SetOutputSpacing(double1, double2, double3);
	}

	@Override
	public void SetOutputSpacing(double[] doubles) {
		getObject().SetOutputSpacing(doubles);
	}

	@Override
	public void SetOutput(vtkDataObject object1) {
		getObject().SetOutput(object1);
	}

	@Override
	public double[] GetOutputSpacing() {
		return getObject().GetOutputSpacing();
	}

	public void SetOutputOrigin(double double1, double double2, double double3) {
		getObject().SetOutputOrigin(double1, double2, double3);
	}

	public void SetOutputOrigin(double[] doubles) {
		getObject().SetOutputOrigin(doubles);
	}

	public double[] GetOutputOrigin() {
		return getObject().GetOutputOrigin();
	}

	/**
	 * Scales are applied on top of the incoming geometry; for example, a spacing of 0.5 with a
	 * spacing scale of 2 becomes 1.0.
	 */
	public void SetSpacingScale(double double1, double double2, double double3) {
		getObject().SetSpacingScale(double1, double2, double3);
	}

	public void SetSpacingScale(double[] doubles) {
		getObject().SetSpacingScale(doubles);
	}

	public void SetOriginTranslation(double double1, double double2, double double3) {
		getObject().SetOriginTranslation(double1, double2, double3);
	}

	public void SetOriginTranslation(double[] doubles) {
		getObject().SetOriginTranslation(doubles);
	}

	public void SetOriginScale(double double1, double double2, double double3) {
		getObject().SetOriginScale(double1, double2, double3);
	}

	public void SetOriginScale(double[] doubles) {
		getObject().SetOriginScale(doubles);
	}

    /**
     * The interface is resolved to its VTK object and cast to vtkImageData. That image only
     * supplies information such as origin, spacing and extent, not scalar data.
     */
    @Override
    public void SetInformationInputData(vtkImageDataInterface targetOutput) throws RemoteException {
        getObject().SetInformationInputData((vtkImageData) getObject(targetOutput));
    }

}
