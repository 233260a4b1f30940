/*
 * A UI action that reloads application properties from the central configuration at the configured
 * URL. When that load reports success, it reloads the issuer map and rewrites identifier issuers
 * in the main database, and also in the worklist database if a worklist server instance exists.
 * Database and connection errors are logged, not propagated, and the frame's tree is refreshed at
 * the end whether or not anything was reloaded.
 */
package lorratec.entity.tmp;

import com.lorratec.config.exception.CentralizedConfigConnectionException;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecWkDbSql;
import lorratec.db.identifier.IssuerManager;
import lorratec.entity.tms.tms;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.WorklistDbServer;
import lorratec.util.Language;

public class ReloadPropertiesFromCentralConfigAction extends Action {

	public static final String id = "ReloadPropertiesFromCC";
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private final OnlineInfoGui frame;

	public ReloadPropertiesFromCentralConfigAction(OnlineInfoGui frame) {
		super(id, Language.translate("Reload all properties from central config"));
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String url = thisLorratecApplication.getProperties("central.config.url");
		if(StringUtils.isNotEmpty(url)) {
			try {
				// A false result from the load skips both database updates.
				if (tms.loadPropertiesFromCentralConfig(url, true)) {
					LorratecSQL lorratecSQL = LorratecSQL.initNewLorratecSQL(this);
					try {
						// The issuer map is reloaded first, then identifiers are updated; the
						// connection opened just above is closed in finally even if either step
						// fails.
						IssuerManager.getInstance().reloadIssuerMap();
						lorratecSQL.updateIssuerForEachIdentifierInDb();
					} catch (NoDBconnectionException | SQLException updateE) {
						LOGGER.error("Error when changing issuer in db, contact your IT manager", updateE);
					} finally {
						lorratecSQL.close();
					}
					WorklistDbServer worklistDbServer = WorklistDbServer.getInstance();
					// With no worklist server instance there is no worklist database to update.
					if (worklistDbServer != null) {
						LorratecWkDbSql lorratecWkDbSql = worklistDbServer.gettSql();
						try {
							lorratecWkDbSql.updateIssuerForEachIdentifierInDb();
						} catch (NoDBconnectionException | SQLException updateE) {
							LOGGER.error("Error when changing issuer in worklist db, contact your IT manager", updateE);
						} finally {
							lorratecWkDbSql.close();
						}
					}
				}
			} catch (CentralizedConfigConnectionException ex) {
				LOGGER.error("(DailyAction -- {} ) Communication error with the Central Config with url {} ", getClass().getName(), url, ex);
			}
		} else {
			LOGGER.warn("(DailyAction -- {} ) The url of the central config is not known", getClass().getName());
		}
		frame.refreshTreeModel();
	}
}
