package telvetro.vtk.rmi;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

import telvetro.vtk.VtkProcessingServerRemoteInterface;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.VtkProcessingServer;
import telvetro.vtk.interfaces.vtkGetCutterDataInterface;
import telvetro.vtk.interfaces.vtkGetScalarPointerInterface;
import telvetro.vtk.interfaces.vtkImageResliceInterface;
import telvetro.vtk.interfaces.vtkMatrix4x4Interface;
import telvetro.vtk.vtkObjectIdentification;

public class vtkProcessingServerRemoteStub implements VtkProcessingServer {

	private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);

	private final IVtkProcessingServerConnectionStrategy connectionStrategy;
	private VtkProcessingServerRemoteInterface remote = null;
	/**
	 * Lock returned by getLock and shared with every handler, so all remote traffic over this stub
	 * is serialized.
	 */
	private Object vtkLock = new Object();
	/**
	 * Weak references let unused proxies be collected; the map maps a VTK id to the proxy last
	 * created for it.
	 */
	private Map<Long, WeakReference<Proxy>> proxiesMap = Collections.synchronizedMap(new HashMap<Long, WeakReference<Proxy>>());

	/**
	 * With no strategy, connect cannot reconnect, so once this remote is dropped it stays null.
	 */
	public vtkProcessingServerRemoteStub(VtkProcessingServerRemoteInterface remote) {
		this.connectionStrategy = null;
		this.remote = remote;
	}

	public VtkProcessingServerRemoteInterface getRemoteObject() {
		return remote;
	}

	/**
	 * Remote stays null until connect is called.
	 */
	public vtkProcessingServerRemoteStub(IVtkProcessingServerConnectionStrategy connectionStrategy) {
		this.connectionStrategy = connectionStrategy;
	}

	/**
	 * Both flags are read from application properties when the stub is built and default to false.
	 */
	private boolean compressImageData = thisLorratecApplication.getBooleanProperty("vtkcompressremote", false);;
	private boolean isLogged = thisLorratecApplication.getBooleanProperty("vtklogremote", false);;

	@Override
	public Object newInstance(Class clazz) throws RemoteException {
		synchronized (getLock()) {
			try {
				if (remote == null) {
					throw new RemoteException("VtkProcessingServer not running anymore");
				}
				if (isLoggingActive()) {
					System.out.println(System.currentTimeMillis() + ", new Instance " + clazz);
				}
				Object remoteObject = remote.newInstance(clazz.getName());
				return getProxyInstance(remoteObject);
			} catch (RemoteException e) {
				System_Out_Display.addSaveError(e);
				throw e;
			} catch (ClassNotFoundException e) {
				System_Out_Display.addSaveError(e);
			}
			return null;
		}
	}

	/**
	 * Results that are not identifications, such as numbers, strings or arrays, are returned
	 * unchanged, and null stays null.
	 */
	public Object getProxyInstance(Object objectIdentification) throws ClassNotFoundException {
		if (objectIdentification == null) {
			return null;
		}

		if (objectIdentification instanceof vtkObjectIdentification) {
			synchronized (getLock()) {
				vtkObjectIdentification id = (vtkObjectIdentification) objectIdentification;
				// reuse the proxy already created for this remote object, if it is still alive
				WeakReference<Proxy> weakReference = proxiesMap.get(id.getVtkId());
				// A reference whose proxy is still reachable is reused. A cleared one is replaced
				// below by a new proxy for the same id.
				if (weakReference != null) {
					Proxy proxy = weakReference.get();
					if (proxy != null) {
						return proxy;
					}
				}

				String className = id.getClassName();
				// The server's class name must resolve locally; otherwise ClassNotFoundException
				// reaches the caller.
				Class<?> clazz = Class.forName(className);

				vtkProcessingServerProxyHandler handler;
				// The handler is chosen by exact interface class, and any other class gets the
				// base handler.
				if (clazz == vtkGetScalarPointerInterface.class) {
					handler = new vtkGetScalarPointerProxyHandler(id, this);
				} else if (clazz == vtkGetCutterDataInterface.class) {
					handler = new vtkGetCutterDataProxyHandler(id, this);
				} else if (clazz == MprImageWindowVtkFiltersInterface.class) {
					handler = new MprImageWindowVtkFiltersProxyHandler(id, this);
				} else if (clazz == VoxelDataSourceVtkFiltersInterface.class) {
					handler = new VoxelDataSourceVtkFiltersProxyHandler(id, this);
				} else {
					handler = new vtkProcessingServerProxyHandler(id, this);
				}

				// The proxy implements only the named interface, loaded through that interface's
				// class loader.
				Object proxy = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz }, handler);
				proxiesMap.put(id.getVtkId(), new WeakReference<>((Proxy) proxy));
				return proxy;
			}
		}
		return objectIdentification;
	}

	void deleteProxyInstance(vtkObjectIdentification id) {
		synchronized (getLock()) {
			WeakReference<Proxy> reference = proxiesMap.get(id.getVtkId());
			if (reference != null) {
				Proxy proxy = reference.get();
				// If a new proxy for the same id was created after the old one was collected, the
				// reference is live and nothing is deleted. This keeps the newer proxy usable.
				if (proxy == null) {
					proxiesMap.remove(id.getVtkId());
					try {
						// When disconnected, the entry is still removed, but no remote delete is
						// attempted.
						if (remote != null) {
							if (isLoggingActive()) {
								System.out.println(System.currentTimeMillis() + ", delete " + id.getClassName());
							}

							remote.delete(id);
						}
					} catch (RemoteException e) {
						System_Out_Display.addSaveError(e);
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {

		vtkProcessingServerRemoteStub stub = new vtkProcessingServerRemoteStub(new VtkServerLocalConnectionStrategy());

		vtkMatrix4x4Interface newInstance = (vtkMatrix4x4Interface) stub.newInstance(vtkMatrix4x4Interface.class);

		vtkImageResliceInterface reslice = (vtkImageResliceInterface) stub.newInstance(vtkImageResliceInterface.class);

		reslice.GetOutputExtent();
		// Passing a proxy as an argument goes through handler unwrapping, so the server receives
		// the matrix's identification.
		reslice.SetResliceAxes(newInstance);

		System.out.println(newInstance.toString());
	}

	/**
	 * Synchronized on the stub itself, not on vtkLock. If isAlive returns false or throws, remote
	 * is cleared and the strategy is asked again. A strategy that returns null leaves the stub
	 * disconnected.
	 */
	public synchronized void connect() throws RemoteException {
		if (remote != null) {
			// a remote is already known: reuse it only if it is still alive
			try {
				if (remote.isAlive()) {
					MPR_LOGGER.info("vtkProcessingServerRemoteStub.connect: vtkProcessingServer already started and alive");
					return;
				}

			} catch (RemoteException e) {
				MPR_LOGGER.error("vtkProcessingServerRemoteStub.connect: " + e.getMessage(), e);
			}
			MPR_LOGGER.info("vtkProcessingServerRemoteStub.connect: vtkProcessingServer already started but dead. Restart it");
			remote = null; // force new connection
		}

		if (remote == null && this.connectionStrategy != null) {
			remote = this.connectionStrategy.connect();
		}

	}

	/**
	 * After stop, calls throw "not running anymore" until connect is called again.
	 */
	public void stop() {
		if (connectionStrategy != null) {
			connectionStrategy.stop();
		}
		remote = null;
	}

	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}

	@Override
	public Object getLock() {
		return vtkLock;
	}

	/**
	 * Called by handlers on any RemoteException; the exception itself is not inspected.
	 */
	public void onRemoteException(RemoteException e) {
		this.remote = null;
	}

	public boolean compressImageData() {
		return compressImageData;
	}

	@Override
	public Boolean hasEnoughMemory(int[] resliceBounds, int dataSize) throws RemoteException {
		// TODO actually check if there is enough memory
		return true;
	}

	/**
	 * Turns on console traces for instance creation, invocation, deletion and proxy lifecycle in
	 * the stub and its handlers.
	 */
	public boolean isLoggingActive() {
		return isLogged;
	}

}
