/*
 * Holds child nodes in a vector and hands them to callers as an enumeration.
 */
package lorratec.om.structuredReport.model;

import java.util.Enumeration;
import java.util.Vector;

public class DSRTree {
	protected Vector nodes = new Vector();

	public Enumeration getChildren() {
		return nodes.elements();
	}
}
