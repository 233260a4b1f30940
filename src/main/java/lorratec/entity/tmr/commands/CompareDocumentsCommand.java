/*
 * Compares a snapshot of documents by passing it, with a MailboxDisplayer, to
 * DMManager.compareDocuments. When the comparison.manager.enable property is on (it defaults to
 * true), it first initialises ComparisonManager with an empty set.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.image.ComparisonManager;
import lorratec.util.DebugTools;

public class CompareDocumentsCommand extends DMManagerCommand {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private Vector<DocMM> docHeaders;

	private MailboxDisplayer md;

	public CompareDocumentsCommand(List<DocMM> documents, MailboxDisplayer md) {
		this.md = md;
		// Copies into a new Vector so that later changes to the caller's list do not alter the
		// command.
		this.docHeaders = new Vector<>();
		for (DocMM doc : documents) {
			this.docHeaders.addElement(doc);
		}
	}

	@Override
	public void performCommand(DMManager dm) {
		try {
			boolean useNewComparisonManager = false;
			if (thisLorratecApplication.getBooleanProperty("comparison.manager.enable", true)) {
				useNewComparisonManager = true;
			}
			if (useNewComparisonManager) {
				ComparisonManager cm = ComparisonManager.getInstance();
				// The ID stays empty unless trace logging is on, so the timestamp string is built
				// only when it will be logged.
				String initializeID = "";
				if (LOGGER.isTraceEnabled()) {
					initializeID = "CompareDocumentsCommand request @" + DebugTools.getTimeStamp(System.currentTimeMillis());
					LOGGER.trace("Trigger ComparisonManager.initializeComparison from {}", initializeID);
				}
				cm.initializeComparison(new HashSet<>(), true, initializeID);
			}
			dm.compareDocuments(docHeaders, md);
		} catch (Throwable e) {
			// Every Throwable is logged and swallowed, so a failed comparison never reaches the
			// caller of performCommand.
			LOGGER.error("DMManager.CompareDocumentsCommand.performCommand: error comparing documents", e);
		}
	}

	@Override
	public String toString() {
		return "DMManagerCommand:LoadCodedCommand";
	}

}
