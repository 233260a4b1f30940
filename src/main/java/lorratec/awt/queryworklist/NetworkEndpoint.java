package lorratec.awt.queryworklist;

import lorratec.entity.tmaa.FilterInterface;
import lorratec.entity.tmrhe.QrInfo;

/**
 * This class represents an endpoint on network able to reply to a WkObject
 * search: either DICOM or TMAA
 *
 */
public class NetworkEndpoint {

	/**
	 * Exactly one of these two fields is set, depending on which constructor was used. The other
	 * is always null.
	 */
	FilterInterface filterInterface;
	QrInfo dicomWorklistServer;

	/**
	 * Entity server endpoint. Here getDicomWorklistServer returns null.
	 */
	public NetworkEndpoint(FilterInterface filterInterface) {
		this.filterInterface = filterInterface;
		this.dicomWorklistServer = null;
	}

	/**
	 * Here getFilterInterface returns null, so callers must check the kind before use.
	 */
	public NetworkEndpoint(QrInfo dicomWorklistServer) { // DICOM
		this.dicomWorklistServer = dicomWorklistServer;
		this.filterInterface = null;
	}

	/**
	 * @return the filterInterface
	 */
	public FilterInterface getFilterInterface() {
		return filterInterface;
	}

	/**
	 * @return the dicomWorklistServer
	 */
	public QrInfo getDicomWorklistServer() {
		return this.dicomWorklistServer;
	}

}
