package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.om.routingDm.UpdateReportStatusInfo;

/**
 * 
 * The CreateCloseUpdateReportStatusMessage that contains the UpdateReportStatusInfo at creation 
 * an also the updated one (that can be null that means that the document is now on the server 
 * with a FINAL status and cannot be updated anymore.
 * 
 */
public class CheckUpdateReportResultMessage extends Message {
	private static final long serialVersionUID = -987921622708048408L;

	/**
	 * Field 0 holds the UpdateReportStatusInfo, which the getter returns.
	 */
	public CheckUpdateReportResultMessage(String sessionId,
			UpdateReportStatusInfo ursi) {
		super(sessionId);
		put(ursi);
		setSecurityLevel(4);

	}

	public UpdateReportStatusInfo getCurrentUpdateReportStatusInfo() {

		return (UpdateReportStatusInfo) get(0);
	}

	/**
	 * Clears every field first so the new info ends up at index 0, where the getter reads it.
	 */
	public void setCurrentUpdateReportStatusInfo(UpdateReportStatusInfo current) {
		clear();
		put(current);
		return;
	}
}
