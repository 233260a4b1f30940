/*
 * Exports the documents selected in the browser to EPR on a background thread, showing progress in
 * the browser's info line and progress bar. The selection is read on the calling thread; the
 * worker then asks the exporter for a destination path and stops if none is chosen, before
 * exporting each document in turn. A false return or an exception both clear one flag, which
 * decides the final status text and whether an error dialog appears.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.EPRExporter;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class EPRExportAction extends BorneGUIAction {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    public EPRExportAction(BorneGUI bg) {
        super(bg, "EPRExport", Language.translate("Export document(s) to EPR") + " ...");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Read before the thread starts, so selection changes made during the export don't alter
        // the batch.
        final List<DocMM> selected = getBrowser().getSelectedDocMMs();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A null path means no destination was chosen; nothing is exported and the
                // progress display is left as it was.
                if (EPRExporter.getInstance().choosePath(getBrowser()) == null) {
                    return;
                }
                int progress = 1;

                // Stays true only if every export returns true and none throws; &= keeps an
                // earlier false from being overwritten by later successes.
                boolean allOk = true;
                for (DocMM docMM : selected) {
                    try {
                        getBrowser().setInfoLine(Language.translate("Exporting document(s) to EPR") + ": " + progress + " / " + selected.size(),
                                0);
                        allOk &= EPRExporter.getInstance().exportDocument(docMM);
                        // Integer percentage with the multiplication done first, e.g. document 2
                        // of 3 gives 200 / 3 = 66.
                        getBrowser().setProgressState(100 * progress / selected.size(), 0);
                        progress++;
                    } catch (Throwable e) {
                        LOGGER.error("Impossible to export " + docMM.getName(), e);

                        allOk = false;
                    }
                }
                getBrowser().setInfoLine(allOk ? Language.translate("Document(s) correctly exported") : "",
                        0);
                getBrowser().setProgressState(0, 0);
                if (!allOk) {
                    String msg = Language.translate("Some documents were not correctly exported to EPR.") + "\n" + Language.translate("See error log for more details");
                    LorratecDialog.errorDialog(getBrowser(), Language.translate("Export document(s) to EPR"), msg);
                }
            }
        };
        new Thread(r).start();
    }

    @Override
    public boolean isValid() {
        // Offered only when tmr.isTmrHE() holds and dev mode is enabled.
        return tmr.isTmrHE() && thisLorratecApplication.isDevModeEnabled();
    }

    @Override
    public boolean isActionEnabled() {
        List<BrowserElement> selectedBrowserElements = getBrowser().getSelectedBrowserElements();

        // Enabled on any selected browser element, not only on DocMMs.
        return !selectedBrowserElements.isEmpty();
    }
}
