/*
 * Connects to a processing server through an RMI registry whose host and port are parsed from a
 * property string of the form "remote:hostname,port", then looks up the object bound as
 * "vtkProcessingServer". Connection failures are logged and give null instead of an exception, and
 * stop does nothing.
 */
package telvetro.vtk.rmi;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import lorratec.util.System_Out_Display;

import telvetro.vtk.VtkProcessingServerRemoteInterface;

public class VtkServerRemoteConnectionStrategy implements IVtkProcessingServerConnectionStrategy {

	private final String hostname;
	private final int port;

	public VtkServerRemoteConnectionStrategy(String propertyValue) {
		// The prefix check ignores case, and the substring skips by length, so "REMOTE:srv,1099"
		// gives host "srv" and port 1099.
		if (propertyValue != null && propertyValue.toLowerCase().startsWith("remote:")) {
			String[] values = propertyValue.substring("remote:".length()).split(",");
			// Exactly one comma is required: "remote:a,b,c" splits into three values and is
			// rejected. A non-numeric port makes parseInt throw NumberFormatException.
			if (values != null && values.length == 2) {
				this.hostname = values[0];
				this.port = Integer.parseInt(values[1]);
			} else {
				throw new IllegalArgumentException("Invalid property value: it should be something like 'remote:hostname,port'");
			}
		} else {
			throw new IllegalArgumentException("Invalid property value: it should start with 'remote:'");
		}
	}

	@Override
	public VtkProcessingServerRemoteInterface connect() throws RemoteException {
		try {
			String name = "vtkProcessingServer";
			Registry registry = LocateRegistry.getRegistry(hostname, port);
			VtkProcessingServerRemoteInterface stub = (VtkProcessingServerRemoteInterface) registry.lookup(name);
			return stub;
		} catch (Exception e) {
			System_Out_Display.addSaveError(e);
		}
		return null;
	}

	@Override
	public void stop() {
	}

}
