/*
 * Replaces the findings status stored on an element header. The lazily created shared instance
 * keeps the LorratecSQL taken from DBmaintenance at construction, and updateFindindsStatus uses it
 * to load the document, swap the status code and write the header back.
 */
package lorratec.findings;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Arrays;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServerErrorException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.util.LorratecDBException;

public class FindingsStatusManager {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static FindingsStatusManager instance;
	
	private LorratecSQL lorratecSql = null;

	public FindingsStatusManager() {
		this.lorratecSql = DBmaintenance.getInstance().getLorratecSQL();
	}
	
	public static FindingsStatusManager getInstance() {
		if(instance == null) instance = new FindingsStatusManager();
		return instance;
	}
	
	public void updateFindindsStatus(String id, FindingsStatus fs) {
		if(fs == null || StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("The series ID and the findings status cannot be null");
		}
		
		DocMM doc;
		try {
			doc = lorratecSql.getDocHeaders(DocMM.getDocIdFromElId(id), UserIdentification.getAdminUserIdentification(),
					true, true);
			if (doc == null) { // It may be a seriesUID
				// The id is mapped from series UID to element id, then to a document id, with the
				// same admin identity and flags as the first lookup.
				doc = lorratecSql.getDocHeaders(DocMM.getDocIdFromElId(lorratecSql.getElIDFromSerieUID(id)),
						UserIdentification.getAdminUserIdentification(), true, true);
			}
			if (doc == null) {
				LOGGER.error("No document found with the elID/seriesUID : " + id);
				// NotFoundException is a runtime exception outside the catch below, so it reaches
				// the caller unchanged.
				throw new NotFoundException("No document found with the elID/seriesUID : " + id);
			}
			
			// Only the document's first element header is updated and written back.
			basicElHeader beh = doc.getFirstElement();
			// Remove all the previous statuses
			Arrays.stream(FindingsStatus.values()).forEach(e -> beh.removeStatus(e.getElmmStatus()));
			//Add the new one
			beh.addStatus(fs.getElmmStatus());
			
			LOGGER.info("Updating findings status to {} ({})", fs, id);
			
			lorratecSql.updateMMelStatus(beh);
		} catch (LorratecDBException | NoDBconnectionException e) {
			LOGGER.error("Unable to modify the Findings status using the ", e);
			// Database failures become a ServerErrorException with status 500 that keeps the
			// cause.
			throw new ServerErrorException("Unable to modify the Findings status", 500, e);
		}
	}
}
