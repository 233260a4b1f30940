/*
 * Launches the processing server as a separate local Java process and connects to it over RMI.
 * connect first makes sure an RMI registry is running. It then binds this object under a random
 * registry name, starts the child process with that URL and waits for the child to call
 * registerVtkProcessingServer back with its remote interface. The process handle and the received
 * remote interface are shared between connect, the callback and stop. If no callback arrives
 * within the configured wait time, stop tears everything down and connect fails.
 */
package telvetro.vtk.rmi;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;

import lorratec.entity.tmr.EPRInstanceManager;
import lorratec.entity.tmr.tmr;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager.RemoteServiceConfigurationAlreadyInUse;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager.RemoteServiceConfigurationException;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.ProcessOutputStreamReader.IProcessOutputStreamListener;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties.NoSuchPropertyException;

import telvetro.vtk.VtkProcessingClientRemoteInterface;
import telvetro.vtk.VtkProcessingServerRemoteInterface;

/**
 * Exported itself as an RMI object, because the child process calls back into it to register its
 * server interface.
 */
public class VtkServerLocalConnectionStrategy extends UnicastRemoteObject implements IVtkProcessingServerConnectionStrategy, VtkProcessingClientRemoteInterface {
	private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);
	
	/**
	 * Child process handle, set by startVtkServer and cleared by stop.
	 */
	private Process process;
	/**
	 * Set only by the child's callback, and its being non-null is what marks a connection as
	 * successful.
	 */
	private VtkProcessingServerRemoteInterface remote;
	
	public VtkServerLocalConnectionStrategy() throws RemoteException {
		
	}
	
	public VtkServerLocalConnectionStrategy(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException {
		super(port, csf, ssf);
	}
	
	public VtkServerLocalConnectionStrategy(int port) throws RemoteException {
		super(port);
	}
	
	/* (non-Javadoc)
	 * @see telvetro.vtk.rmi.IVtkProcessingServerConnectionStrategy#connect()
	 */
	@Override
	public VtkProcessingServerRemoteInterface connect() throws RemoteException {
		// Cleared first so that a result left from an earlier connection cannot be taken as the
		// new one.
		process = null;
		remote = null;
		
		// lancement du rmi registry si non démarré	
		try {
			// The remote service port is always tried, and the extra port is added only outside
			// the lite mode.
			List<Integer> rmiPorts = new ArrayList<Integer>(Arrays.asList(RemoteServiceServerManager.getPort()));
			if (!tmr.isTmrLite()) {
				rmiPorts.add(EPRInstanceManager.getInstance().getPortForOMPR());
			}
			
			// Tries the ports in order and stops at the first one where the registry starts. A
			// port already in use is logged and the next is tried, while a configuration error
			// aborts connect. If every port is in use, the loop simply ends, and the registry
			// check below decides.
			for (Integer port : rmiPorts) {
				try {
					System_Out_Display.addSaveMsg("vtkProcessingServerRmiStub: try to start registry on " + port);
					RemoteServiceServerManager.startRMIService(port);
					break;
				} catch (RemoteServiceConfigurationAlreadyInUse e) {
					System_Out_Display.addSaveMsg("vtkProcessingServerRmiStub: Rmi service already started on " + port);
				} catch (RemoteServiceConfigurationException e) {
					System_Out_Display.addSaveError(e, "vtkProcessingServerRmiStub: Error while starting registry on" + port);
					throw new RemoteException(e.getMessage());
				}
			}
		} catch (RemoteServiceConfigurationException e) {
			throw new RemoteException(e.getMessage());
		}
		
		if (thisLorratecApplication.getRegistry() == null) {
			throw new RemoteException("Impossible to start the RMI registry");
		}
		
		try {
			// A random int suffix, which may be negative as in "vtkServer-42", keeps concurrent
			// launches from sharing one binding name.
			String url = thisLorratecApplication.buildRegistryUrl("vtkServer" + (new Random().nextInt()));
			// The order matters. The binding must exist before the child starts and looks up the
			// URL, and the wait must come after the launch.
			registerService(url);
			startVtkServer(url);
			waitForConnection();
		} catch (NoSuchPropertyException e) {
			System_Out_Display.addSaveError(e);
			throw new RemoteException(e.getMessage());
		}
		return remote;
	}
	
	/**
	 * Runs the command line, then starts two readers that log the child's standard output as info
	 * and its error output as error. Draining both pipes keeps the child from blocking when an
	 * output buffer fills.
	 */
	private void startVtkServer(String url) throws RemoteException, NoSuchPropertyException {
		// on lance le seveur vtk dans un process
		String[] command = buildVtkServerCommandLine(url);
		
		try {
			String commandDescription = StringUtilities.concatenateStrings(command, " ");
			MPR_LOGGER.info("start vtk process:" + commandDescription);
			process = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			MPR_LOGGER.error(e.getMessage(), e);
			throw new RemoteException(e.getMessage());
		}
		
		// on lit toute les sortie du process
		String commandDescription = "vtk:"; 
		ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader(commandDescription, process, false);
		outputReader.setListener(new IProcessOutputStreamListener() {
			@Override
			public void onNewLine(ProcessOutputStreamReader reader, String line) {
				MPR_LOGGER.info(line);
			}
		});
		outputReader.start();
		ProcessOutputStreamReader errorReader = new ProcessOutputStreamReader(commandDescription, process, false);
		errorReader.setReadErrorOutputStream(true);
		errorReader.setListener(new IProcessOutputStreamListener() {
			@Override
			public void onNewLine(ProcessOutputStreamReader reader, String line) {
				MPR_LOGGER.error(line);
			}
		});
		errorReader.start();
	}
	
	/**
	 * The launcher binary is bin/java on macOS and bin/javaw.exe elsewhere. The child gets this
	 * process's classpath, the callback URL, the VTK library path with forward slashes, a heap
	 * limit defaulting to 80m and the server main class as a system property, and it starts
	 * through the common startup class.
	 */
	private String[] buildVtkServerCommandLine(String url) throws NoSuchPropertyException {
		String javaHome = System.getProperty("java.home");
		File javaProgram; 
		if (thisLorratecApplication.isMacOsX()) {
			javaProgram = new File(new File(javaHome, "bin"), "java");
		} else {
			javaProgram = new File(new File(javaHome, "bin"), "javaw.exe");
		}
		List<String> commandAndArgs = new ArrayList<String>();

		commandAndArgs.add(javaProgram.getPath());
		commandAndArgs.add("-classpath");
		commandAndArgs.add(buildClassPath());
		commandAndArgs.add("-Dtelemis.tmrhe.url=" + url);
		commandAndArgs.add("-Dtelemis.vtk.dir=" + thisLorratecApplication.getMandatoryProperty("localVtkLibrary").replace("\\", "/"));
		commandAndArgs.add("-Dtelemis.debug.mode=" + (thisLorratecApplication.isDevModeEnabled() ? "true": "false"));
		commandAndArgs.add("-Xmx" + thisLorratecApplication.getProperties("vtkProcessingServerMx", "80m"));
		commandAndArgs.add("-Dtelemis.main.class=telvetro.vtk.implementations.lorratec.remote.VtkRmiProcessingServer");
		// In dev mode the child also opens a JDWP socket on port 7039 without suspending at
		// startup.
		if (thisLorratecApplication.isDevModeEnabled()) {
			commandAndArgs.add("-Xdebug");
			commandAndArgs.add("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=7039");
		}
		
		commandAndArgs.add("lorratec.startup.Startup");
		
		return commandAndArgs.toArray(new String[0]);
	}
	
	/**
	 * Protected so a subclass can supply a different classpath for the child.
	 */
	protected String buildClassPath() {
		return System.getProperty("java.class.path");
	}
	
	/**
	 * Rebind replaces any object already bound under the URL, and a malformed URL is rethrown as a
	 * RemoteException.
	 */
	private void registerService(String url) throws RemoteException {
		try {
			Naming.rebind(url, this);
		} catch (MalformedURLException e) {
			System_Out_Display.addSaveError(e);
			throw new RemoteException(e.getMessage());
		}
	}
	
	/**
	 * Waits up to the configured duration (default "5 sec") for the callback's notify. Success
	 * depends only on remote being set. A callback that arrives before the wait begins still
	 * counts, but the full timeout is spent, and an interrupt is printed and falls through to the
	 * same check.
	 */
	private void waitForConnection() throws RemoteException {
		try {
			synchronized (this) {
				wait(thisLorratecApplication.getDurationProperty("vtkProcessingServerWaitTime", "5 sec"));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (remote == null) {
			stop();
			throw new RemoteException("Unable to connect vtkProcessing server");
		}
	}
	
	/* (non-Javadoc)
	 * @see telvetro.vtk.rmi.IVtkProcessingServerConnectionStrategy#stop()
	 */
	@Override
	public void stop() {
		if (remote != null) {
			try {
				remote.quit();
			} catch (RemoteException e) {
				System_Out_Display.addSaveError(e);
			}
			remote = null;
		}
		
		if (process != null) {
			process.destroy();
			process = null;
		}
	}
	
	/**
	 * Has an empty body, so a call from the child that returns normally is the whole answer.
	 */
	@Override
	public void isAlive() throws RemoteException {
		
	}
	
	/**
	 * Invoked remotely by the child process. It stores its interface and wakes the thread blocked
	 * in waitForConnection on this same monitor.
	 */
	@Override
	public synchronized void registerVtkProcessingServer(VtkProcessingServerRemoteInterface remote) throws RemoteException {
		this.remote = remote;
		
		synchronized (this) {
			notify();
		}
	}
}
