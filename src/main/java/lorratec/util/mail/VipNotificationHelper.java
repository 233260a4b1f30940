package lorratec.util.mail;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.MailSender;
import lorratec.util.System_Out_Display;

public class VipNotificationHelper {
	
	/**
	 * Lazily created singleton. The last-notification map lives only in memory, so it is empty
	 * again after a restart.
	 */
	private static VipNotificationHelper _instance;
	private Hashtable<String, Long> lastNotification;
	/**
	 * 24*60*60*1000 = 86,400,000 ms, which is one day.
	 */
	private long DELAY = 24*60*60*1000;//min delay between notifications

	public static VipNotificationHelper getInstance() {
		if (_instance==null) {_instance = new VipNotificationHelper();}
		return _instance;
	}
	
	private VipNotificationHelper() {
		lastNotification = new Hashtable<String, Long>();
	}
	
	/** notifies users by email if the delay since the last notification for this user and access is over
	 * @param elI            access number
	 * @param userName       the name of the user
	 * @param comment        the comment itself
	 * @param patientName    the patient name
	 * @param tmUserAddress  code tm user
	 * @param elIDescription description of the access (exam)
	 */
	public void notifyIfRequired(int elI, String userName, String comment, String patientName, String tmUserAddress, String elIDescription) {
		// Notifications are throttled per user address and access number. For example, "tm01-42"
		// is independent of "tm01-43".
		String key = tmUserAddress+"-"+elI;
	    // test delay since last email
	    Long lastMail = lastNotification.get(key);
	    // If the last mail is still within the delay, the method returns without sending.
	    if (lastMail != null && lastMail+DELAY>=System.currentTimeMillis()) {
	        System_Out_Display.addMsg("VIP access email already sent less than "+DELAY+" ms ago.");
	        return;
	    }

	    String subject = Language.translate("Automatic notification of access to sensitive data")+".";
	    String text = Language.translate("Patient") + ":" + patientName + "\n"
	        + Language.translate("Lorratec elI") + elI+"\n"
	        + Language.translate("Description") + ":" + elIDescription+"\n"
	        + Language.translate("Access comments") + ":" + comment+"\n"
	        + Language.translate("Lorratec user") + ":" + tmUserAddress+" ("+userName+")\n"
	        + Language.translate("Date and time") + ":" + DateFormat.getDateTimeInstance().format(new GregorianCalendar().getTime());
	    
	    String dest = thisLorratecApplication.getProperties("vipPatientAccessInterest");
	    
	    String result = MailSender.sendMail(MailProperties.getASfrom(), MailProperties.getLorratecName(), dest, subject, text, null, MailValues.HIGH_PRIORITY);
	    // The time is recorded only when the mail was queued. After any other result, the next
	    // call tries again.
	    if ("Mail queued".equals(result)) {lastNotification.put(key, System.currentTimeMillis());}
	}
	
	/**
	 * The list is searched as one string, so a comma-joined entry must not be split apart when
	 * editing it.
	 */
	final private static String cols = "study.patient.name,study.patient.formattednamestudy.serverlocal,study.readstate,study.patient.id,study.examindex";
	/**accepted columns for email notification
	 * @param columnDefinition the column definition, every type of definition (column name , tags and alias) must be placed alone inside
	 * @return true if we are allowed to do mailing for that column.
	 */
	public static boolean isAutorizedColumn(String columnDefinition) {
		// Substring match: any part of the list, such as "patient" or "name", is accepted. Null is
		// rejected.
		return (columnDefinition != null && cols.contains(columnDefinition));
	}
}
