/*
 * Joins the elements of a list of documents through DMManager.joinDocuments. When history
 * comparison is active and the main frame is a BorneGUI, the first element of each document is
 * checked first, and the join is skipped if the check refuses. The pre-joined document, forced
 * viewer parameters and callback are passed through unchanged, so the setters only take effect if
 * called before performCommand.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;

/**
 * @brief User wants to open a document => we join all its elements.
 */
public class JoinDocumentsCommand extends DMManagerCommand {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private List<DocMM> documents;
	private MailboxDisplayer md;
	private HangingProtocolParam forcedViewerParams;
	private DMManager.DocumentLoadedCallback documentLoadedCallback;
	/**
	 * Null unless set by the four-argument constructor; it goes to joinDocuments as is.
	 */
	private DocMM preJoinedDocument;

	public JoinDocumentsCommand(List<DocMM> documents, MailboxDisplayer md) {
		this.md = md;
		this.documents = documents;
	}

	public JoinDocumentsCommand(List<DocMM> documents, MailboxDisplayer md, HangingProtocolParam forcedViewerParams) {
		this(documents, md);
		this.forcedViewerParams = forcedViewerParams;
	}
	
	public JoinDocumentsCommand(DocMM preJoinedDocument, List<DocMM> documents, MailboxDisplayer md, HangingProtocolParam forcedViewerParams) {
		this(documents, md);
		this.forcedViewerParams = forcedViewerParams;
		this.preJoinedDocument = preJoinedDocument;
	}

	public void setDocumentLoadedCallback(DMManager.DocumentLoadedCallback documentLoadedCallback) {
		this.documentLoadedCallback = documentLoadedCallback;
	}

	public void performCommand(DMManager dm) {

		// The gate applies only in the BorneGUI frame with history comparison on. A refusal ends
		// the command quietly, with no join and no result set on the manager.
		if (HistoryComparisonManager.getInstance().isHistoryComparisonActivated() && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			List<basicElHeader> list = new ArrayList<>();
			for (DocMM doc : documents) {
				 list.add(doc.getFirstElement());
			}
			if (!HistoryComparisonManager.checkThatElementCanBeOpen(list)) {
				return;
			}
		}

		try {
			dm.joinDocuments(preJoinedDocument, documents, md, forcedViewerParams, documentLoadedCallback);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public void setForcedViewerParams(HangingProtocolParam forcedViewerParams) {
		this.forcedViewerParams = forcedViewerParams;
	}

	public String toString() {
		return "DMManagerCommand:JoinDocumentsCommand";
	}
}
