/*
 * Wraps calls on a proxy for a remote voxel-data-source filter object. It converts arguments and
 * results between local types and their serializable remote counterparts. Before forwarding, any
 * local voxel parameter object in the arguments is copied field by field into the remote parameter
 * class, including any fusion part. After the base handler returns, a remote image-data result is
 * rebuilt as a local result whose output image is a proxy obtained from the processing server
 * stub.
 */
package telvetro.vtk.rmi;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import lorratec.util.System_Out_Display;

import telvetro.vtk.interfaces.lorratec.ImageDataInterfaceAndInformation;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceFusionVtkFiltersInterfaceParam;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterfaceParam;
import telvetro.vtk.interfaces.lorratec.remote.ImageDataRemoteInterfaceAndInformation;
import telvetro.vtk.interfaces.lorratec.remote.VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam;
import telvetro.vtk.interfaces.lorratec.remote.VoxelDataSourceVtkFiltersRemoteInterfaceParam;
import telvetro.vtk.interfaces.vtkImageDataInterface;
import telvetro.vtk.vtkObjectIdentification;

public class VoxelDataSourceVtkFiltersProxyHandler extends vtkProcessingServerProxyHandler {

	public VoxelDataSourceVtkFiltersProxyHandler(vtkObjectIdentification remoteObject, vtkProcessingServerRemoteStub sub) {
		super(remoteObject, sub);
	}

	/**
	 * Copies every scalar field one to one. The fusion block is built only when the source has
	 * fusion parameters, and otherwise stays null.
	 */
	private VoxelDataSourceVtkFiltersRemoteInterfaceParam createParams(VoxelDataSourceVtkFiltersInterfaceParam filtersParam) {
		VoxelDataSourceVtkFiltersRemoteInterfaceParam filtersParamImpl = new VoxelDataSourceVtkFiltersRemoteInterfaceParam();
		filtersParamImpl.setBitsStored(filtersParam.getBitsStored());
		filtersParamImpl.setDataSize(filtersParam.getDataSize());
		filtersParamImpl.setxSize(filtersParam.getxSize());
		filtersParamImpl.setySize(filtersParam.getySize());
		filtersParamImpl.setzSize(filtersParam.getzSize());
		filtersParamImpl.setSamplesPerPixel(filtersParam.getSamplesPerPixel());
		filtersParamImpl.setVolumeId(filtersParam.getVolumeId());
		
		if (filtersParam.getFusionParams() != null) {
			VoxelDataSourceFusionVtkFiltersInterfaceParam fusionParams = filtersParam.getFusionParams();
			
			VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam fusionParamsImpl = new VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam();
			// Attached before its fields are filled, so if the target lookup below fails, the
			// request still carries fusion params with the other fields set.
			filtersParamImpl.setFusionParams(fusionParamsImpl);
			
			fusionParamsImpl.setResliceInterpolationMode(fusionParams.getResliceInterpolationMode());
			
			// The target input is sent as a new identification made of the image data interface
			// class name and the target's VTK id. If reading that id throws, the error is logged
			// and the target stays null.
			try {
			fusionParamsImpl.setTargetInput(new vtkObjectIdentification(vtkImageDataInterface.class.getName(), fusionParams.getTargetInput().GetVTKId()));
			} catch (RemoteException e) {
				System_Out_Display.addSaveError(e);
			}
			
			fusionParamsImpl.setResliceOutputExtent(fusionParams.getResliceOutputExtent());
		}
		
		return filtersParamImpl;
	}
	
	/**
	 * Copies the geometry fields and the modification timestamp, and turns the remote output
	 * identification into a local vtkImageDataInterface proxy through the stub. If the proxy class
	 * cannot be found, the error is logged and null is returned instead of a partial result.
	 */
	private ImageDataInterfaceAndInformation createResult(ImageDataRemoteInterfaceAndInformation resultImpl) {
		try {
			ImageDataInterfaceAndInformation result = new ImageDataInterfaceAndInformation();
			result.setBounds(resultImpl.getBounds());
			result.setDimensions(resultImpl.getDimensions());
			result.setSpacing(resultImpl.getSpacing());
			result.setWholeExtent(resultImpl.getWholeExtent());
			result.setOutput((vtkImageDataInterface)getProcessingServerStub().getProxyInstance(resultImpl.getOutput()));
			result.setOutputModificationTimeStamp(resultImpl.getOutputModificationTimeStamp());
			return result;
		} catch (ClassNotFoundException e) {
			System_Out_Display.addSaveError(e);
		}
		return null;
	}
	
	/**
	 * A null argument array is forwarded as is. Otherwise a new array is built in which each local
	 * voxel parameter object is replaced by its remote copy and every other argument is kept in
	 * place.
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] argsParam)
			throws Throwable {		
		Object[] args = argsParam;
		if (args != null) {
			List<Object> convertedObjects = new ArrayList<Object>(args.length);
			for (Object object : args) {
				if (object != null && object instanceof VoxelDataSourceVtkFiltersInterfaceParam) {
					convertedObjects.add(createParams((VoxelDataSourceVtkFiltersInterfaceParam)object));
				} else {
					convertedObjects.add(object);
				}
			}
			args = convertedObjects.toArray();
		}
		
		Object result = super.invoke(proxy, method, args);
		// Only remote image-data results are translated, and any other return value, including
		// null, passes through untouched.
		if (result != null && result instanceof ImageDataRemoteInterfaceAndInformation) {
			return createResult((ImageDataRemoteInterfaceAndInformation) result);
		}
		return result;
	}
}
