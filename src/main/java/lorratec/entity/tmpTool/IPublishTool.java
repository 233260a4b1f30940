package lorratec.entity.tmpTool;

/**
 * A tool that can treat sessions.
 *
 */
public interface IPublishTool {
	/**
	 * Tool states reported by getStatus() and passed to listeners.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_BUSY = 1;
	public static final int STATUS_ERROR = 2;
	
	/**
	 * Causes this tool to treat aSession later on.
	 * 
	 * @param aSession
	 *            the session to be treated
	 */
	public void treatSession(Session aSession);
	
	/**
	 * Gives information about the status of the session specified in parameter.
	 * @param aSession
	 *            the session concerned by the method
	 * @return A String describing the status of the session.
	 *         Note that if this String is <code>null</code>, you should ignore
	 *         it.
	 */
	public String getSessionStatus(Session aSession);
	
	/**
	 * Gives the current state of this tool...
	 * 
	 * @return {@link #STATUS_BUSY} if this is currently working on a session,
	 *         {@link #STATUS_ERROR} if this has encountered a fatal error,
	 *         {@link #STATUS_IDLE} otherwise
	 */
	public int getStatus();
	
	/**
	 * Registers aListener...
	 * 
	 * @param aListener
	 *            a listener to notify when the state of this tool change
	 */
	public void registerListener(IPublishToolListener aListener);

	/**
	 * Unregisters aListener
	 * 
	 * @param aListener
	 *            the listener to be removed from this
	 */
	public void unregisterListener(IPublishToolListener aListener);
}
