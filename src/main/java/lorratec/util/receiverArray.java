package lorratec.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represent a user defined destination
 * according to an input source
 * 
 */
public class receiverArray {

	// Variables
	public String ip = null;
	private Vector<String> to = new Vector<String>();

	/*
	 * Buid a new dest list according to rcvArray.
	 * 
	 * RcvArray must be formatted as : ip'|'complete email address'|'complete
	 * email address The list of email addresses may be null
	 */
	public static receiverArray createFromString(String rcvArray) {
		// No null check: the first token is the ip and a string with no token throws; empty fields
		// between '|' are skipped by the tokenizer.
		StringTokenizer component = new StringTokenizer(rcvArray, "|");
		String ip = component.nextToken();
		receiverArray array = new receiverArray(ip);

		while (component.hasMoreTokens()) {
			array.to.addElement(component.nextToken());
		}
		return array;
	}

	/**
	 * Create a new IR Array with just the ip part
	 * 
	 * @param IPAddress
	 *        to associate
	 */
	public receiverArray(String IPAddress) {
		super();
		ip = IPAddress;
		// Replaces the field initializer's vector with a fresh empty one.
		to = new Vector<String>();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof receiverArray)) return false;

		receiverArray that = (receiverArray) o;

		// Address lists compare with CollectionUtils.equalListsSortInsensitive, while hashCode
		// uses the vector's own order-sensitive hash.
		return !(ip != null ? !ip.equals(that.ip) : that.ip != null) && !(to != null ? !CollectionUtils.equalListsSortInsensitive(to, that.to) : that.to != null);

	}

	@Override
	public int hashCode() {
		int result = (ip != null ? ip.hashCode() : 0);
		result = 31 * result + (to != null ? to.hashCode() : 0);
		return result;
	}

	/*
	 * Rember at initialization, a IP_EmailsArray was in the following format: ip'|'complete email address'|'complete
	 * email address
	 */
	@Override
	public String toString() {
		String temp = null;
		temp = ip;
		for (int i = 0; i < to.size(); i++) {
			// Reproduces the ip|address|address form that createFromString reads back.
			temp = temp + "|" + to.elementAt(i);
		}
		return temp;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Returns the live vector, so caller changes affect this object.
	 */
	public Vector<String> getDestination() {
		return to;
	}

	/**
	 * Adds the address if it is not already present (case insensitive).
	 * 
	 * @param address
	 *        The address to add
	 * 
	 * @return true if the address is added
	 */

	public boolean addAddress(String address) {
		if (address == null || address.isEmpty()) return false;
		for (int i = 0; i < to.size(); i++) {
			if (to.elementAt(i).equalsIgnoreCase(address)) return false;
		}
		to.addElement(address);
		return true;
	}

	/**
	 * Add adresses to dest array
	 * 
	 * @param addresses
	 *        vector of adresses
	 * 
	 * @return true if at least one adress is added
	 */

	public boolean addAddresses(Vector<String> addresses) {
		if (addresses == null) return false;
		boolean result = false;
		for (String address : addresses) {
			// Every address is tried; the result is true if any one was new.
			result |= addAddress(address);
		}
		return result;
	}

}
