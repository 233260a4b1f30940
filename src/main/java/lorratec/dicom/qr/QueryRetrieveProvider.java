package lorratec.dicom.qr;

import java.util.List;

import lorratec.util.ICancelMonitor;

/**
 *
 * 
 * QR provider. this class executes / abstract the QR command in way to support
 * different providers (with of without command line)
 * 
 *
 */
public interface QueryRetrieveProvider {

	/**
	 * Executes a query command
	 * 
	 * @param peerAeTitle
	 *            peer AE title (remote PACS AE title)
	 * @param peerHostname
	 *            peer hostnameI (remote PACS AE hostname)
	 * @param peerPort
	 *            peer port
	 * @param level
	 *            query root level
	 * @param keys
	 *            list of query keys and values
	 * @param cancelMonitor
	 *            cancel monitor that can be used to stop the query
	 * @return the QR result, holding the query responses
	 */
	QueryRetrieveResult executeQueryAndWaitCommand(String peerAeTitle, String peerHostname, String peerPort, QueryRetrieveLevel level, List<QueryRetrieveKey> keys, ICancelMonitor cancelMonitor) throws QueryRetrieveProviderException;

    /**
     * Executes a retrieve command
     *
     * @param peerAeTitle              peer AE title (remote PACS AE title)
     * @param destinationAeTitle       the AET of the destination
     * @param peerHostname             peer hostnameI (remote PACS AE hostname)
     * @param peerPort                 peer port
     * @param level                    retrieve root level
     * @param keys                     list of query keys and values
     * @param cancelMonitor            cancel monitor that can be used to stop the query
     * @param maxDurationOneRetrieve   max time to execute the retrieve before return time out
     * @return the QR result
     */
    QueryRetrieveResult executeRetrieveCommand(String peerAeTitle, String destinationAeTitle, String peerHostname, String peerPort, QueryRetrieveLevel level, List<QueryRetrieveKey> keys, ICancelMonitor cancelMonitor, int maxDurationOneRetrieve) throws QueryRetrieveProviderException;

}
