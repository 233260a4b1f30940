package telvetro.entity.tmpTool.cdtool;

/**
 * <p>Title: cdtool</p>
 * <p>Description: This interface is used by the object creator of a CdSession in order
 * to get informed of the progress of the session. It should be used only by the object
 * that creates a CdSession so that it can monitor the progression of the session to 
 * inform the user.</p>
 * 
 */
public interface ICdSessionStatusListener
{
	public void onSessionStarted(CdSession session);
	public void onSessionFailed(CdSession session, boolean transientError, String errorString);
	public void onSessionSucceeded(CdSession session);
	public void onSessionCanceled(CdSession session);
	public void onSessionWarning(CdSession session, String warningString);
	/**
	 * currentProgress and maxProgress are -1 when the change carries no progress numbers.
	 */
	public void onSessionStatusChanged(CdSession session, int newStatus, int currentProgress, int maxProgress);
}
