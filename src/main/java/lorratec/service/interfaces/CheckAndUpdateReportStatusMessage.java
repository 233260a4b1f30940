package lorratec.service.interfaces;

import lorratec.om.routingDm.UpdateReportStatusInfo;

/**
 * The same as CreateCloseUpdateReportStatus message but used when there is already a lock on the server. 
 * This is sent from client to server so that the server can decide if the report status should be taken or not 
 * An example is : satus A to status B (master transition) B to status C (master client wants to force a master transition). 
 * This should happen if only the document on the server is in status B.   
 *
 */
public class CheckAndUpdateReportStatusMessage extends UpdateReportStatusMessage {
	/**
	 * The base message fills fields 0 and 1, so the force flag lands at index 2, which
	 * forceStatusChange reads.
	 */
	public CheckAndUpdateReportStatusMessage(String ident, UpdateReportStatusInfo info, boolean fromTmr, boolean forceChangeStatus) {
		super(ident, info, fromTmr);
		put(forceChangeStatus);
	}
	
	/**
	 * 
	 * If we want to upload from diff. data TM, we want to allow the status change
	 */
	public boolean forceStatusChange() {
	  // Throws NullPointerException or ClassCastException if field 2 is absent or not a Boolean.
	  return ((Boolean)get(2)).booleanValue();
	}

}
