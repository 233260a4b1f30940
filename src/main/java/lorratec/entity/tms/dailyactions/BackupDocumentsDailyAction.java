/*
 * Queues a backup for each document selected by the base class whose first element lives in the
 * DB, meaning its URL starts with "DB:". The ids are processed in batches of 1000. An optional
 * <delete_policy> in the action XML overrides the backup policy of each element's storage path. A
 * policy is checked before queueing, and elements with an invalid policy are reported and skipped.
 * The action always reports success.
 */
package lorratec.entity.tms.dailyactions;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.BackupQueueElement;
import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.Storage;
import lorratec.db.basicElHeader;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class BackupDocumentsDailyAction extends DailyActionOnDocument
{
	private String deletePolicy = null;

	/**
	 * At most one <delete_policy> is accepted; a second one throws a parsing error. Without one,
	 * or with a whitespace-only value, deletePolicy stays null and the per-element storage path
	 * policy is used.
	 */
	public BackupDocumentsDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException
	{
		super(xml);
		Node actionNode = findActionNode(xml);
		Vector childs = xml.GetChildNodesByTagName((Element) actionNode, "delete_policy");
		if (childs.size() > 1)
			throw new XmlUtilities.XMLParsingException(xml.getFile(), "Only one <delete_policy> may be defined in the action");
		else if (childs.size() == 1)
		{
			Element child = (Element) childs.firstElement();
			deletePolicy = xml.getElementCData(child);
			if(deletePolicy.trim().isEmpty())
				deletePolicy = null;
		}
	}

	protected boolean perform() throws Exception
	{
		Vector docIds = retrieveDocumentIds();
		System_Out_Display.addSaveMsg("Number of documents to Backup: "+(docIds!=null ? docIds.size():0));
		if (docIds != null)
		{
			//each request should be on about the same number of headers (although it could be less if not all headers are in a well)
			int positionInDocIDList = 0;
			final int MAX_NB_HEADERS_IN_A_TIME = 1000;
			// For 2500 ids, the loop fetches headers for positions 0–999, then 1000–1999, then
			// 2000–2499. The position advances before the fetch, and the loop ends once it reaches
			// or passes the size.
			while (positionInDocIDList<docIds.size()) 
			{
				Vector partialDocIdList = new Vector();
				for (int split = positionInDocIDList; split < Math.min(docIds.size(), (positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME)); split++)
					partialDocIdList.addElement(docIds.elementAt(split));
				System_Out_Display.addSaveMsg("BackupDocumentsDailyAction: SQL DOC ("+positionInDocIDList+" to "+Math.min(docIds.size(), (positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME))+")");
				System.out.println("BackupDocumentsDailyAction: SQL DOC ("+positionInDocIDList+" to "+Math.min(docIds.size(), (positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME))+")");
				positionInDocIDList += MAX_NB_HEADERS_IN_A_TIME;
				Vector docs = retrieveDocumentHeaders(partialDocIdList);
				for (int i = 0; i < docs.size(); i++)
				{
					DocMM doc = (DocMM) docs.elementAt(i);
					// Documents with no elements are skipped. For the others, only the first
					// element decides whether the document is backed up.
					if (doc.getNumberElements() > 0)
					{
						basicElHeader bel = doc.getFirstElement();
						if (bel != null && bel.getUrl() != null && bel.getUrl().startsWith("DB:"))// only DB elements are backed up
						{
							String policy = deletePolicy;
							if (policy == null)
							{
								Storage.StoragePath storagePath = Storage.getStoragePathFromUrl(bel.getUrl());
								policy = storagePath.getBackup();
							}
							// An invalid policy produces one error per element. That element is
							// not queued, and the loop continues with the next document.
							if (!Storage.getInstance().checkOnDeleteValidity(policy))
								System_Out_Display.addSaveError("BackupDocumentsDailyAction: element [" + bel.getId() + "]: backup policy [" + policy + "] is not valid");
							else
							{
								// The resolved policy is passed here, so the storage path policy
								// reaches the queue element when no policy is configured.
								DBmaintenance.getInstance().backupElement(new BackupQueueElement(doc.getId(), bel.getId(), bel.getUrl(), bel.getFinalBlobSize(), policy));
							}
						}
					}
				}
			} // end of while
		}
		// The result is true even when some elements were rejected. The errors are visible only in
		// the saved messages.
		return true;
	}
}
