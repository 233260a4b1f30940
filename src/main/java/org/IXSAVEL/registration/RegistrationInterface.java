/*
 * Contract for an engine that takes a fixed and a moving VTK image, runs, and returns a double
 * array.
 */
package org.IXSAVEL.registration;

import vtk.vtkImageData;

public interface RegistrationInterface 
{
	void 	SetFixedImage(vtkImageData fixedImage);
	void 	SetMovingImage(vtkImageData movingImage);
	int 	Run();
	void 	Print();
	
	double[]	GetOutput();

}
