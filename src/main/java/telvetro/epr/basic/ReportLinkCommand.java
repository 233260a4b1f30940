/*
 * Reports report-status events by launching an external application configured in the application
 * properties. Each notify method picks the four property keys for its event by prefix (open,
 * cancel, close or assign). The shared notify fills a PropertiesObjects with the exam id, status,
 * comment, doctor name and the document, then passes it to CommandUtilities.launchApplication. A
 * failed launch is only logged.
 */
package telvetro.epr.basic;

import java.io.IOException;

import lorratec.db.ReportDoctor;
import lorratec.db.basicElHeader;
import lorratec.extention.CommandUtilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesObjects;

public class ReportLinkCommand extends AbstractReportLink
{
    /**
     * The four Prop arguments are property key names, not values; launchApplication receives them
     * together with the application properties and the values in objs.
     */
    public void notify(basicElHeader elMM, String examId, int newStatus, String comment, ReportDoctor doctor, String softwareProp, String urlProp, String saveToProp, String exitCodeProp)
    {
        PropertiesObjects objs = new PropertiesObjects();
        objs.put("examindex", examId);
        objs.put("reportstatus", ""+newStatus);
        objs.put("reportcomment", comment);
        // A missing doctor is sent as an empty name.
        objs.put("reportdoctor", (doctor==null)?"":doctor.getName());
        objs.put("doc", elMM); // to allow access to other keys if necessary
        try
        {
            CommandUtilities.launchApplication(objs, thisLorratecApplication.getProperties(), softwareProp, urlProp, saveToProp, exitCodeProp);
        }
        catch(IOException e)
        {
            System_Out_Display.addSaveError("ReportLinkCommand.notify: "+e);
        }
	}

	/**
	 * The notify methods differ only in the key prefix; tt is passed on as the examindex value.
	 */
	public void notifyOpening( String tt , int newStatus , String comment , ReportDoctor doctor , basicElHeader elMM )
	{
	    System_Out_Display.addSaveMsg( "ReportLinkCommand.notifyOpening : start notification " +tt +" " +newStatus +" " +comment +" " +doctor );
	    notify(elMM, tt, newStatus, comment, doctor, "openThirdPartySoftware", "openThirdPartyUrl", "openSaveCommandTo", "openOkExitCode");
	}

	public void notifyCancelled( String tt , int newStatus , String comment , ReportDoctor doctor , basicElHeader elMM )
	{
	    System_Out_Display.addSaveMsg( "ReportLinkCommand.notifyCancelled : start notification " +tt +" " +newStatus +" " +comment +" " +doctor );
	    notify(elMM, tt, newStatus, comment, doctor, "cancelThirdPartySoftware", "cancelThirdPartyUrl", "cancelSaveCommandTo", "cancelOkExitCode");
	}

	public void notifyClosing( String tt , int newStatus , String comment , ReportDoctor doctor , basicElHeader elMM )
	{
	    System_Out_Display.addSaveMsg( "ReportLinkCommand.notifyClosing: start notification " +tt +" " +newStatus +" " +comment +" " +doctor );
	    notify(elMM, tt, newStatus, comment, doctor, "closeThirdPartySoftware", "closeThirdPartyUrl", "closeSaveCommandTo", "closeOkExitCode");
	}

	public void notifyAssign( String tt , int newStatus , String comment , ReportDoctor doctor , basicElHeader elMM )
	{
	    System_Out_Display.addSaveMsg( "ReportLinkCommand.notifyAsign: start notification " +tt +" " +newStatus +" " +comment +" " +doctor );
	    notify(elMM, tt, newStatus, comment, doctor, "assignThirdPartySoftware", "assignThirdPartyUrl", "assignSaveCommandTo", "assignOkExitCode");
	}
}
