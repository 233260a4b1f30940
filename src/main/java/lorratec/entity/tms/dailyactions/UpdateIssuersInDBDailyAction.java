package lorratec.entity.tms.dailyactions;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.LorratecWkDbSql;
import lorratec.db.identifier.IssuerManager;
import lorratec.entity.tms.tms;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.XmlUtilities;

public class UpdateIssuersInDBDailyAction extends DailyAction {

    protected UpdateIssuersInDBDailyAction(XmlUtilities xml) throws IllegalArgumentException {
        super(xml);
    }

    @Override
    protected boolean perform() throws Exception {
        boolean result = false;

        String url = thisLorratecApplication.getProperties("central.config.url");
        if ((StringUtils.isNotEmpty(url) &&  tms.loadPropertiesFromCentralConfig(url, true)) ||
                (StringUtils.isEmpty(url) && tms.checkIssuerIdPropertiesFromConfigurationFile())) {
            IssuerManager.getInstance().reloadIssuerMap();
            DailyActionManager.getLorratecSQL().updateIssuerForEachIdentifierInDb();

            LorratecWkDbSql lorratecWkDbSql = DailyActionManager.getLorratecWkDbSql();
            if (lorratecWkDbSql != null) {
                lorratecWkDbSql.updateIssuerForEachIdentifierInDb();
            }

            result = true;
        }

        return result;
    }
}
