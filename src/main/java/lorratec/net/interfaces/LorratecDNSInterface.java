/*
 * Remote RMI service: execute takes a DnsMessage request and returns a DnsMessage reply.
 */
package lorratec.net.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

import lorratec.net.DnsMessage;

/**
 * Service DNS.
 */
public interface LorratecDNSInterface extends Remote {
	public DnsMessage execute(DnsMessage request) throws RemoteException;
}
