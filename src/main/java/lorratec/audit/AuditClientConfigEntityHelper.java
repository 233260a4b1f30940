/*
 * Supplies the audit client settings from application properties. Auditing goes over REST and is
 * off unless "audit.enabled" is true. Entries are posted to the URL in "audit.server.url", and the
 * reject directory comes from "audit.reject.dir". Host, port and entity identity only return the
 * placeholders null or 0.
 */
package lorratec.audit;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.config.AuditClientConfigHelper;
import com.lorratec.audit.config.AuditorTypeEnum;
import com.lorratec.core.EntityIdentity;

import lorratec.generic.thisLorratecApplication;

public class AuditClientConfigEntityHelper extends AuditClientConfigHelper {

    /**
     * Reject directory used when the "audit.reject.dir" property is absent.
     */
    private static final String DEFAULT_AUDIT_REJECT_DIR = "./audit";


    @Override
    protected AuditorTypeEnum getAuditType() throws AuditException {
        return AuditorTypeEnum.REST;
    }

   

    @Override
    protected Boolean isAuditEnabled() throws AuditException {
        return thisLorratecApplication.getBooleanProperty("audit.enabled", false);
    }

    

    @Override
    protected int getAuditServerPort() {
        // not used in REST
        return 0;
    }

    @Override
    protected String getAuditServerHost() throws AuditException {
        // not used in REST
        return null;
    }

    @Override
    protected String getAuditServerUrl() throws AuditException {
        return thisLorratecApplication.getProperties("audit.server.url");
    }

    @Override
    protected String getAuditRejectDir() throws AuditException {
        return thisLorratecApplication.getProperties("audit.reject.dir", DEFAULT_AUDIT_REJECT_DIR);
    }

    @Override
    protected EntityIdentity getEntityIdentity() {
        // no entity identity for tms
        return null;
    }
    
}
