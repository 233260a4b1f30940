/*
 * Saves a list of documents into a local directory in two passes that share one progress model.
 * The first pass loads each document's size and sums the sizes, and the total is checked against
 * the free space on the target disk. The second pass loads and writes each document, stopping at
 * the first failure or cancel. Progress runs from 0 to 100 per document, and each document's sub
 * model maps its own range into that document's slot. The boolean result goes to DMManager as the
 * pass result.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.util.CombinedCancelMonitor;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;

public class SaveLocalCommand extends DMManagerCommand {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Document(s) to retrieve.
     */
    private final List documents;

    /**
     * The path on the local disk.
     */
    private final String path;

    /**
     * For display purpose.
     */
    private final MailboxDisplayer mailboxDisplayer;

    /**
     * Progress model for visual display of progress.
     */
    private ProgressModel progressModel = null;

    /**
     * Save the given Documents on local disk.
     *
     * @param documents DocMM to save on local disk.
     * @param path The local directory.
     * @param mailboxDisplayer Displayer to inform of progress.
     * @param progressModel for feedback on client side.
     */
    public SaveLocalCommand(
            final List documents,
            final String path,
            final MailboxDisplayer mailboxDisplayer,
            final ProgressModel progressModel) {
        this.mailboxDisplayer = mailboxDisplayer;
        // The list is copied into a new Vector, so later changes to the caller's list do not
        // affect the save.
        this.documents = new Vector(documents);
        this.path = path;

        this.progressModel = progressModel;
    }

    /**
     * Save the given Documents on local disk.
     */
    @Override
    public void performCommand(final DMManager dm) {
        try {
            // Exceptions from the save are logged and rethrown unchecked, leaving the pass result
            // unset.
            dm.setPassResult(saveDocuments(dm));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Save the given Documents on local disk.
     */
    private boolean saveDocuments(final DMManager dm) {
        if (this.documents == null) {
            return false;
        }
        // A null path falls back to the application's document path. If that is also null, the
        // user gets an error dialog and nothing is saved.
        String dirPath = this.path;
        if (dirPath == null) {
            dirPath = thisLorratecApplication.getMyDocPath();
            if (dirPath == null) {
                LorratecDialog.dialog(Language.translate("Error")
                        , Language.translate("Impossible to save the document(s)")
                        + "\n"
                        + Language.translate("No local directory is specified")
                        , Language.translate("OK")
                        , null
                        , thisLorratecApplication.getReferenceFrame()
                        , LorratecDialog.ICON_ERROR);
                return false;
            }
        }
        // Guarantees a trailing separator, so "out" becomes "out/" on a Unix-like system, before
        // the directory is passed on.
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        // we create this directory if it does not exist yet
        final String theEmPath = FileUtilities.createHeaderAndEmDir(dirPath);
        // Returns false without touching the progress model, because the try block and its finally
        // have not been entered yet.
        if (theEmPath == null) {
            return false;
        }

        boolean succeeded = false;
        try {
            // The progress model is used without a null check, so the constructor's progressModel
            // must be non-null.
            this.progressModel.setMinimum(0);
            // With an empty list the maximum is 0 and both loops are skipped. Once the disk check
            // passes on a total of 0, the method returns true.
            this.progressModel.setMaximum(this.documents.size() * 100);
            this.progressModel.setCancelable(true);
            final ICancelMonitor cancelMonitor = new CombinedCancelMonitor(this, this.progressModel);
            long documentsSize = 0;

            // evaluate the necessary disk space given the documents sizes
            for (int i = 0; i < this.documents.size(); i++) {
                final DocMM doc = (DocMM) this.documents.get(i);
                this.progressModel.setMessage(Language.translateMessage("Calculating document size {0} / {1} ...", i + 1, this.documents.size()));
                // A cancel here only ends the size pass early. The disk check still runs on the
                // partial total, and the saving loop then returns false at its first cancel check.
                if (cancelMonitor.isCanceled()) {
                    break;
                }

                this.progressModel.setValue(i * 100);

                // sub progress model forwarding its progress to the
                // portion of the parent progress model for this document
                final ProgressModel subProgressModel = new DefaultProgressModel();
                final int subStart = i * 100;
                subProgressModel.addChangeListener(new ChangeListener() {
                    public void stateChanged(final ChangeEvent e) {
                        // Maps the sub model's value into this document's slot of 100 using
                        // integer division. For example, document 2 with a sub range of 0 to 200
                        // at value 50 sets the parent to 200 + 100*50/200 = 225. A cancel on the
                        // parent is also passed on to the sub model.
                        SaveLocalCommand.this.progressModel.setValue(subStart + 100 * subProgressModel.getValue() / (subProgressModel.getMaximum() - subProgressModel.getMinimum()));
                        if (cancelMonitor.isCanceled()) {
                            subProgressModel.setCanceled(true);
                        }
                    }
                });

                // no matter what load the stuff
                documentsSize += doc.loadAndCheckDocumentSize();
            }

            final long diskFreeSpace = FileUtilities.computeDiskFreeSpace(dirPath);
            // The save is refused only when the required size exceeds the free space plus 50. In
            // that case the message goes to the progress model and an error dialog opens over the
            // reference browser.
            if (documentsSize > diskFreeSpace + 50) {
                this.progressModel.setMessage(Language.translate("There is not enough disk space"));

                LOGGER.error("There is not enough disk space to export the documents: Required '"
                        + documentsSize
                        + "MB' - Free '"
                        + diskFreeSpace
                        + "'MB'");
                final BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
                // The reference browser is cast to Frame, so this path needs a browser that is a
                // Frame.
                LorratecDialog.errorDialog((Frame) referenceBrowser
                        , Language.translate("Failed to install document on mobile device")
                        , Language.translate("There is not enough disk space"));
                return false;
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("There is enough disk space to export the documents: Required '"
                        + documentsSize
                        + "MB' - Free '"
                        + diskFreeSpace
                        + "MB'");
            }
            // the size is known, we can save the documents on disk

            for (int i = 0; i < this.documents.size(); i++) {
                final DocMM doc = (DocMM) this.documents.get(i);
                this.progressModel.setMessage(Language.translate("Saving document") + " " + (i + 1) + "/" + this.documents.size() + " ...");
                if (cancelMonitor.isCanceled()) {
                    // A cancel stops the export, which is then reported as not saved.
                    return false;
                }

                this.progressModel.setValue(i * 100);

                // sub progress model forwarding its progress to the
                // portion of the parent progress model for this document
                final ProgressModel subProgressModel = new DefaultProgressModel();
                final int subStart = i * 100;
                subProgressModel.addChangeListener(new ChangeListener() {
                    public void stateChanged(final ChangeEvent e) {
                        SaveLocalCommand.this.progressModel.setValue(subStart + 100 * subProgressModel.getValue() / (subProgressModel.getMaximum() - subProgressModel.getMinimum()));
                        if (cancelMonitor.isCanceled()) {
                            subProgressModel.setCanceled(true);
                        }
                    }
                });

                // no matter what load the stuff
                final boolean result = doc.loadAndSaveDocument(dm, this.mailboxDisplayer, dirPath, theEmPath, subProgressModel);

                if (!result) {
                    return false;
                }

                // Lets a BorneGUI browser refresh the lines for the saved document, and other
                // browsers are skipped.
                if (ViewerManager.getReferenceBrowser() != null && ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
                    ((BorneGUI) ViewerManager.getReferenceBrowser()).updateDocLines(doc);
                }
            }
            // Set only after every document is saved, so any early return or exception leaves the
            // failure message.
            succeeded = true;
            return true;
        } finally {
            // Stops the progress model on every exit from the try, then sets the final success or
            // failure message.
            this.progressModel.stop();
            if (succeeded) {
                this.progressModel.setMessage(Language.translate("Document(s) correctly saved"));
            } else {
                this.progressModel.setMessage(Language.translate("Failed to save the document(s)"));
            }
        }
    }

    @Override
    public String toString() {
        return "DMManagerCommand:SaveDocumentsCommand(" + this.documents.size() + ")";
    }
}
