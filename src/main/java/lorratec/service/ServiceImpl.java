package lorratec.service;

import java.rmi.server.UnicastRemoteObject;

import lorratec.profile.profile;
import lorratec.service.interfaces.Service;
import lorratec.util.System_Out_Display;

/**
* This class defines the Service Class implemented in the Lorratec Server.
*
* ServiceImpl class, standard implementation
* A service instanciates the remote interface, and defines state, plus functions
* that must be accessible from two sides and also have the necessary wRappers on
* the client side and inside services !!
*
* NB!!! do not define functions in the interfaces and not in the Impl
* because it involves too heavy work on stubs and skeletons. Just use Message !!!!
* and Message when states are modified, in order to save recompiles.
*
*/


public abstract class ServiceImpl extends UnicastRemoteObject implements Service
{
	String sessionIdentifier="DefaultSession";
	protected int servState;
	protected profile remProf=null; 
        
    protected String bindingName=null;
        
    /**
     * Set at construction by touch(); the constructor taking a profile never sets it, so it stays
     * 0 there.
     */
    public long lastTouch=0;
        
    public static final int IDLE=0;
    public static final int OPENED=1;
    public static final int CLOSED=2;

    /**
     * Services start IDLE; subclasses move them to OPENED or CLOSED in open() and close().
     */
    public ServiceImpl() throws java.rmi.RemoteException
    {
        super();
	    servState=IDLE;
        touch();
    }

    public void touch()
    {
        lastTouch=System.currentTimeMillis();
    }

    public ServiceImpl(profile prof ) throws java.rmi.RemoteException
    {
	    super();
	    remProf=prof;
	    servState=IDLE;
    }

    public abstract void open() throws java.rmi.RemoteException;
    public abstract void close() throws java.rmi.RemoteException;

    public void setSessionIdentifier(String ref)
    {
		sessionIdentifier=ref;
    }


    public void setBindingName(String ref)
    {
		bindingName=ref;
    }


    /**
     * Runs this object's finalize() directly so a subclass can release its resources when the
     * server ends the session; a failure is only logged, never thrown on.
     */
    public void closeFromServer()
    {
        try
        {
    		finalize();
		}
		catch(Throwable t)
		{
			/* Catching generic Throwable is broad, but finalize() is declared
			   to throw Throwable, so it has to be caught here. */
			System_Out_Display.addSaveError("ServiceImpl.closeFromServer: error in finalization "+t.toString());
		}
    }

    public String getSessionIdentifier() {
    	return sessionIdentifier;
    }

    public int getServState() {
    	return servState;
    }

}
