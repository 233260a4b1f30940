/*
 * After a Q/R retrieve, moves the retrieved files into a new temporary directory and then either
 * opens them in a DICOMDIR browser or just tells the user the images will reach the server. The
 * temporary directory lives in moveDir, which doAfterRetrieve sets and which open, clean and
 * getMovedFilesDirectory read. doAfterRetrieve must run first: until then moveDir is null, so
 * clean does nothing. The directory is deleted by clean, both when the retrieve handling fails and
 * when the browser window closes.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;

import telvetro.entity.tmr.DicomDirBrowser;

public class QueryRetrieveSCUOpen extends QueryRetrieveSCU {

    private static final Logger LOGGER = LoggerFactory.getInstance()
        .getDefaultLogger();
    /** move directory (should be deleted when closing the DICOMDIR browser) */
    private File moveDir;

    /** open files actions */
    private static final int DO_NOTHING = -1;
    private static final int OPEN_DICOMDIR = 0;
    private static final int OPEN_VIEWER = 1;

    /** auto open mode */
    private int autoOpenMode = thisLorratecApplication
        .getBooleanProperty(
            "prototype", 
            false) ? OPEN_DICOMDIR : DO_NOTHING;

    public QueryRetrieveSCUOpen(final int mode,
            final QrInfo dicomDest) {
        super(mode, dicomDest);
    }

    public QueryRetrieveSCUOpen(final int mode,
            final QrInfo dicomDest,
            final boolean graphical) {
        super(mode, dicomDest, graphical);
    }

    /**
     * Any failure, even an Error, is logged with its cause and cleans up the temporary directory.
     * It then surfaces as a new Exception with no message, so the detail is only in the log.
     */
    protected void doAfterRetrieve() throws Exception {
        try {
            // move the retrieved files
            List<File> dirs = new ArrayList<>();
            dirs.add(getQRMovePath());
            dirs.add(getQRWorkingDirectory());
            if (!dirs.isEmpty()) moveDir = FileUtilities.createTempDirectory(
                new File(thisLorratecApplication.getProperties("localTempPath")),
                "move_");

            for (File sourceDir: dirs) {
                // If a source is not a readable directory, list returns null and the loop throws;
                // the catch below then deletes the partly filled temporary directory.
                String[] files = sourceDir.list();
                for (String file: files) {
                    FileUtilities.moveFile(
                        new File(sourceDir, file), new File(moveDir, file));
                }
            }

            // autoOpenMode is OPEN_DICOMDIR only when the boolean property prototype is true;
            // otherwise only the information dialog is shown and the files stay in moveDir.
            if (autoOpenMode != DO_NOTHING) {
                // open the retrieved files
                open(autoOpenMode);

            } else {
                // warn the user and do nothing
                LorratecDialog
                    .dialog(
                        Language.translate("DICOM Retrieve successful."),
                        Language
                            .translate("The images will be available on the Lorratec Server in a few minutes"),
                        Language.translate("OK"), null, this,
                        LorratecDialog.ICON_INFORMATION);
            }
        } catch (Throwable t) {
            LOGGER.error("Impossible to perform the 'after retrieve' operation", t);
            clean();
            throw new Exception();
        }
    }

    /**
     * return the destination file where images acquired by Q/R service 
     * should be copied.
     * 
     * @return a File object
     * @throws LorratecProperties.NoSuchPropertyException
     * @throws FileNotFoundException 
     */
    static File getQRMovePath()
    throws LorratecProperties.NoSuchPropertyException, FileNotFoundException {
        File dir = new File(
            thisLorratecApplication.getMandatoryProperty("QRMovePath"));
        if (!dir.exists()) {
            LOGGER.warn("directory ["
                + dir.getAbsolutePath()
                + "] from property QRMovePath does not exist,"
                + " it will be created");
            if (!dir.mkdir()) {
                LOGGER.error("directory ["
                    + dir.getAbsolutePath()
                    + "] could not be created");
                throw new FileNotFoundException(dir.getAbsolutePath());
            }
        }
        return dir;
    }

    /**
     * Any mode other than the two handled constants falls through to default and does nothing.
     */
    private void open(final int mode) throws Exception {
        switch (mode) {
            case OPEN_DICOMDIR: {
                final DicomDirBrowser ddir = new DicomDirBrowser(
                    moveDir.getAbsolutePath(), this, false);
                final QueryRetrieveImageInstanceLoader imageInstanceLoader = new QueryRetrieveImageInstanceLoader(
                    this);
                ddir.setImageInstanceLoader(imageInstanceLoader);
                // The browser's display is cast to Dialog and shown non-modal, so this method
                // returns at once. Cleanup is left to the window listener below.
                Dialog d = (Dialog) ddir.getDisplay();
                d.setModal(false);
                d.pack();
                d.setVisible(true);
                // windowClosed runs once the dialog is disposed: it deletes the temporary
                // directory and releases what the image loader holds.
                d.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        clean();
                        imageInstanceLoader.clean();
                    }
                });
                break;
            }
            case OPEN_VIEWER: {
                // opening an ImageInstanceViewer directly
                Vector files = new Vector();
                String[] names = moveDir.list();
                for (String name : names) {
                    files.addElement(new File(moveDir, name).getAbsolutePath());
                }
                // Patient, modality and SOP class are read from the first file's header only, so
                // all files are treated as one patient and series. An empty directory makes
                // elementAt(0) throw.
                dicomHeader dh = (new dicomFileManager((String) files.elementAt(0)))
                    .getDicomHeader();
                Patient p = new Patient(
                    (String) dh.getTlvValue(0x00100010), // (0010,0010) patient's name
                    dh.extractPersonIdentifiers(),
                    (Calendar) dh.getTlvValue(0x00100030)); // (0010,0030) patient's birth date
                QueryRetrieveImageInstanceLoader imageInstanceLoader = new QueryRetrieveImageInstanceLoader(this);
                DicomDirBrowser.openFiles(
                    files, p, (String) dh.getTlvValue(0x00080060), // (0008,0060) modality
                    (String) dh.getTlvValue(0x00080016), // (0008,0016) SOP class UID
                    moveDir.getAbsolutePath(), true, imageInstanceLoader,
                    null, null);
                break;
            }
            default:
        }
    }

    // deletes the temporary move directory
    public void clean() {
        // Deletion errors are reported through System_Out_Display, not thrown, so clean can safely
        // run from a catch block or a window listener.
        if (moveDir != null) {
            try {
                FileUtilities.deleteDir(moveDir.getAbsolutePath());
            } catch (Exception e) {
                System_Out_Display.addSaveError(e,
                    "Failed to delete temporary directory");
            }
        }
    }

    /**
     * return the directory where files moved after C-MOVE are stored.
     * 
     * @return a File object
     */
    File getMovedFilesDirectory() {
        // Returns null before doAfterRetrieve has run.
        return moveDir;
    }
}
