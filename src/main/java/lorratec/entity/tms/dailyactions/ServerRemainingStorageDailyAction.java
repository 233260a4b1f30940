package lorratec.entity.tms.dailyactions;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.Storage;
import lorratec.db.util_2;
import lorratec.util.MailSender;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;
import lorratec.util.mail.MailProperties;

/**
 *
 * <action name="Compute remaining storage" class="ServerRemainingStorageDailyAction" at="15:00:00">
 * <!-- List of e-mail addresses to warn the admin that the server remaining storage is critical. You can add as many e-mail as needed-->
 * <recipients>
 *   <email>...</email>
 *   <email>...</email>
 * </recipients>
 * <!-- This e-mail addresses will be notified if server remaining storage is critical in a very short term.-->
 * <emergency_additional_recipients>
 *   <email>...</email>
 *   <email>...</email>
 * </emergency_additional_recipients>
 * <emergency_threshold>14</emergency_threshold>
 * <!-- when the server storage is short, remaining storage time is estimated according the average storage consumption of the last XX day(s)
 *                  To configure the reference period (i.e. the average storage consumption calculation duration) -->
 * <reference_period>3</reference_period>
 * <reference_period>5</reference_period>
 * <reference_period>7</reference_period>
 * </action>
 */
public class ServerRemainingStorageDailyAction extends DailyAction{

    private String routineEmailAddresses = "";
    private String emergencyEmailAddresses = "";
    private int emergencyThresholdInDays = 30; // 30 days critical threshold
    private Vector<Integer> referencePeriods = new Vector<Integer>();
    private int DEFAULT_REFERENCE_PERIOD = 30; // used if no valid reference_period XML tag is found

    /**
     * Reads the configuration and performs some sanity checks
     */
    public ServerRemainingStorageDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
        super(xml);
        Node actionNode = findActionNode(xml);
        // Read <recipients> in the XML
        Vector childs = xml.GetChildNodesByTagName((Element)actionNode, "recipients");
        for (int i = 0; i < childs.size(); i++) {           
            Node child = (Node)childs.elementAt(i);
           
            // Read the e-mail list within the <recipients> tag
            Vector<Node> emails = xml.GetChildNodesByTagName((Element)child, "email");
            for (Node email:emails) {
                // Addresses are joined with ";" and no leading separator, for example "a;b;c".
                this.routineEmailAddresses += (routineEmailAddresses.isEmpty() ? "" : ";") + xml.getElementCData((Element)email);
            }

        }
        // Every <email> found under any <recipients> tag counts, and the action refuses to start
        // with none.
        if (routineEmailAddresses.isEmpty())
            throw new IllegalArgumentException("In daily action '"+this.getName()+"' at least one recipient must be specified.");
        // Read <emergency_threshold> in the XML
        childs = xml.GetChildNodesByTagName((Element)actionNode, "emergency_threshold");
        for (int i = 0; i < childs.size(); i++) {
            Node child = (Node)childs.elementAt(i);
            String value = xml.getElementCData((Element)child);
            try {
                // If there are several <emergency_threshold> tags, the last valid one wins. An
                // invalid value keeps whatever was set before, either 30 or an earlier tag.
                this.emergencyThresholdInDays = Integer.parseInt(value);
            } catch (Throwable t) {
                System_Out_Display.addSaveError(t, "In daily action '"+this.getName()+"' emergency_threshold is not a valid number ("+value+
                ")." + " Using default (30 days) instead.");
            }
        }
        // Read e-mails list within <emergency_additional_recipients> tag in the XML
        // They will be appended to the "routineEmailAddresses" 
        childs = xml.GetChildNodesByTagName((Element)actionNode, "emergency_additional_recipients");
        // The emergency list starts as a copy of the routine list, so routine recipients are
        // always warned too. The check above guarantees that list is non-empty, so each added
        // address can safely be prefixed with ";".
        this.emergencyEmailAddresses = this.routineEmailAddresses; // copy routineEmailAddresses (addresses that must be in the list in any case)
        for (int i = 0; i < childs.size(); i++) {
            Node child = (Node)childs.elementAt(i);
            // Read the e-mail list within the <emergency_additional_recipients> tag
            Vector<Node> emails = xml.GetChildNodesByTagName((Element)child, "email");
            for (Node email:emails) {
                this.emergencyEmailAddresses += ";" + xml.getElementCData((Element)email);
            }
        }
        // Read <reference_period> in the XML
        childs = xml.GetChildNodesByTagName((Element)actionNode, "reference_period");
        for (int i = 0; i < childs.size(); i++) {
            Node child = (Node)childs.elementAt(i);
            String value = xml.getElementCData((Element)child);
            try {
                // Zero and negative periods are rejected here so that later dividing by
                // periodInDays never divides by zero.
                if (new Integer(value) > 0 ) {
                    this.referencePeriods.addElement(new Integer(value));
                } else {
                    System_Out_Display.addSaveError("In daily action '"+this.getName()+"' reference_period must be "+
                            "a positive number ("+value+").");
                }
            } catch (Throwable t) {
                System_Out_Display.addSaveError(t, "In daily action '"+this.getName()+"' reference_period is not a valid number ("+value+
                ").");
            }
        }
		// Protect in case no valid reference period found
        if (this.referencePeriods.isEmpty()) {
            System_Out_Display.addSaveError("In daily action '"+this.getName()+"' no valid reference_period found. Using "+DEFAULT_REFERENCE_PERIOD+
                    " days instead");
            this.referencePeriods.addElement(DEFAULT_REFERENCE_PERIOD);
        }
    }

    /**
     * Execute the server remaining storage calculation 
     */
    @Override
    protected boolean perform() throws Exception {
        long totalStorageSpace = Storage.getInstance().getMaxSize();
        long currentStorageSpaceUsed = Storage.getInstance().getTotalConsumption();
        Vector<ReportItem> report = new Vector<ReportItem>();
        boolean emergencySituation = false;
        // compute remaining storage for each period
        for (Integer periodInDays:this.referencePeriods) {
            try {                
                Calendar date = Calendar.getInstance();
                // A lenient Calendar rolls back into the previous year when the day of year drops
                // below 1, for example day 2 minus 7 days.
                date.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR) - periodInDays);
                String sql = "SELECT sum(blobSize) FROM MMel WHERE url LIKE 'DB:%' AND acquisitionDate>'"+util_2.getStringFromCalendar(date, 0)+"';";
                // The cutoff date string is built straight into the SQL text, so its format must
                // match what acquisitionDate compares against.
                ResultSet rs = DailyActionManager.getLorratecSQL().executeQuery(sql);
                // get the storage consumption in the last "periodInDays" days
                long occupationDuringPeriod = -1;
                // A sum over no rows is SQL NULL, which getLong returns as 0. The -1 stays only if
                // no row comes back at all.
                if(rs.next()) {
                    occupationDuringPeriod = rs.getLong(1);
                }
                rs.close();
                // A period with no recorded consumption adds no line to the report and can never
                // trigger an emergency.
                if (occupationDuringPeriod > 0) {
                    // The division is done in long arithmetic before the result becomes a double,
                    // for example 10000 / 3 = 3333, then / 1024 = 3.
                    double spaceConsumedPerDay = (occupationDuringPeriod / periodInDays)/1024;
                    int remainingNumberOfDays = (int)((totalStorageSpace - currentStorageSpaceUsed) / spaceConsumedPerDay);
                    ReportItem reportItem = new ReportItem(periodInDays, "According to the consumption of the last "+periodInDays
                            +" days, this server should be able to store images for the coming "+remainingNumberOfDays+" days", (remainingNumberOfDays < this.emergencyThresholdInDays));
                    report.addElement(reportItem);
                    // A single period under the threshold is enough to switch the whole mail to
                    // the emergency list and high priority.
                    if (remainingNumberOfDays < this.emergencyThresholdInDays) {
                        // If remaining number of days is lower than the emergency threshold
                        // Raise the emergency situation flag and use the emergency recipients list
                        emergencySituation = true;
                    }
                }
            } catch (Throwable t) {
                // A failure for one period is only logged, and the remaining periods are still
                // computed.
                System_Out_Display.addSaveError(t);
            }
        }
        // Send email with the computed results
        if (!emergencySituation) {
            // This is a regular update
            System.out.println("Entity : "+MailProperties.getLorratecName());
            // The report lines are joined by Vector.toString(), giving "[item1, item2]".
            System_Out_Display.addSaveMsg("Server remaining storage space:\n" +report);
            MailSender.sendMail(MailProperties.getASfrom(), MailProperties.getLorratecName(), this.routineEmailAddresses, 
                    MailProperties.getLorratecName()+" : Server remaining storage space", report.toString(), null, "normal");
        } else {
            // This is an emergency situation
            System_Out_Display.addSaveError("Server remaining storage space LOW:\n" +report);
            MailSender.sendMail(MailProperties.getASfrom(), MailProperties.getLorratecName(), this.emergencyEmailAddresses, 
                    MailProperties.getLorratecName()+" : Server remaining storage space is LOW", report.toString(), null, "high");
        }
        return true;
    }
    
    /**
     * ReportItem element.
     */
    static class ReportItem {
        
        private int period = -1;
        private String message = null;
        private boolean isEmergency = false;
        
        /**
         * Constructor.
         * @param periodConcerned
         * @param messageToReport
         * @param isEmergencyMessage if true the message will be flagged with a specific Emergency keyword.
         */
        public ReportItem(int periodConcerned, String messageToReport, boolean isEmergencyMessage) {
            this.period = periodConcerned;
            this.message = messageToReport;
            this.isEmergency = isEmergencyMessage;
        }
        
        public boolean isEmergency() {
            return this.isEmergency;
        }
        
        public String getMessage() {
            return this.message;
        }
        
        public int getPeriod() {
            return this.period;
        }
        
        @Override
        public String toString() {
            return (this.isEmergency == true ? "(EMERGENCY) " : "") + this.message;
        }
    }
}
