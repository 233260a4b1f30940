package lorratec.net;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;

public class NamedSocketFactory extends RMISocketFactory
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private int defaultPort;
	private boolean firstTime = true;
	private String fixedRmiHost = null;
	/**{@link RMISocketFactory} wrapped by this factory*/
	private RMISocketFactory nextFactory;

	public NamedSocketFactory(int defaultPort)
	{
		super();
		this.defaultPort = defaultPort;

		// Wraps whatever factory was installed before, so conversion is layered on top of it.
		setDelegateSocketFactory(RMISocketFactory.getSocketFactory()); /* may be null, a default factory is then used */
		initConvertTable(false);
	}

	public void setDelegateSocketFactory(RMISocketFactory socketFactory)
	{
		nextFactory = socketFactory;
		if( nextFactory == null )
			nextFactory = new VanillaSocketFactory();
	}

	/**
	 * Creates a server socket on the specified port (port 0 uses the default port).
	 * @param port the port number
	 * @return the server socket on the specified port
	 * @exception IOException if an I/O error occurs during server socket creation
	 */
	public ServerSocket createServerSocket(int port) throws IOException
	{
		// A port of 0 is replaced by defaultPort instead of asking for an ephemeral port.
		return nextFactory.createServerSocket(port == 0 ? defaultPort : port);
	}

	/**
	 * Creates a client socket connected to the specified host and port.
	 * @param host the host name
	 * @param port the port number
	 * @return a socket connected to the specified host and port.
	 * @exception IOException if an I/O error occurs during socket creation
	 */
	public Socket createSocket(String host, int port) throws IOException
	{
		initConvertTable(false);

		// S'il est configuré, on cherche dans la table de conversion le host correspondant
		// Sinon, on prend le fixedRMIHost s'il est défini

		String convertedHost = null;

		// Order of precedence: a non-blank table entry, then fixedRMIHost, then the host as given.
		if(HostnameConvertTable.getInstance().isConfigured())
		{
			String temp = HostnameConvertTable.getInstance().get(host);
			if( temp != null && temp.trim().compareTo("") != 0 ){
				convertedHost = temp;
				System_Out_Display.addMsg("hostConverter.lorratec.cfg: convert "+host+" -> "+convertedHost);
			}		
		}
		
		if(convertedHost == null && fixedRmiHost != null){
			convertedHost = fixedRmiHost;
			if(NamedSocketFactory.LOGGER.isDebugEnabled()) System_Out_Display.addMsg("fixedRMIHost: convert "+host+" -> "+convertedHost);
		}

		if(convertedHost == null){
			convertedHost = host;
		}

		return nextFactory.createSocket(convertedHost, port);
	}

	/** Read the fixed RMI host from the properties and, on reload,
	 * the table of converters from the configuration file.
	 */
	public synchronized void initConvertTable(boolean reload)
	{
		// Without reload, only the first call does any work.
		if(!firstTime && !reload)
			return;
		firstTime = false;

		// Nom d'hôte fixe à utiliser pour les connexions RMI
		String temp = thisLorratecApplication.getProperties("fixedRMIHost");
		// Throws NullPointerException if the property is missing; a blank value keeps any earlier
		// fixedRmiHost.
		if( temp.trim().compareTo("") != 0 ){
			System_Out_Display.addSaveMsg("fixedRMIHost: " + temp);
			fixedRmiHost = temp;
		}

		if(reload)
			HostnameConvertTable.getInstance().initConvertTable(reload);
	}

}
