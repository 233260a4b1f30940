package telvetro.epr.basic;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.entity.IEntityCommander;
import lorratec.entity.tmr.LaunchArgumentsParsingTool;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.userProfile;
import lorratec.util.StringUtilities;

/**
 * Base thread for client extensions that receive commands from a third party application
 * and forward them to the entity commander.
 */
public abstract class EPRClientExtension extends Thread {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Set to request the end of the thread.
	 */
	protected boolean exitOrder = false;
	
	
	/** Default port used by the Lorratec Entities */
	public static int DEFAULT_PORT =   4009;

	
	protected IEntityCommander myTMRCommander=null;
	
	
	

	// Instance management
	/** The default constructor */
	public EPRClientExtension() 
	{}
	
	
	/** Starts the thread.
	 * @param arg
	 * @return true
	 */
	public boolean    handleStartUpParameters(String[] arg) 
	{
      this.start();
	  return true;
	}
	
    public void setEntityCommander(IEntityCommander b){
    	if (b==null) LOGGER.warn("TMRCommander is null");
    	myTMRCommander=b;}
    
    
    /** Execute the command: the elements of the argument.
	***/
	protected boolean     executeCommands(String[] args) 
	{		
		if (myTMRCommander!=null)
		{
			// minimize browser
			if(!thisLorratecApplication.getBooleanProperty("EPRLinkRadioOptimized", true) && 
					(thisLorratecApplication.getProfile() == null ||
							!(thisLorratecApplication.getProfile() instanceof userProfile) || 
									((userProfile)thisLorratecApplication.getProfile()).getLogin().equalsIgnoreCase
									(thisLorratecApplication.getProperties("EPRLogin")))) {
				myTMRCommander.minimizeBrowser();
			 
			}
			myTMRCommander.setCommandReceivedViaSocket(true);
			List<String[]> commands = LaunchArgumentsParsingTool.prepareArgsWithCommandSeparator(args);
			boolean result = true;
			// Every command is run even after one fails; the result is true only if all non-empty
			// commands succeed.
			for (String[] command : commands) {
				LOGGER.info("Process Command : "+StringUtilities.maskPasswordForLogging(LaunchArgumentsParsingTool.argsCommandToString(command)));
				// Skip empty commands
				if (command != null && command.length > 0 ) {
					if (!myTMRCommander.executeCommand(command)) {
						result = false;
					}    
				}
			}
			return result;
		}
		else
			LOGGER.info("SocketEPRClientExtension.executeCommands: TMRmanager is null");
		return false;
	}



	public boolean close() 
	{
		// This only sets the flag; the run loop of the subclass must check exitOrder for the
		// thread to stop.
		exitOrder = true;
		return true;
	}
	
		    
	    
	  
	

} // End of class.
