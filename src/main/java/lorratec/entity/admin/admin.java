package lorratec.entity.admin;

import lorratec.entity.BasicEntity;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;

public class admin extends BasicEntity{
	
	public admin(){
		super("TM-Admin");
	}
	
	protected boolean initialize(String args[]){
		//Install our own Socket Factories
		RemoteServiceServerManager.installSocketFactories();
		
		DBadmin gui = new DBadmin(getName());
		// A rights value of 1000 ends start-up without showing the window, yet still reports
		// success.
		if(gui.getRights() == 1000){
			return true;
		}
		
//		Place the application on the reference screen
		thisLorratecApplication.setReferenceFrame(gui);
		
		
		gui.setVisible(true);
		return true;
		
	}//end of initialize(String[]) method
	
	protected void cleanup(){
		
	}
}
