/*
 * Application entity that opens the remote service, turns each CommandListAction of its daily
 * action manager into a Job, builds the window over the resulting JobList, starts every job thread
 * and shows the window. Other daily action kinds are reported as errors and never run. cleanup
 * deactivates the minimized view and stops the daily action manager.
 */
package lorratec.entity.backuper;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.MinimizedEntity;
import lorratec.entity.BasicEntity;
import lorratec.entity.tms.dailyactions.CommandListAction;
import lorratec.entity.tms.dailyactions.DailyAction;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.entity.tms.dailyactions.DailyActionsList;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.util.System_Out_Display;

public class backuper extends BasicEntity implements DailyActionContainer {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private backuperGUI bg=null;
	private JobList list = new JobList();

	private DailyActionManager dailyActionsManager = new DailyActionManager(false);

	public backuper() {
		super("TM-Backuper");
		enableSplash("TM-Backuper");
	}
	
	@Override
	protected boolean initialize(String args[]) {


		// Initialize Remote Service
		try {
			RemoteServiceServerManager.startRMIService();
			RemoteServiceServerManager.getInstance();
		} catch (RemoteServiceServerManager.RemoteServiceConfigurationException | RemoteServiceServerManager.RemoteServiceConfigurationAlreadyInUse e1) {
			// A failure here is only recorded; startup goes on without the remote service.
			System_Out_Display.addSaveError(e1, "Impossible to start RMI service ==> This Backuper will never be pingable by an activeSupport configuration.");
		}
		

		// Jobs must be in the list before list.start, which only starts the jobs present at that
		// moment.
		initializeJobList();
		bg = new backuperGUI(this.list);
		list.start();
		bg.displayGUI();
		

		
		return true;
	}
	
	/**
	 * Builds the job list from the command list daily actions
	 */
    protected void initializeJobList() {
    	this.dailyActionsManager.start();
    	DailyActionsList actionsList = this.dailyActionsManager.getActionsList();
    	actionsList.setDailyActionsInOnlineInfo(false);
        int interval;
        Vector<String> vCommand;
        Vector<String> vErrorCode;
        Vector<String> vErrorMessage;
        String description;
        String name;
        
        for (int i = 0; i < actionsList.size(); i++) {
        	DailyAction action = actionsList.elementAt(i);
            if (action instanceof CommandListAction) {
            	
        		CommandListAction commandListAction = ((CommandListAction) actionsList.elementAt(i));
                // Seconds between rounds, e.g. 1 h 30 min 15 s gives 15 + 1800 + 3600 = 5415.
                interval = commandListAction.getSeconds() + commandListAction.getMinutes() * 60 + commandListAction.getHour() * 3600;
                vCommand = commandListAction.getCommandList();
                vErrorCode = commandListAction.getErrorCodeList();
                vErrorMessage = commandListAction.getErrorMessageList();
                description = commandListAction.getDescription();
                name = commandListAction.getName();
                // Adding subscribes the list to the job's events before any job thread runs.
                list.add(new Job(interval, vCommand, vErrorCode, vErrorMessage, name, description));
                System_Out_Display.addSaveMsg("Action initialized : " + commandListAction.getDescription() + " / Every " + interval + " seconds");
                
        	} else {
        		
	        	String error = "Backuper does not support plain daily actions (only \"CommandListActions\" - please remove: \"" + action.getName() + "\". This action will never get executed.";
	        	// Non-command actions are reported through the watchdog when enabled, otherwise as
	        	// a local emergency, and no job is made for them.
	        	if (WatchdogManager.getInstance().isEnabled()) {
	            	LOGGER.error(error);
	        		WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "backuper", "backuper-initilize-job-list", error);
	        	} else {
	        		System_Out_Display.addEmergency(error);
	        	}
                
        	}
        }
    }

	@Override
	protected void cleanup() {
		MinimizedEntity minimizedEntity = MinimizedEntity.getInstance();
		// getInstance can return null here, in which case there is nothing to deactivate.
		if (minimizedEntity != null)
			minimizedEntity.deactivate();
		if (this.dailyActionsManager != null)
			this.dailyActionsManager.exit();
	}

	/**
	 * returns the {@link DailyActionManager} of this <tt>DailyActionContainer</tt>
	 *
	 * @return the {@link DailyActionManager} of this DailyActionContainer
	 */
	@Override
	public DailyActionManager getDailyActionsManager() {
		return this.dailyActionsManager;
	}
}
