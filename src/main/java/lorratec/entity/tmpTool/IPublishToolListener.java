/*
 * Lets a listener of session events also hear when a publish tool's status changes, with a vector
 * of sessions.
 */
package lorratec.entity.tmpTool;

import java.util.Vector;

public interface IPublishToolListener extends ISessionStatusListener {
	/**
	 * Copies IPublishTool's codes, so idle 0, busy 1 and error 2 compare equal across both
	 * interfaces.
	 */
	public static final int STATUS_IDLE = IPublishTool.STATUS_IDLE;
	public static final int STATUS_BUSY = IPublishTool.STATUS_BUSY;
	public static final int STATUS_ERROR = IPublishTool.STATUS_ERROR;
	
	public void onToolStatusChanged(int status, Vector sessions);
}
