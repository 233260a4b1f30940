package lorratec.entity.tmpTool;

/**
 * Objects that implement this interface can be informed about the status of a session.
 * 
 *
 */
public interface ISessionStatusListener {
	
	/**
	 * Called when the creation of a new session has started.
	 * 
	 * @param aSource
	 *            the session whose creation has just started
	 */
	public void onSessionCreated(Session aSource);
	/**
	 * Notifies this listener that its source has just started being treated.
	 * 
	 * @param aSource
	 *            the session that has started being treated
	 */
	public void onSessionStarted(Session aSource);
	/**
	 * Notifies this listener that for some reason, aSource could not be treated
	 * correctly.
	 * 
	 * @param aSource
	 *            the session that could not be treated
	 * @param error
	 *            whether that error is fatal or not
	 * @param errorMsg
	 *            a message describing the error
	 */
	public void onSessionFailed(Session aSource, boolean error, String errorMsg);
	/**
	 * Notifies this listener that its source has been successfully treated.
	 * 
	 * @param aSource
	 *            the session that has been successfully treated
	 */
	public void onSessionSucceeded(Session aSource);
	/**
	 * Notifies this listener that its source has been canceled.
	 * 
	 * @param aSource
	 *            the session that has been canceled
	 */
	public void onSessionCanceled(Session aSource);
	/**
	 * Notifies this listener that its source has generated a warning message.
	 * 
	 * @param aSource
	 *            the session whose treatment has generated the warning
	 * @param warningMessage
	 *            the warning message
	 */
	public void onSessionWarning(Session aSource, String warningMessage);
	/**
	 * Notifies this listener that its source's status has changed.
	 * 
	 * @param aSource
	 *            the source that is having a status change
	 * @param newStatus
	 *            a String describing the new status of the source
	 */
	public void onSessionStatusChanged(Session aSource, String newStatus);
}
