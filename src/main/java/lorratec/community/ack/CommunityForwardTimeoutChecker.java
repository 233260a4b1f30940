/*
 * Periodic timer task that finds send-status records stuck in IN_PROGRESS longer than a configured
 * period, marks them TIMEOUT, and adds a note to the document of each timed-out element. Each run
 * reads every record through CommunitySendStatusDao and filters them in memory. It writes the
 * status changes in one transaction, and only after the commit does it resolve each element's
 * series and document to attach a note. cancel sets a flag that run checks before doing any work,
 * then stops future scheduling through TimerTask.
 */
package lorratec.community.ack;

import com.lorratec.log.factory.LoggerFactory;

import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import lorratec.community.db.dao.CommunitySendStatusDao;
import lorratec.community.db.entity.CommunitySendStatus;
import lorratec.community.enums.CommunityStatus;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQL;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.Note;
import lorratec.notes.tms.NoteDAO;
import lorratec.util.Language;
import lorratec.util.LorratecDBException;

public class CommunityForwardTimeoutChecker extends TimerTask {
	
	private static final Logger LOGGER 			= LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Default timeout of 900 seconds, used when the property is absent.
	 */
	private static final long FIFTEEN_MINUTS_IN_SECONDS         = TimeUnit.MINUTES.toSeconds(15);;
	
	private final LorratecDatabaseInterface			lorratecSQL;
	
	/**
	 * Once set by cancel, any later run only logs and returns without touching the database.
	 */
	private Boolean isCanceled = Boolean.FALSE;
	
	public CommunityForwardTimeoutChecker(LorratecDatabaseInterface lorratecSQL){
		this.lorratecSQL = lorratecSQL;	
	}
	
	@Override
	public void run() {
		synchronized(isCanceled) {
			if(!isCanceled && lorratecSQL != null) {
				if(LOGGER.isDebugEnabled()) LOGGER.debug("Community check [{}}] executing duty with LorratecSQL [{}]", hashCode(), lorratecSQL.hashCode());
				// The period is in seconds. With the default 900, a record whose statusDate is 901
				// seconds old times out, while one exactly 900 seconds old does not, because the
				// comparison is strict.
				long timeoutPeriod = thisLorratecApplication.getLongProperty("tm.community.timeout.period", FIFTEEN_MINUTS_IN_SECONDS);
				CommunitySendStatusDao communitySendStatusDao = CommunitySendStatusDao.getInstance();
				Collection<CommunitySendStatus> communitySendStatuses = communitySendStatusDao.getAll(this.lorratecSQL);
				if(LOGGER.isDebugEnabled()) LOGGER.debug("Will filter to find timeout");
				Collection<CommunitySendStatus> communitySendStatusesInTimeout = communitySendStatuses.stream()
						.filter(communitySendStatus -> communitySendStatus.getStatus() == CommunityStatus.IN_PROGRESS && Duration.between(communitySendStatus.getStatusDate(), LocalDateTime.now()).getSeconds() > timeoutPeriod)
						.collect(Collectors.toList());
				if(LOGGER.isDebugEnabled()) LOGGER.debug((communitySendStatusesInTimeout != null?communitySendStatusesInTimeout.size():0) + " timeout found");

				//Update community send statuses
				try{
					// All status changes go in one transaction. The note creation below runs only
					// after this commit.
					lorratecSQL.startTransaction();
					for(CommunitySendStatus communitySendStatus:communitySendStatusesInTimeout ){
						// Only the status changes in memory. statusDate and the four key fields
						// stay as read, so the DAO update writes the old statusDate back and
						// matches the row by elID, sender, recipient and sendDate.
						communitySendStatus.setStatus(CommunityStatus.TIMEOUT);
						communitySendStatusDao.update(communitySendStatus, lorratecSQL);
						if(LOGGER.isDebugEnabled()) LOGGER.debug("CommunitySendStatus set to timeout " + communitySendStatus.toString());
					}
					lorratecSQL.commitTransaction();
					
					
					//Create note for timeout
					for(CommunitySendStatus communitySendStatus:communitySendStatusesInTimeout ){
						// Maps the element to its series and then to every element of that series,
						// so the note can reach the document.
						String serieInstanceUID =  ((LorratecSQL) lorratecSQL).getSeriesUIDFromElId(communitySendStatus.getElID());
						List<ElMM> elmms = ((LorratecSQL) lorratecSQL).getElMMsFromSerieInstanceUID(serieInstanceUID);
						if(elmms == null || elmms.isEmpty()) {
							LOGGER.warn("No element found for series of " + communitySendStatus.toString() + ", timeout note not created");
							continue;
						}
						// Only the first element of the series is used to reach its document.
						DocMM docMM = elmms.get(0).getDmRef();
						// The user with login tm-community is the author of every timeout note.
						UserInstance user = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin("tm-community");
						Note note = new Note(user.getId(),user.getLogin(), Language.translateMessage("Timeout on sending to {0}",  communitySendStatus.getRecipient()));
						// The note is attached to the document's first element, not to the
						// timed-out element itself.
						NoteDAO.getInstance().addNote(lorratecSQL, docMM.getFirstElement(), note);
						if(LOGGER.isDebugEnabled()) LOGGER.debug("Timeout not created");
					}
				} catch (SQLException | NoDBconnectionException e) {
					LOGGER.error("Problem while preparing ack", e);
					try {
						lorratecSQL.rollbackTransaction();
					} catch (SQLException | NoDBconnectionException e1) {
						LOGGER.error("Problem while rollbacking", e1);
					}
				} catch (LorratecDBException e) {
					e.printStackTrace();
				}
			}
			else {
				if(LOGGER.isDebugEnabled()) LOGGER.debug("Community check [{}}] canceled, skipping duty for LorratecSQL [{}]", hashCode(), lorratecSQL != null ? lorratecSQL.hashCode() : null);
			}
		}
	}
	
	/**
	 * The flag is set first so that any run after this point skips its work. The return value is
	 * that of TimerTask.cancel.
	 */
	@Override
	public boolean cancel() {
		synchronized(isCanceled) {
			isCanceled = Boolean.TRUE;
		}
		return super.cancel();
	}
}
