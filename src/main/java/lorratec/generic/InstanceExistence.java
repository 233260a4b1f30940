package lorratec.generic;

import java.net.ServerSocket;
import java.net.Socket;

import lorratec.util.System_Out_Display;

/** Service class that try to connect to the IP address and port optionally specified
 * by the instanceIP and instancePort properties.<br>If the connections is refused, then
 * this is the first instance of thisLorratecApplication and it starts listening on the port,
 * otherwise thisLorratecApplication is already running*/
public class InstanceExistence extends Thread {
	
	private boolean	exitOrder = false;
	private ServerSocket myServerSocket = null;
	
	private String ip = null;
	private int port = 0;
	
	/** Build an instance of InstanceExistence with the default port 4019 */
	public InstanceExistence() {
		// Used when no instancePort property is given.
		this(4019);
	}
	
	public InstanceExistence(int portNumber) {
		super("InstanceExistence");
		ip = "127.0.0.1";
		this.port = portNumber;
	}
	
	/** Try to connect to the port specified in the port parameter ono the ip.
	 * @return false means thisLorratecApplication already running */
	public boolean checkForAnotherInstance() {
		findIPAndPort();
		if (!(testExistenceOrStart())) {return false;}
		this.start();
		return true;
	}
	
	public void findIPAndPort() {
		// An empty instanceIP keeps the loopback address; instancePort must then parse as an
		// integer or findIPAndPort throws.
		if (thisLorratecApplication.getProperties("instanceIP").compareTo("") != 0) {ip = thisLorratecApplication.getProperties("instanceIP");}
		if (thisLorratecApplication.getProperties("instancePort").compareTo("") != 0) {port = Integer.parseInt(thisLorratecApplication.getProperties("instancePort"));}
	}
	
	/**@return true server does not exist, false otherwise
	 * */
	protected boolean testExistenceOrStart() {
		boolean serverOk = false;
		int connectionTry = 0;
		// Up to six attempts to open the listening socket, with a one-second pause after each
		// failure.
		while (!serverOk) {
			// A successful connection means another instance is already listening, so this one
			// must not start.
			if (testServerExistence()) {return false;}
			try {
				myServerSocket = new ServerSocket(port);
				serverOk = true;
			} catch (Exception e) {
				System_Out_Display.addSaveError("InstanceExistence.testExisenceOrStart: an exception occured when starting the server socket " + e.toString());
				try {sleep(1000);} catch (Exception ef) {System_Out_Display.addSaveError("InstanceExistance.testExistenceOrStart: exception in sleep: " + ef.toString());}
				// After six failures the loop stops, myServerSocket stays null and true is still
				// returned, so run then fails on accept.
				if (connectionTry++ > 4) {serverOk = true;}
			}
		}
		return true;
	}
	
	/**@return true server exists, false otherwise
	 * */
	public boolean testServerExistence() {
		Socket client = null;
		try {
			// A refused or failed connection is read as no other instance running.
			client = new Socket(ip, port);
		} catch (Exception e) {
			return false;
		}
		try {client.close();} catch (Exception e) {}
		
		return true;
	}
	
	public void run() {
		try {
			while (!exitOrder) {
				// Connections are accepted only to keep the port answering; the sockets are never
				// read or closed.
				myServerSocket.accept();
			}
		} catch (Exception e) {
			System_Out_Display.addSaveError("InstanceExistence.run: an exception occured in handling new connection: " + e.toString());
		}
	}
	
	public void close() {
		// Only sets a flag; a thread blocked in accept keeps waiting until another connection
		// arrives.
		exitOrder = true;
	}
	
}
