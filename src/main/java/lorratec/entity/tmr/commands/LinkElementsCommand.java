/*
 * Asks the momo server to link an element, either to study, series and frame identifiers or to a
 * father element, depending on which constructor built the command. performCommand opens the momo
 * connection, builds a LinkElementsInfo and calls linkElements. It reports the outcome on the
 * controller info line and, for failures, in error dialogs, unless silent is set.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;
import java.rmi.ServerException;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.routingDm.LinkElementsInfo;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class LinkElementsCommand extends DMManagerCommand {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * fatherElId stays null with the first constructor, which makes performCommand build the
	 * study, series and frame form. The second constructor leaves studyIUID, seriesIUID and
	 * refFrameUID null.
	 */
	private String elId, patientName, patientId, studyIUID, seriesIUID, refFrameUID, fatherElId;
	private boolean silent = false;

	public LinkElementsCommand(String elId, String patientName, String patientId, String studyIUID, String seriesIUID, String refFrameUID, boolean silent) {
		super(null);
		this.elId = elId;
		this.patientName = patientName;
		this.patientId = patientId;
		this.studyIUID = studyIUID;
		this.seriesIUID = seriesIUID;
		this.refFrameUID = refFrameUID;
		this.silent = silent;
	}

	public LinkElementsCommand(String fatherElId, String elId, String patientName, String patientId, boolean silent) {
		super(null);
		this.elId = elId;
		this.patientName = patientName;
		this.patientId = patientId;
		this.fatherElId = fatherElId;
		this.silent = silent;
	}

	public void performCommand(DMManager dm) {
		// retried allows at most two attempts. succeeded becomes true only after the link call and
		// the info-line update, and it drives the FAILED message at the end.
		boolean retried = false;
		boolean succeeded = false;
		try {
			// A failed remote call gets one retry after restarting the momo connection
			while(true) {
				dm.getOpenMomo();
				try {
					LinkElementsInfo info;
					if (fatherElId == null) {
						info = new LinkElementsInfo(elId, patientName, patientId, studyIUID, seriesIUID,
													refFrameUID);
					} else {
						info = new LinkElementsInfo(fatherElId, elId, patientName, patientId);
					}
					dm.getMomo().linkElements(info, dm, true);
					break;
				} catch (RemoteException e) {
					
					// A ServerException, or any RemoteException after the one retry, goes to the
					// outer RemoteException handler, which shows the connection dialog. Any other
					// first RemoteException restarts momo and loops back to getOpenMomo.
					if (retried || e instanceof ServerException) 
						throw e;
					else {
						retried = true;
						dm.restartMomo();
						LOGGER.error(e.getMessage(), e);
					}
				}
			}

			if (!silent) dm.setControlerInfoLine("Linking", 1);
			
			succeeded = true;
		} catch (momo.momoInternalErrorException e) {
			LOGGER.error(e.getMessage(), e);
			if (!silent) LorratecDialog.dialog(Language.translate("Internal error"), Language.translate("An internal error occurred. Contact your system administrator."), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
		} catch (RemoteException e) {
			LOGGER.error("Connection failed: " + e.getMessage(), e);
			if (!silent) LorratecDialog.dialog(Language.translate("Connection failed"), Language.translate("Impossible to connect the TM-Server.") + "\n" + e.getMessage(), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
		} catch (Throwable e) {
			LOGGER.error("Unexpected exception: " + e.getMessage(), e);
			if (!silent) LorratecDialog.dialog(Language.translate("Unexpected error"), Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
		}

		// The progress display is reset after success and failure alike; the FAILED line follows
		// only when linking did not complete.
		if (!silent) dm.setControlerProgress(-1, 1);

		if (!succeeded && !silent)
			dm.setControlerInfoLine("Linking FAILED", 1);
	}

	public String toString() {
		return "DMManagerCommand:LinkElements";
	}
}
