/*
 * Forwards each call made on a dynamic proxy to the remote processing server, naming the target by
 * its remote object identification. Arguments that are themselves such proxies are swapped for
 * their identifications before sending. Results are turned back into proxies by the stub. Remote
 * calls run under the stub's shared lock. A RemoteException makes the stub drop its connection
 * before the exception is rethrown. When the handler is finalized, it asks the stub to release the
 * remote object.
 */
package telvetro.vtk.rmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import lorratec.util.System_Out_Display;

import telvetro.vtk.VtkProcessingServerRemoteInterface;
import telvetro.vtk.vtkObjectIdentification;

public class vtkProcessingServerProxyHandler implements InvocationHandler {
	protected final vtkObjectIdentification remoteObject;
	protected final vtkProcessingServerRemoteStub processingServerStub;

	public vtkProcessingServerProxyHandler(vtkObjectIdentification remoteObject, vtkProcessingServerRemoteStub processingServerStub) {

		if (processingServerStub.isLoggingActive()) {
			System.out.println("Create proxy instance:" + remoteObject.getClassName() + " - " + remoteObject.getVtkId());
		}

		this.remoteObject = remoteObject;
		this.processingServerStub = processingServerStub;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		Class<?>[] parameterTypes = method.getParameterTypes();

		String[] parameterTypesNames = null;
		Object[] convertedArgs = null;

		// For a no-argument call, args is null, so both arrays stay null and are sent as null to
		// the server.
		if (parameterTypes != null && args != null) {
			parameterTypesNames = new String[parameterTypes.length];

			for (int i = 0; i < parameterTypes.length; i++) {
				parameterTypesNames[i] = parameterTypes[i].getName();
			}

			convertedArgs = new Object[(args.length)];
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				// The server cannot use a local proxy, so a proxy backed by this handler type is
				// replaced by its identification. Other values pass through as they are.
				if (arg instanceof Proxy) {
					InvocationHandler invocationHandler = Proxy.getInvocationHandler(arg);
					if (invocationHandler instanceof vtkProcessingServerProxyHandler) {
						arg = ((vtkProcessingServerProxyHandler) invocationHandler).remoteObject;
					}
				}
				convertedArgs[i] = arg;
			}
		}

		// The id is already held locally, so this call is answered without a server round trip,
		// even when the server is down.
		if (method.getName().equals("GetVTKId") && (args == null || args.length == 0)) {
			return remoteObject.getVtkId();
		}

		try {
			// Holding the stub's lock orders this call against newInstance, proxy creation and
			// deleteProxyInstance on the same connection.
			synchronized (processingServerStub.getLock()) {
				VtkProcessingServerRemoteInterface remObj = processingServerStub.getRemoteObject();
				if (remObj == null) {
					throw new RemoteException("vtkProcessingServer not running anymore.");
				}
				if (processingServerStub.isLoggingActive()) {
					System.out.println(System.currentTimeMillis() + "," + remoteObject + " Invoke method " + method);
				}
				Object remoteResult = remObj.invoke(remoteObject, method.getName(), parameterTypesNames, convertedArgs);
				return processingServerStub.getProxyInstance(remoteResult); // transforms each vtkObjectIdentification into proxies
			}

		} catch (RemoteException e) {
			// Any RemoteException could be due to the server unavailability
			System_Out_Display.addSaveError("Erro while calling the local processing server:" + e.toString());
			// Clearing the stub's remote makes later calls fail fast with "not running anymore"
			// until the stub connects again.
			processingServerStub.onRemoteException(e);
			throw e;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (processingServerStub.isLoggingActive()) {
			System.out.println("Finalize proxy instance:" + remoteObject.getClassName() + " - " + remoteObject.getVtkId());
		}
		// The stub deletes the remote object only if the proxy for this id has already been
		// collected.
		processingServerStub.deleteProxyInstance(remoteObject);
		super.finalize();
	}

	protected vtkProcessingServerRemoteStub getProcessingServerStub() {
		return processingServerStub;
	}

	protected vtkObjectIdentification getRemoteObject() {
		return remoteObject;
	}

}
