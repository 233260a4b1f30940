/*
 * Daily action whose perform runs the LDAP user synchronization and returns that call's boolean
 * result as its own.
 */
package lorratec.net.ldap;

import lorratec.entity.tms.dailyactions.DailyAction;
import lorratec.util.XmlUtilities;

public class LDAPSynchDailyAction extends DailyAction {

    public LDAPSynchDailyAction(XmlUtilities xmlUtilities) throws XmlUtilities.XMLParsingException {
        super(xmlUtilities);
    }

    @Override
    protected boolean perform() throws Exception {
        return LDAPUserManager.getInstance().synchronizeLorratecUsers();
    }

}
