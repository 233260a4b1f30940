package lorratec.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import lorratec.util.System_Out_Display;

/**
 * 
 * Use to guarantee that NAT host name change is installed
 * 
 */
public class NamedSocketFactoryGuard extends RMISocketFactory
{
	private static NamedSocketFactoryGuard instance=null;
	private RMISocketFactory delegateFactory;
	private static boolean errorLogged=false;
	
	private NamedSocketFactoryGuard()
	{
		this.delegateFactory = RMISocketFactory.getSocketFactory();
		if( delegateFactory == null )
		{
			delegateFactory = new VanillaSocketFactory();
		}
	}
	
	/**
	 * install this factory as {@link RMISocketFactory#setSocketFactory}. 
	 * But do not bind the {@link NamedSocketFactory} to delegate it. 
	 * It is now {@link #setSocketFactory(NamedSocketFactory)} who will delegate the actual 
	 * factory to the {@link NamedSocketFactory}.
	 * This allows the factory to receive service call, that use {@link #createSocket(String, int)} 
	 * even before any actual {@link NamedSocketFactory} is created/bound to the factory.  
	 * @throws IOException
	 */
	public static void install() throws IOException
	{
		NamedSocketFactoryGuard nsfg = getInstance();
		// Makes the guard the global RMI factory at once; until setSocketFactory is called,
		// sockets go to the earlier factory without host conversion.
		RMISocketFactory.setSocketFactory(nsfg);
		
	}
	
	/**
	 * Called to install the socket factory on RMI operations
	 * @param namedSocketFactory 
	 */
	public static void setSocketFactory(NamedSocketFactory namedSocketFactory)
	{
		NamedSocketFactoryGuard nsfg = getInstance();
		synchronized (nsfg)
		{
			// Chains the earlier delegate behind the named factory, so later calls go guard, then
			// named factory, then the earlier factory.
			namedSocketFactory.setDelegateSocketFactory(nsfg.delegateFactory);
			nsfg.delegateFactory=namedSocketFactory;
		}
	}
	
	/**
	 * Unsynchronized lazy creation; install and setSocketFactory are expected to share this single
	 * instance.
	 */
	private static NamedSocketFactoryGuard getInstance()
	{
		if( instance==null)
		{
			instance = new NamedSocketFactoryGuard();
		}
		return instance;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException 
	{
		checkNamedSocketFactoryInstallation();
		return delegateFactory.createServerSocket(port);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException 
	{
		checkNamedSocketFactoryInstallation();
		return delegateFactory.createSocket(host, port);
	}
	
	/**
	 * This only logs. The socket is still created through the unconverted delegate, and only the
	 * first occurrence is reported.
	 */
	private synchronized void checkNamedSocketFactoryInstallation() 
	{
		if( !( delegateFactory instanceof NamedSocketFactory ) )
		{
			if( !errorLogged )
			{
				errorLogged=true;
				System_Out_Display.addSaveError("*******************************************************************");
				System_Out_Display.addSaveError("* NameSocketFactory not installed at this stage (see stack trace) *");
				// Built only so the log carries the current stack trace showing who asked for a
				// socket too early.
				System_Out_Display.addSaveError(new RuntimeException(""));
				System_Out_Display.addSaveError("*******************************************************************");
			}
		}
		
	}
	

}
