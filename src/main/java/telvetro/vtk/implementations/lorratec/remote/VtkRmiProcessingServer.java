/*
 * Runs a standalone RMI server that creates VTK objects on behalf of a remote client, keeps them
 * in a map keyed by VTK id, and runs reflective method calls on them. Clients name types by
 * interface names under telvetro.vtk.interfaces; the server maps these to vtk or local
 * implementation classes and back again. Object results leave the server only as
 * vtkObjectIdentification handles, and handles in arguments are turned back into the live objects.
 * newInstance and invoke run under the shared vtkCriticalSection.JAVA_OBJECT_MANAGER lock. main
 * reads system properties, then either registers with a client-side server found by URL or
 * publishes itself in a new registry, and two timers can end the process.
 */
package telvetro.vtk.implementations.lorratec.remote;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;

import telvetro.vtk.VtkProcessingClientRemoteInterface;
import telvetro.vtk.VtkProcessingServerRemoteInterface;
import telvetro.vtk.enums.VtkLoggerSubCategory;
import telvetro.vtk.implementations.lorratec.ImageDataAndInformation;
import telvetro.vtk.implementations.lorratec.MprImageWindowVtkFilters;
import telvetro.vtk.implementations.lorratec.VoxelDataSourceFusionVtkFiltersParam;
import telvetro.vtk.implementations.lorratec.VoxelDataSourceVtkFilters;
import telvetro.vtk.implementations.lorratec.VoxelDataSourceVtkFiltersParam;
import telvetro.vtk.implementations.lorratec.VtkLorratecObjectBase;
import telvetro.vtk.implementations.lorratec.vtkLibrariesLoader;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFilterParams;
import telvetro.vtk.interfaces.lorratec.MprImageWindowVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterfaceParam;
import telvetro.vtk.interfaces.lorratec.remote.ImageDataRemoteInterfaceAndInformation;
import telvetro.vtk.interfaces.lorratec.remote.VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam;
import telvetro.vtk.interfaces.lorratec.remote.VoxelDataSourceVtkFiltersRemoteInterfaceParam;
import telvetro.vtk.interfaces.vtkGetCutterDataInterface;
import telvetro.vtk.interfaces.vtkGetScalarPointerInterface;
import telvetro.vtk.vtkObjectIdentification;

import vtk.vtkCriticalSection;
import vtk.vtkGetCutterData;
import vtk.vtkGetScalarPointer;
import vtk.vtkImageData;
import vtk.vtkObject;
import vtk.vtkObjectBase;

public class VtkRmiProcessingServer implements VtkProcessingServerRemoteInterface {

	public class VtkApiException extends RemoteException {

		public VtkApiException( String string ) {
			super( string );
		}

		private static final long	serialVersionUID	= -5231034654431266039L;

	}

	private static final String				INTERFACE_PACKAGE_NAME	= "telvetro.vtk.interfaces";
	private static final String				VTK_PACKAGE_NAME		= "vtk";
	private Timer							timer;
	/**
	 * Maps "className#methodName" to every public method of that name. It is a plain HashMap and
	 * is only reached through findMethod, which only invoke calls, inside the JAVA_OBJECT_MANAGER
	 * lock.
	 */
	private HashMap<String, List<Method>>	methodCache				= new HashMap<String, List<Method>>();

	private final static Logger				LOGGER					= LoggerFactory.getInstance().getLogger( LoggerCategory.TM_MPR,
			VtkLoggerSubCategory.VTK );

	/**
	 * Holds the server-side object for each VTK id handed to a client, and so keeps a reference to
	 * it until delete removes it. Each single get, put or remove is synchronized by the wrapper,
	 * but a check followed by a put is only atomic because convertResult takes the shared lock.
	 */
	private Map<Long, Object>				vtkObjectsMap			= Collections.synchronizedMap( new HashMap<Long, Object>() );

	/** Argument name to get the Lorratec RHE url. Format : //127.0.0.1:1099/VtkProcessingClientServer */
	public static final String				ARG_TMRHE_URL				= "lorratec.tmrhe.url";

	/** Argument name to get the server's port at which the server publishes its API */
	public static final String				ARG_SERVER_PORT				= "lorratec.vtkserver.port";

	/** Argument name to get the Id of the lorratec client session. */
	public static final String				ARG_CLIENT_SESSION_ID		= "lorratec.vtkserver.session.id";

	/** Argument name to get the maximum idle time (in minutes) before the server shuts down */
	public static final String				ARG_MAX_IDLE_TIME			= "lorratec.vtkserver.max.idle.time";

	/** Argument name to get directory in which log files will be stored */
	public static final String				ARG_LOG_FILE_DIR			= "lorratec.vtkserver.log.dir";

	/** Argument name to define that the server is running in debug mode */
	public static final String				ARG_DEBUG_MODE				= "lorratec.debug";

	private static final boolean			debugMode					= System.getProperty( ARG_DEBUG_MODE ) != null;

	protected static final String			clientSessionId				= System.getProperty( ARG_CLIENT_SESSION_ID ) != null ? System
			.getProperty( ARG_CLIENT_SESSION_ID ) : "undefined";

	protected final static String			logdir						= ( System.getProperty( ARG_LOG_FILE_DIR ) != null ) ? System
			.getProperty( ARG_LOG_FILE_DIR ) : ".";

	/**
	 * <b>In minutes</b>
	 * 
	 * Value should be positive
	 * A value of less than or equal to zero means that the server will not automatically shutdown
	 */
	private static long						maxIdleTime					= 0;

	/**
	 * Time in milliseconds of the last client request. newInstance, delete, invoke, isAlive and
	 * doGC refresh it and WatchdogTask reads it; quit does not refresh it.
	 */
	private long							lastResquestDatim;

	private Timer							watchdog					= new Timer();

	/**
	 * Needs the static maxIdleTime to be set already, which main does before it builds an
	 * instance, or the watchdog is never scheduled.
	 */
	public VtkRmiProcessingServer( ) throws RemoteException {

		lastResquestDatim = System.currentTimeMillis();

		// The native VTK libraries are loaded from the directory named by the lorratec.vtk.dir
		// system property, before any vtk class is used.
		vtkLibrariesLoader librariesLoader = new vtkLibrariesLoader( System.getProperty( "lorratec.vtk.dir" ) );

		try {

			LOGGER.debug( "Loading VTK libraries" );

			librariesLoader.loadVtkLibraries();

			if ( maxIdleTime > 0 ) {
				// The check period is maxIdleTime + 1000 milliseconds, while WatchdogTask measures
				// the idle limit in minutes. For example, maxIdleTime = 5 runs the check every
				// 1005 ms against a limit of 300000 ms.
				watchdog.schedule( new WatchdogTask(), maxIdleTime + 1000L, maxIdleTime + 1000L );
			}
		} catch (UnsatisfiedLinkError e) {
			LOGGER.error( "Error while loading vtk native libraries,  abort", e );
			// The link error is wrapped in a RemoteException so that the RemoteException handlers
			// in main catch it.
			throw new RemoteException( e.getMessage() );
		}
	}

	@Override
	public Object newInstance(String className) throws RemoteException {

		// Holds the same lock as invoke, so a new object is built and registered in vtkObjectsMap
		// without interleaving with calls on other objects.
		synchronized (vtkCriticalSection.JAVA_OBJECT_MANAGER) {

			try {
				lastResquestDatim = System.currentTimeMillis();

				LOGGER.debug( "Creating a new instance of {}", className );

				// Only names that start with the interface package followed by a dot pass. A plain
				// class name such as "java.lang.String" is rejected here and leads to a null
				// result.
				if (className == null || !className.startsWith( INTERFACE_PACKAGE_NAME + "." )) {
					throw new ClassNotFoundException( "Not a VTK interface: " + className );
				}

				Class<?> vtkClass = findVtkClassFromInterfaceName( className );

				// Class.newInstance needs a public no-argument constructor. A checked exception
				// that it throws is reported by the catch below as a null result.
				Object result = vtkClass.newInstance();

				// The client gets a vtkObjectIdentification handle and not the object itself,
				// because convertResult registers VTK and local objects in vtkObjectsMap.
				return convertResult( result );

			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | SecurityException e) {
				// Reflection failures are printed and turned into a null return rather than a
				// RemoteException, so a caller sees null for an unknown or non-instantiable type.
				e.printStackTrace();
				return null;
			}
		}

	}

	@Override
	public void delete(vtkObjectIdentification objectIdentification) throws RemoteException {
		lastResquestDatim = System.currentTimeMillis();

		if (objectIdentification != null) {
			LOGGER.debug( "Deleting object {} - {} ", objectIdentification.getVtkId(), Objects.hashCode( vtkObjectsMap.get(objectIdentification.getVtkId()) ) );
			// Only this server's map entry is dropped, and a missing id is ignored. This runs
			// outside the shared lock and relies on the synchronized map alone.
			vtkObjectsMap.remove(objectIdentification.getVtkId());
		}
		else {
			LOGGER.debug( "Cannot delete an object without an identification" );
		}
	}

	@Override
	public Object invoke(vtkObjectIdentification objectIdentification, String methodName, String[] argumentTypes, Object[] args) throws RemoteException,
			ClassNotFoundException,
			NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		// Lookup, argument conversion, method call and result registration all run under one lock,
		// so the whole call is serialized with newInstance and with any other holder of
		// JAVA_OBJECT_MANAGER.
		synchronized (vtkCriticalSection.JAVA_OBJECT_MANAGER) {

			lastResquestDatim = System.currentTimeMillis();

			// A null identification fails here with a NullPointerException before any logging.
			Object object = getObject(objectIdentification.getVtkId());

			if ( LOGGER.isTraceEnabled() ) {
				LOGGER.trace( "Invoking " + methodName + " of {} ({})", objectIdentification.getVtkId(), objectIdentification.getClassName() );
			}

			if (object == null) {
				if ( LOGGER.isTraceEnabled() ) {
					LOGGER.trace( "No object found for {} - {} ", objectIdentification.getClassName(), objectIdentification.getVtkId() );
				}
				throw new IllegalArgumentException( "No object found for " + objectIdentification.getClassName() + " - " + objectIdentification.getVtkId() );
			}

			// AddObserver with two arguments goes straight to the three-argument
			// vtkObject.AddObserver, which names "eventReceived" as the callback method on
			// args[1]. The result is returned as is, without convertResult.
			if (object instanceof vtkObject &&
				methodName.equals( "AddObserver" ) &&
				args.length == 2) {
				return ( (vtkObject) object ).AddObserver( (String) args[0], args[1], "eventReceived" );
			}

			List<Class> argumentClasses = null;
			Object[] argsConverted = null;

			// When args is null, argumentClasses stays null and findMethod will only accept a
			// method with no parameters. When args is non-null, argumentTypes must hold one type
			// name per argument, in the same order.
			if (args != null) {
				argumentClasses = new ArrayList<Class>();
				for (String argumentType : argumentTypes) {
					Class<?> classVtkForName;
					try {
						// An interface name such as
						// "telvetro.vtk.interfaces.vtkImageDataInterface" resolves to
						// vtk.vtkImageData, so the method lookup below sees the server-side
						// parameter types.
						classVtkForName = findVtkClassFromInterfaceName( argumentType );
						if ( LOGGER.isTraceEnabled() ) {
							LOGGER.trace( "Class {} has been found for {} ", classVtkForName, argumentType );
						}

					} catch (ClassNotFoundException e) {

						if ( LOGGER.isTraceEnabled() ) {
							LOGGER.trace( "Class for interface {} not found", argumentType );
						}

						// Used when the interface mapping fails, for a type outside the interface
						// package. If it also fails, the ClassNotFoundException reaches the
						// client.
						classVtkForName = Class.forName( argumentType );
					}
					argumentClasses.add( classVtkForName );

				}

				List<Object> argumentsConverted = new ArrayList<Object>();

				for (Object arg : args) {

					argumentsConverted.add( convertArgument( arg ) );
				}
				// Each vtkObjectIdentification argument is now the live server object or null, and
				// each remote filter parameter is now a local VoxelDataSourceVtkFiltersParam.
				argsConverted = argumentsConverted.toArray( new Object[0] );
			}

			// The lookup uses the runtime class of the stored object, so methods of a subclass are
			// found as well as those of the declared type.
			Method method = findMethod(object.getClass(), methodName, argumentClasses);

			if ( LOGGER.isTraceEnabled() ) {
				LOGGER.trace( "Invoking {}.{} ", objectIdentification.getClassName(), methodName );
			}

			// Method.invoke unboxes wrapper arguments for primitive parameters, so an Integer
			// argument can match an "int" type name. An exception thrown by the target is wrapped
			// in InvocationTargetException and goes back to the client.
			Object result = method.invoke( object, argsConverted );

			// A returned VTK object is registered and replaced by its handle, and an
			// ImageDataAndInformation is rebuilt with its output as a handle. Other values,
			// including primitives and arrays, go back unchanged.
			result = convertResult( result );

			return result;
		}
	}

	@Override
	public void quit() throws RemoteException {

		LOGGER.info( "Stopping processing server" );

		// Ends the process through ExitDoor with the OK exit code. Both a client call and
		// WatchdogTask reach this.
		ExitDoor.exit( ExitCode.OK.getExitCode(), this.getClass().getName(), null, "Stopping processing server" );

	}

	@Override
	public boolean isAlive() throws RemoteException {
		lastResquestDatim = System.currentTimeMillis();
		LOGGER.debug( "I'm alive" );
		return true;
	}

	@Override
	public void doGC() throws RemoteException {
		lastResquestDatim = System.currentTimeMillis();
		LOGGER.debug( "Performing garbage collection" );
		System.gc();
	}

	// /////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS

	private Class<?> findVtkClassFromInterfaceName(String interfaceName) throws ClassNotFoundException {
		// Six interface names are mapped explicitly because their implementations do not follow
		// the vtk naming rule below. MprImageWindowVtkFilterParams maps to itself.
		if (interfaceName.equals( vtkGetScalarPointerInterface.class.getName() )) {
			return vtkGetScalarPointer.class;
		}
		if (interfaceName.equals( vtkGetCutterDataInterface.class.getName() )) {
			return vtkGetCutterData.class;
		}
		if (interfaceName.equals( MprImageWindowVtkFiltersInterface.class.getName() )) {
			return MprImageWindowVtkFilters.class;
		}
		if (interfaceName.equals( MprImageWindowVtkFilterParams.class.getName() )) {
			return MprImageWindowVtkFilterParams.class;
		}
		if (interfaceName.equals( VoxelDataSourceVtkFiltersInterface.class.getName() )) {
			return VoxelDataSourceVtkFilters.class;
		}
		if (interfaceName.equals( VoxelDataSourceVtkFiltersInterfaceParam.class.getName() )) {
			return VoxelDataSourceVtkFiltersParam.class;
		}
		if (interfaceName.startsWith( INTERFACE_PACKAGE_NAME )) {
			// Swaps the package prefix and drops a trailing "Interface". For example,
			// "telvetro.vtk.interfaces.vtkPlaneInterface" becomes ".vtkPlaneInterface", then
			// "vtk.vtkPlaneInterface", then "vtk.vtkPlane".
			String classVtk = VTK_PACKAGE_NAME + interfaceName.substring( INTERFACE_PACKAGE_NAME.length() );
			if (classVtk.endsWith( "Interface" )) {
				classVtk = classVtk.substring( 0, classVtk.length() - "Interface".length() );
			}
			return Class.forName( classVtk );
		}

		// handle primitives
		if (interfaceName.equals( "int" )) {
			return int.class;
		}
		if (interfaceName.equals( "long" )) {
			return long.class;
		}

		if (interfaceName.equals( "double" )) {
			return double.class;
		}

		if (interfaceName.equals( "boolean" )) {
			return boolean.class;
		}
		// Any other name, such as "java.lang.String" or "[D", is loaded as is. Only the four
		// primitive names checked above are mapped, so a name such as "float" reaches
		// Class.forName and fails.
		return Class.forName( interfaceName );
	}

	/**
	 * Does the reverse of argument conversion: an object the client may call later is stored under
	 * its id and described by class name and id. The id stays 0 and className stays null for other
	 * types, which skips registration.
	 */
	private Object convertResult(Object result) {
		if (result != null) {
			synchronized (vtkCriticalSection.JAVA_OBJECT_MANAGER) {
				long id = 0;
				String className = null;
				if (result instanceof VtkLorratecObjectBase) {
					id = ( (VtkLorratecObjectBase) result ).getId();
					className = ( (VtkLorratecObjectBase) result ).getInterfaceClass().getName();
				}
				else if (result instanceof vtkObjectBase) {
					id = ( (vtkObjectBase) result ).GetVTKId();
					// Rebuilds the interface name from the vtk class name. For example,
					// "vtk.vtkImageData" becomes "telvetro.vtk.interfaces.vtkImageDataInterface",
					// which findVtkClassFromInterfaceName turns back into vtk.vtkImageData.
					className = INTERFACE_PACKAGE_NAME + result.getClass().getName().substring( VTK_PACKAGE_NAME.length() ) + "Interface";
				}
				if (className != null) {
					// Compares by identity, so the map entry is only written when the id is new or
					// belongs to a different Java instance, and a repeated result does not rewrite
					// the entry.
					if (vtkObjectsMap.get( id ) != result) {
						if ( LOGGER.isTraceEnabled() ) {
							LOGGER.trace( "VtkRmiProcessingServeur: Add vtk object: " + id + " - " + result.hashCode() );
						}
						vtkObjectsMap.put( id, result );
					}
					// The same object returned twice yields two equal handles with the same id, so
					// the client can refer to it through either one.
					return new vtkObjectIdentification( className, id );
				}
			}

			// Checked only after the VTK and local object cases have failed, because this wrapper
			// carries its image output, which needs its own handle.
			if ( result instanceof ImageDataAndInformation ) {
				return convertImageDataAndInformationResult( (ImageDataAndInformation) result );
			}

			return result;
		}

		return result;
	}

	/**
	 * A handle whose id is not in vtkObjectsMap becomes null here, and the target method receives
	 * null for that argument.
	 */
	private Object convertArgument(Object arg) {
		if (arg != null &&
			arg instanceof vtkObjectIdentification) {
			return getObject( ( (vtkObjectIdentification) arg ).getVtkId() );
		}

		// Convert remote filter parameters into their local implementation
		if (arg != null &&
			arg instanceof VoxelDataSourceVtkFiltersRemoteInterfaceParam) {
			// The client sends a remote parameter object, and the VTK filters need the local
			// VoxelDataSourceVtkFiltersParam, whose fusion input must be a live vtkImageData.
			return createVoxelDataSourceFilterParams( (VoxelDataSourceVtkFiltersRemoteInterfaceParam) arg );
		}

		return arg;
	}

	/**
	 * Finds the method associated the given class.
	 * 
	 * @param objectClass
	 * @param methodName
	 *        The method name
	 * @param argumentClasses
	 *        The method argument types. May be null when there are no arguments.
	 * @return The method
	 * @throws NoSuchMethodException
	 */
	private Method findMethod(Class objectClass, String methodName, List<Class> argumentClasses) throws NoSuchMethodException {

		// The key has no parameter types in it, so all overloads with one name share one entry.
		// For example, "vtk.vtkImageData#SetSpacing" holds every SetSpacing overload.
		String key = objectClass.getName() + "#" + methodName;

		List<Method> methodsOfName = methodCache.get( key );

		if (methodsOfName == null) {
			Method[] methods = objectClass.getMethods();

			methodsOfName = new ArrayList<Method>();

			for (Method method : methods) {
				if (method.getName().equals( methodName )) {
					methodsOfName.add( method );
				}
			}
			// An empty list is cached as well, so a missing method name is searched only once per
			// class, and later calls fail at once.
			methodCache.put( key, methodsOfName );
		}

		for (Method method : methodsOfName) {

			if (method.getName().equals( methodName )) {
				Class<?>[] parameterTypes = method.getParameterTypes();

				// Only a call with null argumentClasses can match a method with no parameters. An
				// empty list reaches the next branch and still matches, because both lengths are
				// 0.
				if (argumentClasses == null && ( parameterTypes == null || parameterTypes.length == 0 )) {
					return method;
				}
				if (parameterTypes != null &&
					argumentClasses != null &&
					parameterTypes.length == argumentClasses.size()) {
					boolean parametersOk = true;
					for (int i = 0; i < parameterTypes.length && parametersOk;) {
						Class<?> parameterType = parameterTypes[i];
						// The match uses isAssignableFrom, so a parameter declared as a supertype
						// accepts a subclass argument. Candidates are tried in getMethods order
						// and the first overload that accepts every argument wins.
						if (!parameterType.isAssignableFrom( argumentClasses.get( i ) )) {
							parametersOk = false;
						}
						i++;
					}
					if (parametersOk) {
						return method;
					}
				}
			}
		}
		// The message lists the requested argument types. For example, "Method not
		// found:SetSpacing - double , double , double ,  in vtk.vtkImageData".
		String methodDesc = methodName + " - ";
		if (argumentClasses != null) {
			for (Class argumentClass : argumentClasses) {
				methodDesc = methodDesc + argumentClass.getName() + " , ";
			}
		}
		throw new NoSuchMethodException( "Method not found:" + methodDesc + " in " + objectClass.getName() );

	}

	/**
	 * Watches the client-side server in the URL mode of main. A daemon timer calls isAlive once a
	 * second, after a 1000 ms delay, and ends the process as soon as one call throws
	 * RemoteException.
	 */
	private void startPollingTimer(final VtkProcessingClientRemoteInterface remote) {
		timer = new Timer( true );
		timer.schedule( new TimerTask() {

			@Override
			public void run() {
				try {
					remote.isAlive();
				} catch (RemoteException e) {
					// Any RemoteException ends the process, so the server does not outlive a
					// client that can no longer be reached.
					ExitDoor.exit( ExitCode.VTK_REMOTE_SERVER_NOT_REACHABLE.getExitCode(), this.getClass().getName(), e, "Remote server not reachable" );
				}

			}
		}, 1000, 1000 );

	}

	/**
	 * Returns null for an id that is unknown or already deleted. invoke turns that null into an
	 * IllegalArgumentException, while convertArgument passes it on as an argument.
	 */
	private Object getObject(long id) {
		LOGGER.debug( "Getting object {}", id );
		return vtkObjectsMap.get(id);
	}

	/**
	 * Copies the scalar settings field by field into a new local object, so the remote parameter
	 * object is not used by the filters.
	 */
	private VoxelDataSourceVtkFiltersParam createVoxelDataSourceFilterParams(VoxelDataSourceVtkFiltersRemoteInterfaceParam filtersParam) {

		VoxelDataSourceVtkFiltersParam filtersParamImpl = new VoxelDataSourceVtkFiltersParam();
		filtersParamImpl.setBitsStored( filtersParam.getBitsStored() );
		filtersParamImpl.setDataSize( filtersParam.getDataSize() );
		filtersParamImpl.setxSize( filtersParam.getxSize() );
		filtersParamImpl.setySize( filtersParam.getySize() );
		filtersParamImpl.setzSize( filtersParam.getzSize() );
		filtersParamImpl.setSamplesPerPixel( filtersParam.getSamplesPerPixel() );
		filtersParamImpl.setVolumeId( filtersParam.getVolumeId() );

		if (filtersParam.getFusionParams() != null) {
			VoxelDataSourceFusionVtkFiltersRemoteInterfaceParam fusionParams = filtersParam.getFusionParams();
			VoxelDataSourceFusionVtkFiltersParam fusionParamsImpl = new VoxelDataSourceFusionVtkFiltersParam();
			filtersParamImpl.setFusionParams( fusionParamsImpl );
			fusionParamsImpl.setResliceInterpolationMode( fusionParams.getResliceInterpolationMode() );
			// The fusion target arrives as a handle, so it is resolved through vtkObjectsMap to
			// the live image that the resampling needs.
			fusionParamsImpl.setTargetInput( (vtkImageData) getObject( fusionParams.getTargetInput().getVtkId() ) );
			fusionParamsImpl.setResliceOutputExtent( fusionParams.getResliceOutputExtent() );
		}

		return filtersParamImpl;

	}

	/**
	 * Copies the geometry fields unchanged and registers the output image, so the client gets a
	 * handle that it can pass back in later calls.
	 */
	private ImageDataRemoteInterfaceAndInformation convertImageDataAndInformationResult(ImageDataAndInformation resultImpl) {

		ImageDataRemoteInterfaceAndInformation result = new ImageDataRemoteInterfaceAndInformation();
		result.setBounds( resultImpl.getBounds() );
		result.setDimensions( resultImpl.getDimensions() );
		result.setSpacing( resultImpl.getSpacing() );
		result.setWholeExtent( resultImpl.getWholeExtent() );
		// The cast expects the output to be a vtkObjectBase or VtkLorratecObjectBase, or null,
		// which convertResult returns unchanged.
		result.setOutput( (vtkObjectIdentification) convertResult( resultImpl.getOutput() ) );
		result.setOutputModificationTimeStamp( resultImpl.getOutputModificationTimeStamp() );

		return result;
	}

	private static Object getFieldValue(String className, String fieldName) {
		Object result = null;
		try {
			Class<?> clazz = Class.forName( className );
			Field field = clazz.getDeclaredField( fieldName );
			field.setAccessible( true );
			if (!field.isAccessible()) {
				return null;
			}
			result = field.get( null );
		} catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Gives callers a way to start the server without calling main directly. It takes the same
	 * system properties.
	 */
	public static void start(String[] args) {
		main( args );
	}

	/**
	 * Starts the server; the configuration is read from system properties.
	 * 
	 * @param args not used
	 */
	public static void main(String[] args) {

		LOGGER.info( "Starting VTK Server with session id {} {}", clientSessionId, debugMode ? "[DEBUG MODE]" : "" );

		String url = System.getProperty( ARG_TMRHE_URL );
		String portValue = System.getProperty( ARG_SERVER_PORT );
		String maxIdle = System.getProperty( ARG_MAX_IDLE_TIME );

		try {
			// When the property is missing, parseLong(null) throws NumberFormatException, so the
			// value becomes -1 and the constructor schedules no watchdog. It must be set here,
			// before any constructor call, because the constructor reads this static.
			maxIdleTime = Long.parseLong( maxIdle );
		} catch (NumberFormatException e) {
			LOGGER.warn( "Invalid value for {}: {}.  Auto-shutdown has been disabled.", ARG_MAX_IDLE_TIME, maxIdle );
			maxIdleTime = -1;
		}

		// At least one of the URL and the port is needed. If both are set, the URL branch is used
		// and the port is ignored.
		if (url == null && portValue == null) {
			LOGGER.error( "Cannot start VTK Server, missing parameter {} and/or {}", ARG_SERVER_PORT, ARG_TMRHE_URL );
			LOGGER.error( "Undefined property " + ARG_TMRHE_URL + " and/or " + ARG_SERVER_PORT );
			return;
		}

		if (url != null) {
			LOGGER.info( "Linking with TMRHE {}", url );
			try {
				VtkProcessingClientRemoteInterface remote = (VtkProcessingClientRemoteInterface) Naming.lookup( url );
				VtkRmiProcessingServer processingServer = new VtkRmiProcessingServer();
				// Exports on port 0, which lets RMI choose an anonymous port. The client-side
				// server reaches this object only through the stub passed to
				// registerVtkProcessingServer.
				VtkProcessingServerRemoteInterface stub = (VtkProcessingServerRemoteInterface) UnicastRemoteObject.exportObject( processingServer, 0 );
				remote.registerVtkProcessingServer( stub );
				// Polling starts only after registration has succeeded. A failed lookup or
				// registration is only logged, and no polling runs.
				processingServer.startPollingTimer(remote);
				LOGGER.info( "Connected to {}", url );
			} catch (MalformedURLException | NotBoundException | RemoteException e) {
				LOGGER.error( "Could not connect to {}", url, e );
			}
		}
		else if (portValue != null) {
			// Port mode: the server creates its own registry and binds the stub under the fixed
			// name "vtkProcessingServer" for clients to look up.
			try {
				VtkProcessingServerRemoteInterface processingServer = new VtkRmiProcessingServer();
				VtkProcessingServerRemoteInterface stub = (VtkProcessingServerRemoteInterface) UnicastRemoteObject.exportObject( processingServer, 0 );
				int port = Integer.parseInt( portValue );
				LOGGER.info( "Starting Processing server on port {}", portValue );
				Registry registry = LocateRegistry.createRegistry( port );
				registry.rebind( "vtkProcessingServer", stub );
				LOGGER.info( "Processing server registered with url {}", registry.toString() );

				// Keep the server running
				try {
					// Keeps the main thread blocked, so the server only ends through quit, the
					// watchdog or an exit elsewhere. An interrupt lets main return.
					Thread.sleep( Long.MAX_VALUE );
				} catch (InterruptedException e) {
					// Nothing to do
				}
			} catch (RemoteException e) {
				LOGGER.error( "Could not start Processing server : {}", e.getMessage(), e );
				// Covers failures to export, to create the registry (for example a port already in
				// use) and to bind. Each one ends the process with a start-failure code.
				ExitDoor.exit( ExitCode.VTK_REMOTE_SERVER_CANT_START.getExitCode(), VtkRmiProcessingServer.class.getName(), e,
						"Could not start Processing server" );
			}
		}
	}

	/**
	 * Runs on the non-daemon watchdog timer that the constructor schedules only when maxIdleTime
	 * is positive. It reads the lastResquestDatim of the enclosing server.
	 */
	private class WatchdogTask extends TimerTask {

		@Override
		public void run() {
			// Converts minutes to milliseconds. For example, with maxIdleTime = 5 and a last
			// request at T, the server quits at the first check after T + 300000.
			long timeoutTime = lastResquestDatim + ( maxIdleTime * 60000 );
			if (timeoutTime < System.currentTimeMillis()) {
				LOGGER.warn( "Client connection considered has timed out.  Last request: {}", new Date( lastResquestDatim ) );
				try {
					quit();
				} catch (RemoteException e) {
					LOGGER.error( "Cannot shutdown server", e );
				}
			}
		}
	}

}
