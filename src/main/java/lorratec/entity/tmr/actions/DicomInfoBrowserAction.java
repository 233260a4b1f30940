/*
 * Shows the DICOM headers of the documents selected in the browser. A SwingWorker runs
 * decompressSeries, which downloads documents that have no URL and updates the progress bar. It
 * also runs each DICOM element's compressor with a header listener that collects DicomInstance
 * objects into the dicomInstances field. The headers of those instances are then shown in a table
 * dialog on the Event Dispatch Thread. The action is offered only in the HE or GP editions with
 * dev mode on.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.decompression.DicomHeaderDecompressionListener;
import lorratec.om.image.DecompressionControlable;
import lorratec.om.image.DicomInformationTableDialog;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudySpy;
import lorratec.util.Language;

public class DicomInfoBrowserAction extends BorneGUIAction {

    private static final long serialVersionUID = -1357977653908246192L;

    public static final String ID = "DicomInfo";
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Filled by the decompression listener and cleared at the start of each run. decompressSeries
     * returns this same field as its result.
     */
    List<DicomInstance> dicomInstances = new ArrayList<>();

    public DicomInfoBrowserAction(final BorneGUI bg) {
        super(bg, ID, Language.translate("Display Dicom Info"), "dicom-info_32.png");
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final List<DocMM> selectedDocs = getBrowser().getSelectedDocMMs();
        // With nothing selected, no worker is started.
        if (selectedDocs.size() < 1) {
            return;
        }
        final SwingWorker<Object, Object> workerThread = new SwingWorker<Object, Object>() {
            @Override
            protected Object doInBackground() throws Exception {
                // Runs on the worker thread, so downloading and decompression do not block the
                // user interface.
                final List<DicomInstance> decompressedSeriesList = decompressSeries(selectedDocs);

                if ((decompressedSeriesList != null) && (decompressedSeriesList.size() > 0)) {
                    final List<dicomHeader> headers = new ArrayList<>();
                    for (final DicomInstance instance : decompressedSeriesList) {
                        headers.add(instance.getDicomHeader());
                    }
                    // The dialog is built and shown on the Event Dispatch Thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            final DicomInformationTableDialog di = new DicomInformationTableDialog(headers, browser, null);

                            di.setVisible(true);
                        }
                    });
                }

                return null;
            }
        };

        workerThread.execute();
    }

    private List<DicomInstance> decompressSeries(final List<DocMM> selectedDocs) {
        browser.setInfoLine(Language.translate("Retrieving document information") + " ...", 1);
        browser.setProgressState(0, 1);

        dicomInstances.clear();
        int i = 1;
        for (final DocMM doc : selectedDocs) {
            // Percentage reached after this document. With 4 documents, i from 1 to 4 gives 25,
            // 50, 75 and 100. Multiplying before the integer division keeps small steps from
            // truncating to zero.
            final int progress = (i * 100) / selectedDocs.size();

            // The final local holds this document's percentage, so the queued Runnable posts the
            // right value on the Event Dispatch Thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    browser.setProgressState(progress, 1);
                }
            });

            // A document with no URL is first downloaded through the browser document manager.
            if (doc.getUrl() == null) {
                DMManager.getBrowserDMManager().downloadOnly(doc, (BorneGUI) thisLorratecApplication.getReferenceFrame(),
                        null);
            }

            final Object firstElement = doc.getFirstElement();
            // Only a first element that is both ElMM and DicomOriginated is read. Other documents
            // are skipped, but i still advances so progress counts them.
            if (!(firstElement instanceof ElMM) || !(firstElement instanceof DicomOriginated)) {
                i++;
                continue;
            }
            final ElMM currentElMM = (ElMM) firstElement;
            currentElMM.setInstantiated(false);
            try {
                ((DicomOriginated) currentElMM).getCompressor().instantiate(
                        new DecompressionControlable(new DicomHeaderDecompressionListener() {
                            @Override
                            protected void refreshAction(final DicomInstance dicomInstance, final int s, final int nbRes,
                                    final dicomStudySpy spy) {
                                // Each header instance the listener reports is appended to the
                                // shared list.
                                dicomInstances.add(dicomInstance);

                            }
                        }), true);

            } catch (final DicomInstantiationException e) {
                // A failed document is logged and the loop carries on with the rest.
                LOGGER.error("Impossible to get the dicom header of the serie: " + selectedDocs, e);
            }
            i++;
        }

        // Clears the info line and resets the progress bar once every document has been processed.
        browser.setInfoLine("", 1);
        browser.setProgressState(0, 1);

        return dicomInstances;
    }

    @Override
    public boolean isValid() {
        return ((tmr.isTmrHE() || tmr.isTmrGP()) && thisLorratecApplication.isDevModeEnabled());
    }

    @Override
    public boolean isActionEnabled() {
        boolean enabled = super.isValid();

        final List<DocMM> selectedDocs = getBrowser().getSelectedDocMMs();
        // Enabled while at least one document is selected.
        enabled = (selectedDocs != null) && (selectedDocs.size() > 0);

        return enabled;
    }

}
