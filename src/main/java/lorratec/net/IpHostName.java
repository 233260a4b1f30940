package lorratec.net;

import java.net.InetAddress;

/** 
 * Meant to store an ip and hostname pairs of a unique host.
 * */
public class IpHostName
{
	private String ip = null;
	
	private String hostName = null;
	
	public IpHostName(String ip,String hostName)
	{
		this.ip = ip;
		this.hostName = hostName;
	}
	
	/**
	 * getHostName may do a reverse lookup, so building from an InetAddress can block on the name
	 * service.
	 */
	public IpHostName(InetAddress inetAddr)
	{
		this.ip = inetAddr.getHostAddress();
		this.hostName = inetAddr.getHostName();
	}
	
	public String getHostAddress(){
		return ip;
	}
	
	public String getHostName(){
		return hostName;
	}
	
	public String toString(){
		return "["+ip+" - "+hostName+"]";
	}
}
