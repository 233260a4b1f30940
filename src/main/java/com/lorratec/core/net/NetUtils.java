package com.lorratec.core.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Network information of this computer.
 */
public final class NetUtils {

	private NetUtils() {
	}

	/**
	 * @return the IPv4 address of this computer: the one its host name resolves to, or else the
	 *         first address of an active, non-loopback interface, or else the loopback address.
	 */
	public static String getLocalIp() {
		try {
			final InetAddress local = InetAddress.getLocalHost();
			// The host name may resolve to a loopback or an IPv6 address. Both fall through to the
			// interface scan.
			if (local instanceof Inet4Address && !local.isLoopbackAddress()) {
				return local.getHostAddress();
			}
		} catch (final UnknownHostException e) {
			// look at the interfaces below
		}
		try {
			for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				// The first IPv4 address of the first matching interface wins, in the order the
				// system lists them. With several active adapters, any one of them may be
				// returned.
				for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (final SocketException e) {
			// fall back on the loopback address
		}
		// The method always returns an address text, never null.
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
}
