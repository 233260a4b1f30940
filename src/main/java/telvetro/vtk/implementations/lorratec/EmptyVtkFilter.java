/*
 * Wraps a vtkImageTranslateExtent as a plain image filter. Either SetInput overload feeds it an
 * upstream connection or a data object, and Update must run before GetOutput returns current image
 * data.
 */
package telvetro.vtk.implementations.lorratec;

import java.rmi.RemoteException;

import vtk.vtkAlgorithmOutput;
import vtk.vtkDataObject;
import vtk.vtkImageAlgorithm;
import vtk.vtkImageData;
import vtk.vtkImageTranslateExtent;

public class EmptyVtkFilter {

	private vtkImageAlgorithm vtkFilter = new vtkImageTranslateExtent();

	public void SetInput(vtkAlgorithmOutput input) throws RemoteException {
		vtkFilter.SetInputConnection(input);
	}

	public void SetInput(vtkDataObject input) throws RemoteException {
		vtkFilter.SetInputData(input);
	}

	public vtkImageData GetOutput() throws RemoteException {
		return vtkFilter.GetOutput();
	}

	public void Update() throws RemoteException {
		vtkFilter.Update();
	}

}
