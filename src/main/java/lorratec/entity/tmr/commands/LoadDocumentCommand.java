/*
 * Loads one document by id through DMManager.loadADocument and stores the result as the manager's
 * pass result. In the BorneGUI frame with history comparison on, it first loads the document's
 * header and registers it with the frame. It then checks the element whose id is docId followed by
 * ".1", and a refusal ends the command without loading. The shorter constructors default examIndex
 * to null and notifyMD to true.
 */
package lorratec.entity.tmr.commands;

import java.util.Arrays;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;

public class LoadDocumentCommand extends DMManagerCommand {
	private String docId = null;
	private String examIndex = null;
	private MailboxDisplayer md = null;
    /**
     * Passed to loadADocument; only the four-argument constructor can set it to false.
     */
    private boolean notifyMD = true;
	
	public LoadDocumentCommand(MailboxDisplayer mailboxDisplayer, String docId, String examIndex, boolean notifyMD) {
		md = mailboxDisplayer;
		this.docId = docId;
		this.examIndex = examIndex;
        this.notifyMD = notifyMD;
	}
	
    public LoadDocumentCommand(MailboxDisplayer mailboxDisplayer, String docId, String examIndex) {
        this(mailboxDisplayer, docId, examIndex, true);
    }
        
	public LoadDocumentCommand(MailboxDisplayer mailboxDisplayer, String docId) {
		this(mailboxDisplayer, docId, null);
	}
	
	public void performCommand(DMManager dm) {
		if (HistoryComparisonManager.getInstance().isHistoryComparisonActivated() && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
			BorneGUI borneGUI = (BorneGUI) thisLorratecApplication.getReferenceFrame();
			DocMM docmm = dm.loadOneHeader(docId);
			borneGUI.addRemoteHeader(docmm);
			if (!HistoryComparisonManager.checkThatElementCanBeOpen(Arrays.asList(borneGUI.getElMMfromElId(docId + ".1")))) {
				return;
			}
		}
		dm.setPassResult(dm.loadADocument(docId, examIndex, md, notifyMD));
	}

	public String toString() {
		return "DMManagerCommand:LoadDocumentsCommand(docId = [" + docId + "], examIndex = [" + examIndex + "])";
	}
}
