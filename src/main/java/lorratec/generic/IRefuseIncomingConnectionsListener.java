/*
 * Two no-argument callbacks that set and clear a refuse-incoming-connections state.
 */
package lorratec.generic;

public interface IRefuseIncomingConnectionsListener {

	void setRefuseIncomingConnections();
	
	void unsetRefuseIncomingConnections();

}
