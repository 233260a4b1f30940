package telvetro.vtk.implementations.lorratec;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.rmi.RemoteException;

import org.slf4j.Logger;

import telvetro.vtk.enums.VtkLoggerSubCategory;

import vtk.vtkImageChangeInformation;
import vtk.vtkImageData;
import vtk.vtkImageReslice;

public class VoxelDataSourceFusionVtkFilters
{

	private vtkImageReslice fusionReslice;
	private vtkImageChangeInformation changeSpacing;

	//Logging
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(
			LoggerCategory.TM_MPR, VtkLoggerSubCategory.VTK);

	public vtkImageData updateVtkPipeLine(final vtkImageData output, VoxelDataSourceFusionVtkFiltersParam params ) throws RemoteException{

		// get the input from the parameter
		vtkImageData targetInput = params.getTargetInput();
		// targetInput must be set in params; its extent and spacing drive the scaling below.
		int[] targetExtent = targetInput.GetExtent();
		double[] targetSpacing = targetInput.GetSpacing();


		// The reslice is created lazily and reused on later calls.
		if ( fusionReslice == null ) {
			fusionReslice = new vtkImageReslice();
			fusionReslice.ReleaseDataFlagOn();
		}



		// input the computed output extent
		int[] resliceOutputExtent = params.getResliceOutputExtent();

		fusionReslice.SetOutputExtent(resliceOutputExtent[0], resliceOutputExtent[1], resliceOutputExtent[2],
				resliceOutputExtent[3], resliceOutputExtent[4], resliceOutputExtent[5]);
		// Origin equals the extent's minimum indices, and the axes origin is set to their
		// negation.
		fusionReslice.SetOutputOrigin(new double[]{Math.round(resliceOutputExtent[0]), Math.round(resliceOutputExtent[2]), Math.round(resliceOutputExtent[4])});
		fusionReslice.SetResliceAxesOrigin(-Math.round(resliceOutputExtent[0]), -Math.round(resliceOutputExtent[2]), -Math.round(resliceOutputExtent[4]));
		fusionReslice.SetInterpolationMode(params.getResliceInterpolationMode());

		fusionReslice.SetInputData(output);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("VoxelDataSource: fusion resclice computed output extent: " + LogUtilities.toString(fusionReslice.GetOutputExtent()));
			LOGGER.debug("VoxelDataSource: fusion resclice computed output origin: " + LogUtilities.toString(fusionReslice.GetOutput().GetOrigin()));
		}


		// resize the output of the reslice
		double[] importSpacing = output.GetSpacing();

		int[] outputExtent = resliceOutputExtent;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("VoxelDataSource: import spacing: " + LogUtilities.toString(importSpacing));
			LOGGER.debug("VoxelDataSource: outputextent: " + LogUtilities.toString(outputExtent));
			LOGGER.debug("VoxelDataSource: target extent: " + LogUtilities.toString(targetExtent));
		}

		// Calculate scale factors
		double xScale = (outputExtent[1] - outputExtent[0]) / (double) (targetExtent[1] - targetExtent[0]);
		double yScale = (outputExtent[3] - outputExtent[2]) / (double) (targetExtent[3] - targetExtent[2]);
		double zScale = (outputExtent[5] - outputExtent[4]) / (double) (targetExtent[5] - targetExtent[4]);

		// Resize to match target image
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("VoxelDataSource: resize for fusion: "+1/xScale+","+1/yScale+","+1/zScale);
		}

		// Spacing is multiplied by the scale, so a scale of 2 doubles the voxel size and halves
		// the voxel count.
		fusionReslice.SetOutputSpacing(importSpacing[0] * xScale, importSpacing[1] * yScale,
				importSpacing[2] * zScale);

		// The extent should match the extent of the target image
		// We will need to use the target extent if we make the reslice for the original volume, but in case of vref or
		// reslice axes we need to use the output reslice extent to crop the fusion correctly
		// it is necesary to verify if the rounding is necesary in all the cases

		fusionReslice.SetOutputExtent((int) (outputExtent[0]/xScale), (int) Math.round(outputExtent[1]/xScale), (int)Math.round(outputExtent[2]/yScale), (int)Math.round(outputExtent[3]/yScale), (int)Math.round(outputExtent[4]/zScale), (int)Math.round(outputExtent[5]/zScale));
		// The extent is read back from the filter, replacing the array from params.
		outputExtent = fusionReslice.GetOutputExtent();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("VoxelDataSource: resize for fusion: Extent "+ LogUtilities.toString(fusionReslice.GetOutputExtent()));
			LOGGER.debug("VoxelDataSource: resize for fusion: Spacing "+LogUtilities.toString(fusionReslice.GetOutput().GetSpacing()));
			LOGGER.debug("VoxelDataSource: resize for fusion: Bounds "+ LogUtilities.toString(fusionReslice.GetOutput().GetBounds()));
		}

		// Change image spacing to avoid image display problems
		// resliceOutput.changesSpacing according to Target
		if ( changeSpacing == null ) {
			changeSpacing = new vtkImageChangeInformation();
			changeSpacing.ReleaseDataFlagOn();
		}
		changeSpacing.SetInputConnection(fusionReslice.GetOutputPort());
		// The geometry comes from the target image, then the spacing is forced to the target's
		// spacing, so the output lines up with the target voxel grid.
		changeSpacing.SetInformationInputData(targetInput);
		changeSpacing.SetOutputSpacing( targetSpacing );

		// The update runs here, so the returned image is already computed.
		changeSpacing.Update();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("VoxelDataSource: change spacing for fusion: "+LogUtilities.toString(changeSpacing.GetOutputSpacing()));
			LOGGER.debug("VoxelDataSource: change spacing for fusion: Extent "+LogUtilities.toString(changeSpacing.GetOutput().GetExtent()));
			LOGGER.debug("VoxelDataSource: change spacing for fusion: Spacing "+LogUtilities.toString(changeSpacing.GetOutput().GetSpacing()));
			LOGGER.debug("VoxelDataSource: change spacing for fusion: Origin "+LogUtilities.toString(changeSpacing.GetOutput().GetOrigin()));
		}
		return changeSpacing.GetOutput();
	}

	public void cleanMemory() throws RemoteException
	{
		changeSpacing = null;
		fusionReslice = null;
	}

}
