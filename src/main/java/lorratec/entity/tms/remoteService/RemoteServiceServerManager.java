/*
 * Runs the server side of the RMI remote service: it creates the registry, exports a
 * RemoteServiceServerImpl and keeps a map from message class to handler, which the implementation
 * reads on each incoming call. Handlers are registered directly or built by reflection from an
 * annotated service object. The getInstance singleton exports and binds the server at once, while
 * the public port constructor only installs socket factories and exports without binding. Registry
 * startup needs a port, taken from the remoteServicePort property or from the application profile,
 * and reports an existing registry with its own exception.
 */
package lorratec.entity.tms.remoteService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteServer;
import java.util.HashMap;
import java.util.Map;

import lorratec.generic.MessageClasses;
import lorratec.generic.RemoteService;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.NamedSocketFactory;
import lorratec.net.NamedSocketFactoryGuard;
import lorratec.profile.entityProfile;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

/**
 * RemoteServiceServerManager Object 
 *  - manage the RemoteService RMI for the specific  implantation in lorratec
 * 
 */

public class RemoteServiceServerManager  {
    public static class RemoteServiceConfigurationException extends Exception {
        public RemoteServiceConfigurationException(String msg) {
            super(msg);
        }
    }
    public static class RemoteServiceConfigurationAlreadyInUse extends Exception {
        public RemoteServiceConfigurationAlreadyInUse(String msg) {
            super(msg); 
        }
    }
    
    /**
     * Keyed by the exact runtime class of the message, so a subclass of a registered class finds
     * no handler. Package-private so the server implementation can read it.
     */
    Map<Class, RemoteServiceHandler> handlers = new HashMap<Class, RemoteServiceHandler>();
    

    private RemoteServiceServerImpl server = null;
    /**
     * Set only by the private constructor, after binding succeeds; it stays false for the port
     * constructor and when registration fails.
     */
    private boolean isRemoteServiceStarted = false;
    public boolean isRemoteServiceStarted(){
        return isRemoteServiceStarted;
    }

    private static Object installSocketFactoriesSynchronization = new Object();
    private static boolean areSocketFactoriesInstalled = false;
    private static RemoteServiceServerManager instance = null;
    private static Object lock = new Object();
    
    /**
     * Created lazily under the class monitor. If registration fails, the error is logged and the
     * instance is still kept, so later calls do not retry.
     */
    public static synchronized RemoteServiceServerManager getInstance(){
        if(instance==null){
            instance = new RemoteServiceServerManager();
        }
        return instance;
    }

    /**
     * A negative port lets RMI choose one when exporting; zero or a positive value is passed on as
     * given. This path creates no registry and binds no name.
     */
    public RemoteServiceServerManager(int port) throws RemoteException{
        installSocketFactories();
        if(port<0){
            this.server = new RemoteServiceServerImpl(this);
        }else{
            this.server = new RemoteServiceServerImpl(this, port);
        }
        isRemoteServiceStarted();
    }
    
    /**
     * Export and registration errors are logged instead of thrown; in that case server may stay
     * null and isRemoteServiceStarted stays false.
     */
    private RemoteServiceServerManager() {
        try {
            this.server = new RemoteServiceServerImpl(this);
            this.server.registerRmiServer();
            isRemoteServiceStarted = true;
        } catch (RemoteException | RemoteServiceConfigurationException | AlreadyBoundException e ) {
            System_Out_Display.addSaveError(e, "Failed to register remote service server:" + e + " " + e.getMessage());
            
        } catch (RemoteServiceConfigurationAlreadyInUse ex) {
        }
    }
    

    
    /**
     * A later registration for the same class replaces the earlier handler.
     */
    public void registerRemoteServiceHandler(Class messageClass, RemoteServiceHandler handler){
        handlers.put(messageClass, handler);
    }

    /**
     * The service class must carry a MessageClasses annotation. For each listed class it needs a
     * public method named prefix plus the simple name of that class, taking that class as its only
     * parameter. For example, prefix "on" and message class StopJob need onStopJob(StopJob).
     * Classes without such a method are logged and skipped.
     */
    public void registerRemoteService(final RemoteService remoteService) {
        MessageClasses annotation = remoteService.getClass().getAnnotation(MessageClasses.class);
        Class<? extends RemoteServiceMessage>[] messagesClasses = annotation.messageClasses();
        for (Class<? extends RemoteServiceMessage> messageClass : messagesClasses) {
            Method m;
            try {
                m = remoteService.getClass().getMethod(annotation.prefix() + messageClass.getSimpleName(), messageClass);
            } catch (NoSuchMethodException e) {
                System_Out_Display.addSaveError(e, "Missing method in remoteService : " + remoteService.getClass().getSimpleName() + " when registering in RemoteServiceServerManager for message : " + messageClass.getSimpleName());
                continue;
            }
            final Method m_ = m;
            registerRemoteServiceHandler(messageClass, new RemoteServiceHandler() {

                @Override
                public Object handleMessage(RemoteServiceMessage localMessage) throws Exception {
                    // Reflective invocation wraps an exception thrown by the target method in
                    // InvocationTargetException, and that exception reaches the remote caller.
                    return m_.invoke(remoteService, localMessage);
                }
            });
        }
    }
    

    /**
     * Socket factories are installed first, at most once per process, then the registry starts on
     * the port from getPort.
     */
    public static void startRMIService() throws RemoteServiceConfigurationException, RemoteServiceConfigurationAlreadyInUse{
        RemoteServiceServerManager.installSocketFactories();
        startRMIService(getPort());
    }

    /**
     * Serialized on lock so that two threads cannot create registries at the same time. The
     * hostname system property is set to the configured bind address, or to the local host
     * address, before the registry is created.
     */
    public static void startRMIService(int localPort) throws RemoteServiceConfigurationException, RemoteServiceConfigurationAlreadyInUse {
        synchronized (lock) {
            try {
                //instanciation du registry en local
                String bindAddress = thisLorratecApplication.getProperties("rmi.server.bind.address", null);
                bindAddress = bindAddress != null ? bindAddress : InetAddress.getLocalHost().getHostAddress();
                System.getProperties().put("java.rmi.server.hostname", bindAddress);
                System_Out_Display.addSaveMsg(RemoteServiceServerManager.class.getSimpleName() + ": Start RMI Registry on " + bindAddress + ":" + localPort);

                if (thisLorratecApplication.getRegistry() == null) {
                    // A registry already held by the application is reused, so a later call with a
                    // different port keeps the first registry.
                    thisLorratecApplication.setRegistry(LocateRegistry.createRegistry(localPort), "//:" + localPort + "/");
                }
            } catch (ExportException rE) {
                //Dans ce cas le Registry a deja ete cree et est donc actif
                //J'ignore l'erreur, mais je dois remonter l'info au reste du code
                //en leve une nouvelle exception
                System_Out_Display.addSaveMsg(rE, "Remote Exception in RMI Registry internal error: ObjID already in use");
                throw new RemoteServiceConfigurationAlreadyInUse("Remote Exception in RMI Registry internal error: ObjID already in use");
            } catch (RemoteException rE) {
                System_Out_Display.addSaveError(rE, "RemoteServiceServerManager : Remote Exception in RMI Registry " + rE.getMessage());
                throw new RemoteServiceConfigurationException(rE.getMessage());

            } catch (IOException iE) {
                System_Out_Display.addSaveError(iE, "RemoteServiceServerManager : IOException in RMI Registry " + iE.getMessage());
                throw new RemoteServiceConfigurationException(iE.getMessage());
            }

        }
    }
    /**
     * Its own monitor and flag make the body run once per process. A missing or non-numeric
     * RMIServer property leaves port 0 and is only logged.
     */
    public static void installSocketFactories(){
        synchronized(installSocketFactoriesSynchronization){
            if (areSocketFactoriesInstalled == false) { //Pour quon ne reinstalle pas la socketFactory
                int portForServices=0;
                try {
                    portForServices = Integer.parseInt(thisLorratecApplication.getProperties("RMIServer"));
                } catch (Throwable t) {
                    System_Out_Display.addSaveMsg(RemoteServiceServerManager.class.getSimpleName() + ": No port defined in RMIServer variable ==> the registry will choose a port");
                }
                NamedSocketFactory namedSocketFactory = new NamedSocketFactory(portForServices);
                NamedSocketFactoryGuard.setSocketFactory(namedSocketFactory);
                areSocketFactoriesInstalled = true;
                System_Out_Display.addSaveMsg(RemoteServiceServerManager.class.getSimpleName()+": Socket Factory set (port = " + portForServices + ")");
            }
        }
        
    }

    /**
     * A positive remoteServicePort wins. Zero, a negative value, an absent property (default -1)
     * or a malformed value falls back to the port of the profile named by lorratecName; for
     * example remoteServicePort=0 yields the profile port. If no profile is found, a configuration
     * exception is thrown.
     */
    public static int getPort() throws RemoteServiceConfigurationException{
        try{
        //On regarde si on a definit le port dans le fichier de properties
            int port = thisLorratecApplication.getIntProperty("remoteServicePort", -1);
            if(port>0){
                System_Out_Display.addSaveMsg("Remote service port defined in \"remoteServicePort\" property:"+port);
                return port;
            }
        }catch(LorratecProperties.PropertyNumberFormatException e){
            System_Out_Display.addSaveError(e);
        }
        
        // on ne trouve pas le parametre : on va utiliser le port par defaut du profile
        entityProfile ep = entityProfile.findProfile(thisLorratecApplication.getProperties("lorratecName"));   // lire profile dans fichier de properties

        if (ep != null) {
            return ep.getPort();
        } else {
            throw new RemoteServiceConfigurationException("SessionSarter:SessionStarter: impossible to load the application profile (" + thisLorratecApplication.getProperties("lorratecName") + ")");
        }
    }

    
    /**
     * Null when exporting failed in the singleton constructor.
     */
    public RemoteServer getRemoteServer(){
        return server;
    }

}
