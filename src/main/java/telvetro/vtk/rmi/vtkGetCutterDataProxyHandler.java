/*
 * Handler the stub picks for proxies of vtkGetCutterDataInterface; every call is forwarded by the
 * base handler.
 */
package telvetro.vtk.rmi;

import telvetro.vtk.vtkObjectIdentification;

public class vtkGetCutterDataProxyHandler extends vtkProcessingServerProxyHandler {

	public vtkGetCutterDataProxyHandler(vtkObjectIdentification id,
			vtkProcessingServerRemoteStub vtkProcessingServerRmiStub) {
		super(id, vtkProcessingServerRmiStub);
	}

}
