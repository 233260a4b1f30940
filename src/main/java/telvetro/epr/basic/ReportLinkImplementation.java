/*
 * Reports each report event by running the command in the thirdPartySoftware property with the
 * event name and the id as arguments. For example, thirdPartySoftware set to viewer and an opening
 * of A1 runs "viewer -NewDocument -A1".
 */
package telvetro.epr.basic;

import lorratec.db.ReportDoctor;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ExecuteCommand;
import lorratec.util.System_Out_Display;

public class ReportLinkImplementation extends AbstractReportLink
{
    public void notifyOpening(String tt, int newStatus, String comment, ReportDoctor doctor, basicElHeader elMM)
	{
		notify(tt,"NewDocument");
	}

	
    public void notifyCancelled(String tt, int newStatus, String comment, ReportDoctor doctor, basicElHeader elMM)
	{
		notify(tt,"CancelDocument");
	}

    public void notifyClosing(String tt, int newStatus, String comment, ReportDoctor doctor, basicElHeader elMM)
	{
		notify(tt,"CloseDocument");
	}

    public void notifyAssign(String tt, int newStatus, String comment, ReportDoctor doctor, basicElHeader elMM)
	{
		notify(tt,"AssignDocument");
	}
	
	private void notify(String tt,String comm)
	{
		System_Out_Display.addSaveMsg("ReportLinkImplementation.notifyOpening : start notification "+tt+" "+comm);
		String command = thisLorratecApplication.getProperties("thirdPartySoftware");
		// A blank property only logs an error and runs nothing; a failed run is logged as well.
		if (command.trim().compareTo("") == 0 )
			{
				System_Out_Display.addSaveError("ReportLinkImplementation.notifyOpening : thirdPartySoftware not defined ");
			}
		else
			{
				System_Out_Display.addSaveMsg("thirdparty : thirdParty is  "+ command+" "+comm+" " +tt ); 
				try{
					ExecuteCommand ec = new ExecuteCommand(command+" -"+comm+" -"+tt) ;
					ec.run();
					}
					catch(Exception e){System_Out_Display.addSaveError("ReportLinkImplementation.notifyOpening : error while opening third party software "+command+" "+e.toString());}
			}

	}


}
