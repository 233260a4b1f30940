package lorratec.entity.tms.remoteService;

import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;
import java.rmi.server.UnicastRemoteObject;

import lorratec.generic.IRefuseIncomingConnectionsListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.System_Out_Display;

/**
 * Network side of the RemoteObject implantation in lorratec
 *
 */
class RemoteServiceServerImpl extends UnicastRemoteObject implements RemoteServiceServer, IRefuseIncomingConnectionsListener {

    private final RemoteServiceServerManager remoteServiceServerManager;
    
    /**
     * Exporting happens in the superclass constructor, on an anonymous port here and on the given
     * port in the other constructor. Both constructors register for refuse and accept
     * notifications.
     */
    RemoteServiceServerImpl(RemoteServiceServerManager remoteServiceServer) throws RemoteException {
        super();
        this.remoteServiceServerManager = remoteServiceServer;
        
        //Register to be notified when incoming connections are refused
        thisLorratecApplication.addRefuseIncomingConnectionsListener(this);

    }
    
    RemoteServiceServerImpl(RemoteServiceServerManager remoteServiceServer, int port) throws RemoteException {
        super(port);
        this.remoteServiceServerManager = remoteServiceServer;
        
        //Register to be notified when incoming connections are refused
        thisLorratecApplication.addRefuseIncomingConnectionsListener(this);
    }
    
    public void registerRmiServer() throws AccessException, RemoteException, AlreadyBoundException,
            RemoteServiceServerManager.RemoteServiceConfigurationException,
            RemoteServiceServerManager.RemoteServiceConfigurationAlreadyInUse {
        // An existing registry is reused because the already-in-use signal is ignored. Binding
        // still fails with AlreadyBoundException if the name is taken.
        try {
            //instanciation du registry en local
            RemoteServiceServerManager.startRMIService();
        } catch (RemoteServiceServerManager.RemoteServiceConfigurationAlreadyInUse e){
            //Cela veut dire que le registry a deja ete cree,swallow the exception
        }

        //Binding  (j'enregistre le service)
        //warning it doesnt work unless you compile the class "RemoteServiceServerImpl" 
        //using rmic ==> create xxx_stub class (instanciate)
        thisLorratecApplication.getRegistry().bind("RemoteService", this); //Enregistrer le service au nom "RemoteService"
        
        System_Out_Display.addSaveMsg("RemoteServiceServerImpl.registerRmiServer: list of services = " + ArrayUtilities.toString(thisLorratecApplication.getRegistry().list(), ";"));
    }
    
    @Override
    public Object execute(RemoteServiceMessage msg) throws Exception {
        // Lookup is by the exact message class, so a subclass of a registered class is not matched
        // and raises UnknownRemoteServiceMessage.
        RemoteServiceHandler handler =  remoteServiceServerManager.handlers.get(msg.getClass());
        if(handler != null){
            return handler.handleMessage(msg);
        } else{
            throw new UnknownRemoteServiceMessage(msg.getClass().getName());
        }
        
    }
    
    @Override
    public void setRefuseIncomingConnections(){
        try{
            // This only removes the name from the registry; the object stays exported. Errors are
            // logged, not thrown.
            thisLorratecApplication.getRegistry().unbind("RemoteService");
        } catch( Throwable e ){
            System_Out_Display.addSaveError(e, "Error in unbinding 'RemoteService'");
        }
    }
    
    @Override
    public void unsetRefuseIncomingConnections(){
        try{
            // Rebinding fails if the name is still bound. All failures are logged, not thrown.
            thisLorratecApplication.getRegistry().bind("RemoteService", this);
        }
        catch (StubNotFoundException e){
            System_Out_Display.addSaveError("You forgot to compile the stubs!");
        }
        catch( Throwable e ){
            System_Out_Display.addSaveError(e, "Error in re-binding 'RemoteService'");
        }
    }
}
