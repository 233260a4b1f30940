/*
 * Loads documents for fusion display with one synchronous call to
 * DMManager.loadDocumentsForFusion, after the same history comparison gate the other commands use
 * and an update of report status. Unlike LoadCodedCommand it runs no thread pool. The list given
 * to the first constructor is stored as is rather than copied, while the single-document
 * constructor wraps its document in a new Vector.
 */
package lorratec.entity.tmr.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;

public class LoadForFusionCommand extends DMManagerCommand {
    private List<DocMM> documents;
    private MailboxDisplayer md;
    private boolean openViewer = true;
    private DMManager.DocumentLoadedCallback documentLoadedCallback = null;
    /**
     * Null with the single-document constructor, as is imageWindowParams until
     * setImageWindowParams is called. Both are handed to loadDocumentsForFusion unchanged.
     */
    private HangingProtocolParam forcedHPParam = null;
    private List<ImageWindowParam> imageWindowParams = null;

    public void setDocumentLoadedCallback(DMManager.DocumentLoadedCallback documentLoadedCallback) {
        this.documentLoadedCallback = documentLoadedCallback;
    }

    public LoadForFusionCommand(List<DocMM> documents, MailboxDisplayer md, HangingProtocolParam forcedHPP) {
        this.md = md;
        this.documents = documents;
        this.forcedHPParam = forcedHPP;
    }

    public LoadForFusionCommand(DocMM doc, MailboxDisplayer md) {
        this.documents = new Vector<DocMM>();
        this.documents.add(doc);
        this.md = md;
    }

    public void performCommand(DMManager dm) {

        if (HistoryComparisonManager.getInstance().isHistoryComparisonActivated() && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
            List<basicElHeader> list = new ArrayList<>();
            for (DocMM doc : documents) {
                 list.add(doc.getFirstElement());
            }
            // A refusal returns before the report status update, so nothing is updated, loaded or
            // set as the pass result.
            if (!HistoryComparisonManager.checkThatElementCanBeOpen(list)) {
                return;
            }
        }

        dm.updateReportStatusOfOpenedDocuments(documents);
        dm.setPassResult(dm.loadDocumentsForFusion(documents, md, openViewer, documentLoadedCallback, forcedHPParam, imageWindowParams));
    }

    public String toString() {
        return "DMManagerCommand:LoadForFusionCommand";
    }

    /**
     * Must be called before performCommand to stop the viewer opening; it defaults to true.
     */
    public void setOpenViewer(boolean openViewer) {
        this.openViewer = openViewer;
    }

    public void setImageWindowParams(List<ImageWindowParam> iwps) {
        this.imageWindowParams = iwps;
    }
}
