/*
 * Handler the stub picks for proxies of vtkGetScalarPointerInterface; every call is forwarded by
 * the base handler.
 */
package telvetro.vtk.rmi;

import telvetro.vtk.vtkObjectIdentification;

public class vtkGetScalarPointerProxyHandler extends vtkProcessingServerProxyHandler {

	public vtkGetScalarPointerProxyHandler(vtkObjectIdentification id,
			vtkProcessingServerRemoteStub vtkProcessingServerRmiStub) {
		super(id, vtkProcessingServerRmiStub);
	}

}
