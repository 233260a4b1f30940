package lorratec.entity.tms.dailyactions;

/**
 * DailyActionContainer is for entities which carry a DailyActionManager.
 * It is used by some actions needing this
 *
 */
public interface DailyActionContainer 
{
	/**
	 * Used by CleanPathDailyAction.createCleanupAction to register actions at runtime.
	 */
	DailyActionManager getDailyActionsManager();
}
