/*
 * Models a document that owns an ordered vector of element headers and drives its whole life:
 * loading its header, saving it and its linked documents to disk, building its DICOM or bundle
 * elements for display, deleting its files, exporting it as loose files or as one zip archive,
 * sending it to recipients and merging several documents into one joined document. Instance
 * methods share the state field, which goes to NORMAL after a successful instantiate or before a
 * send. killChildren moves it through TO_KILL to OK_DESTROY, and saving and instantiating check it
 * first. Insert, delete, modify and DB-aware listeners sit in static vectors shared by every
 * instance and are called synchronously, in registration order.
 */
package lorratec.om;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IExportable;
import lorratec.entity.tmpTool.IExportableToFile;
import lorratec.entity.tmpTool.PublisherException;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DownloadOnlyCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.momo.momo;
import lorratec.net.ViewerURL;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.LorratecCombinedDocumentFormat;
import lorratec.om.image.LorratecExportFormat;
import lorratec.om.image.dicomStudy;
import lorratec.om.routingDm.routingDm;
import lorratec.util.Controlable;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.FileRO;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.StorageUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;
import lorratec.util.zip;

/**
 * Inherits element storage, header I/O and link handling from DocMM; export is routed by the
 * runtime class of the ExportFormat it receives.
 */
public class dm extends DocMM implements IExportableToFile {

    /**
     * One static logger for all instances, taken from the factory's default logger.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /** Used when serializing/deserializing : increment when old versions cant not be reused anymore */
    final static long serialVersionUID = -2807323750257720688L;

    /**
     * NOT_BORN is only the starting value of state; no method here sets it back.
     */
    private static final int NOT_BORN = 0;
    public static final int NORMAL = 1;
    /**
     * TO_KILL marks a kill in progress, so a second killChildren call returns at once and saving
     * or instantiating stops.
     */
    public static final int TO_KILL = 2;
    /**
     * OK_DESTROY is set when killChildren ends and by saveToDiskLocal just before it calls
     * killChildren.
     */
    private static final int OK_DESTROY = 3;

    /**
     * Per-instance lifecycle value; setState lets callers overwrite it with any int, not only the
     * four constants.
     */
    private int state = NOT_BORN;

    /**
     * Raw vectors of listener objects, shared by all instances; each notify method casts entries
     * to its listener type, so only the matching listener type may be added.
     */
    private static Vector insertListenerVect = new Vector();
    private static Vector deleteListenerVect = new Vector();
    private static Vector modifyListenerVect = new Vector();
    /**
     * Typed and initialised here; it is reached only through getDBAwareListeners.
     */
    private static Vector<DBAwareListener> dbAwareListeners = new Vector<>();

    //---------------------------------------------------------------
    public dm() {
    }

    //---------------------------------------------------------------
    public dm(basicElHeader ebh, String creator) throws LorratecDBException {
        // The document id is derived from the element id by getDocIdFromElementId, and the last
        // modification date is copied from the element's creation date.
        this();
        setId(getDocIdFromElementId(ebh.getId()));
        setName(ebh.getName());
        setCreator(creator);
        // A document built this way starts without a creator signature.
        setCreatorSignature(null);
        setLastModifDate(ebh.getCreationDate());

        // The given header becomes the document's first and only element.
        addElement(ebh);
    }

    //---------------------------------------------------------------
    public dm(DocMM dmm) {
        this();
        // Fields come from copyFrom on the given DocMM; elements are not instantiated.
        copyFrom(dmm);
    }

    //---------------------------------------------------------------
    public boolean loadFromDisk(String fileName) {
        // Only the header is read; the element contents are left to instantiate.
        boolean test = loadHeaderOnlyFromDisk(fileName);
        if (!test) {
            return false;
        }
        return true;
    }

    //---------------------------------------------------------------
    public boolean loadFromDisk(String fileName, String vertical) {
        // Same as the one-argument form, with vertical passed straight to the header loader.
        boolean success = loadHeaderOnlyFromDisk(fileName, vertical);
        if (!success) {
            return false;
        }
        return true;
    }

    //---------------------------------------------------------------
    public boolean saveToDisk() throws IOException {
        // Uses the localHeaderPath application property as the target, does not force a coded
        // version, and also saves linked documents.
        return saveToDisk(thisLorratecApplication.getProperties("localHeaderPath"), false, true);
    }

    //---------------------------------------------------------------
    public boolean saveToDisk(final String headerPath, final boolean forceGenerateCodedVersion,
            final boolean saveLinks) throws IOException {
        // processMeAndLinks applies the action to this document (second argument true) and to its
        // links only when saveLinks is set; sendTo passes its own flags in the same two positions.
        // A linked DocMM that is not a dm yields false.
        return processMeAndLinks(new ActionOnDocMM() {
            @Override
            public boolean processDoc(DocMM doc) throws IOException {
                if (doc instanceof dm) {
                    return ((dm) doc).saveToDiskLocal(headerPath, forceGenerateCodedVersion);
                } else {
                    return false;
                }
            }
        }, true, saveLinks, true);
    }

    //---------------------------------------------------------------
    private boolean saveToDiskLocal(String headerPath, boolean forceGenerateCodedVersion) throws IOException {
        // A document being killed is not saved. State moves to OK_DESTROY first because
        // killChildren returns at once while state is TO_KILL. Without that step, the views and
        // elements would not be released.
        if (state == TO_KILL) {
            state = OK_DESTROY;
            killChildren();
            return false;
        }

        // Only an interactive session is asked. A non-null byte array on any element means display
        // parameters were changed. Choice 0 (OK) drops every element's byte array in memory and on
        // disk and stamps the element with the current time.
        if (thisLorratecApplication.isUserInteractive()) {
            boolean code = false;
            for (int i = 0; i < getNumberElements(); i++) {
                code = getElementsVector().elementAt(i).getByteArray() != null;
                if (code) {
                    // The first modified element is enough to decide that the user must be asked.
                    break;
                }
            }
            if (code
                    && LorratecDialog.dialog(
                            Language.translate("Saving document"),
                            Language.translate("Do you want to save this document with your modified display parameters ?"),
                            Language.translate("OK"), Language.translate("Cancel"),
                            thisLorratecApplication.getReferenceFrame(),
                            LorratecDialog.ICON_QUESTION) == 0) {
                for (int i = 0; i < getNumberElements(); i++) {
                    getElementsVector().elementAt(i).clearByteArray();
                    getElementsVector().elementAt(i).deleteByteArrayOnDisk();
                    getElementsVector().elementAt(i).setCreationDate(
                            Calendar.getInstance());
                }
            }
        }
        // Each element is written coded under headerPath/em. Because && short-circuits, once one
        // saveCoded returns false, later elements are not attempted.
        boolean allOk = true;
        for (int i = 0; i < getNumberElements(); i++) {
            allOk = allOk
                    && getElementsVector().elementAt(i).saveCoded(headerPath + File.separator
                            + "em",
                            forceGenerateCodedVersion);
        }
        // If the header itself cannot be written, the byte arrays already on disk are removed, so
        // element files are not left behind without a header.
        if (!saveHeaderOnlyToDisk(headerPath)) {
            for (int i = 0; i < getNumberElements(); i++) {
                getElementsVector().elementAt(i).deleteByteArrayOnDisk();
            }
            allOk = false;
        }
        return allOk;
    }

    //---------------------------------------------------------------
    public void touch() {
        // Refreshes each element's timestamp first, then the document file's. A null URL or an
        // IOException ends the method quietly.
        int i = 0;
        for (i = 0; i < getNumberElements(); i++) {
            getElementsVector().elementAt(i).touch();
        }

        if (getUrl() == null) {
            return;
        }
        File urlFile = new File(StorageUtilities.getFileNameFromUrl(getUrl()));
        try {
            FileUtilities.touch(urlFile);
        } catch (IOException e) {
            return;
        }
    }

    //---------------------------------------------------------------
    public boolean deleteDocument() {
        // Listeners are told before any file is removed, so they still see the document intact.
        boolean success = true;

        notifyDeleteListener(this);

        FileRO f = null;

        // The non-short-circuit & makes every element attempt its deletion even after one has
        // failed. A null element counts as a success.
        for (int i = 0; i < getNumberElements(); i++) {
            success = success
                    & (getElementsVector().elementAt(i) == null || getElementsVector().elementAt(i).deleteByteArrayOnDisk());
        }

        // A read-only document file makes the method return false at once, although the element
        // byte arrays have already been deleted by then.
        f = StorageUtilities.getFileFromUrl(getUrl());
        if (f != null) {
            if (f.isReadOnly()) {
                return false;
            }
            success = success & f.delete();
        }
        f = null;

        return success;
    }

    //---------------------------------------------------------------
    public boolean instantiate(Controlable t) {
        // The stepByStep property must be present. Only the value yes, in any letter case, turns
        // it on.
        boolean stepByStep = "yes".equals(thisLorratecApplication.getProperties("stepByStep").toLowerCase());
        return instantiate(t, false, stepByStep, null, null);
    }

    //-------------------------------------------------------------------
    public boolean instantiate(Controlable t, boolean waitResult, boolean stepByStep) {
        return instantiate(t, waitResult, stepByStep, null, null);
    }

    public boolean instantiate(Controlable t, boolean waitResult, boolean stepByStep,
            HangingProtocolParam forcedViewerParams, DMManager.DocumentLoadedCallback documentLoadedCallback) {
        // A document under kill is not built. killChildren returns straight away here because
        // state is already TO_KILL.
        if (state == TO_KILL) {
            killChildren();
            return false;
        }

        if (t != null) {
            t.setControlerInfoLine(Language.translate("Preparing the document") + " ", 1);
        }

        boolean success = true;
        boolean displayMessage = false;
        boolean outOfMemory = false;
        basicElHeader bel = null;

        for (int i = 0; i < getNumberElements(); i++) {
            if (t != null) {
                // Progress is the share of elements already handled, for example element 1 of 4
                // gives 100*1/4 = 25.
                t.setControlerProgress((100 * i) / getNumberElements(), 1);
            }

            bel = getElementsVector().elementAt(i);

            // Only DicomOriginated and ElBundle elements that are not yet instantiated are built.
            // The back reference to this document is set before the compressor runs. Other
            // elements are skipped and keep the previous success value, which is true at that
            // point.
            if (bel instanceof DicomOriginated && !bel.isInstantiated()) {

                bel.setDmRef(this);
                try {
                    ((DicomOriginated) bel).getCompressor().instantiate(t, waitResult, stepByStep, forcedViewerParams,
                            documentLoadedCallback);
                    success = true;
                } catch (OutOfMemoryError e) {
                    outOfMemory = true;
                    success = false;
                } catch (DicomInstantiationException e) {
                    // A DicomInstantiationException whose text contains "aborted" is treated as
                    // success; any other such exception is a failure.
                    success = e.toString().contains("aborted");
                }

                if (!success) {
                    // With a controller in state 0 the failure is forgiven. Otherwise a non-memory
                    // failure finishes the element and asks for the clear-cache dialog.
                    if (t != null && t.getControlersState() == 0) {
                        success = true;
                    } else if (!outOfMemory) {
                        bel.finish();
                        displayMessage = true;
                        LOGGER.info("ds.finish");
                    }
                }
            } else if (bel instanceof ElBundle && !bel.isInstantiated()) {

                bel.setDmRef(this);
                try {
                    ((ElBundle) bel).getCompressor().instantiate(t, waitResult, stepByStep, forcedViewerParams);
                    success = true;
                } catch (DicomInstantiationException e) {
                    success = e.toString().contains("aborted");
                }
                if (!success) {
                    if (t != null && t.getControlersState() == 0) {
                        success = true;
                    } else {
                        bel.finish();
                        displayMessage = true;
                        LOGGER.info("ds.finish");
                    }
                }
            }

            // A failure that was not forgiven ends the loop. The optional dialog calls
            // deleteDocument when the first button (Clear cache) is chosen. The progress bar is
            // then reset with -1, children are killed unless memory ran out, and the method
            // returns false.
            if (!success) {
                if (t == null || t.getControlersState() != 0) {
                    if (displayMessage) {
                        if (LorratecDialog.dialog(
                                Language.translate("Error constructing element"),
                                Language.translate("This document cannot be opened, there was probably an error during its download from the PACS.")
                                        + "\n"
                                        + Language.translate("Please clear the cache and try to reopen the document."),
                                Language.translate("Clear cache"), Language.translate("Cancel"), null,
                                LorratecDialog.ICON_QUESTION) == 0) {
                            deleteDocument();
                        }
                    }
                    state = NORMAL;
                    if (t != null) {
                        t.setControlerProgress(-1, 1);
                    }
                    if (state == TO_KILL || state == OK_DESTROY) {
                        return false;
                    }
                    if (!outOfMemory) {
                        killChildren();
                    }
                    return false;
                }
            }
            if (bel.isInstantiated()) {
            }

            bel = null;
        }

        if (t != null) {
            // After every element succeeds, the progress bar and info line are cleared and the
            // document becomes NORMAL.
            t.setControlerProgress(-1, 1);
            t.setControlerInfoLine("", 1);
        }
        state = NORMAL;
        return true;
    }

    //---------------------------------------------------------------
    public void startViewer() {
        // The viewer is created on this document and no reference to it is kept here.
        new dmViewer(this);
    }

    //---------------------------------------------------------------
    public void play() {
        ElMM e = null;
        ViewerURL v = null;
        for (int i = 0; i < getNumberElements(); i++) {
            // Every element is cast to ElMM, so an element of any other type throws
            // ClassCastException.
            e = (ElMM) getElementsVector().elementAt(i);

            // Each element gets a fresh counter value from dicomStudy.getIncrement. That value
            // goes into its ViewerURL and into the label, for example "name me n°0/7".
            String inst = String.valueOf(dicomStudy.getIncrement());
            v = new ViewerURL(thisLorratecApplication.getName(), getId(), e.getId(), inst, getName() + " me n°" + i
                    + "/" + inst);
            e.playIt(v, getName());

        }
    }

    public static Vector makeLocalList(String path, ProgressModel progressModel, ICancelMonitor cancelMonitor) {
        // Returns null for a null or empty path. File.list also returns null when the path is not
        // a readable directory.
        if (path == null || path.isEmpty()) {
            return null;
        }

        File f = new File(path);
        if (f == null) {
            return null;
        }

        // Get all header files in the directory
        String[] allFiles = f.list(new ExtOnlyFilter(".header"));

        if (allFiles == null) {
            return null;
        }

        Vector listDocMM = new Vector();
        DocMM header;

        int total = allFiles.length;

        try {
            if (progressModel != null) {
                // The progress range is 0 to the number of .header files, and the value is set to
                // the index before each file is loaded.
                progressModel.setMaximum(total);
                progressModel.setMinimum(0);
            }

            for (int i = 0; i < total; i++) {
                header = new DocMM();
                if (progressModel != null) {
                    progressModel.setValue(i);
                }

                // Each file gets a fresh DocMM that reads only its header. Headers that fail to
                // load are skipped silently; a loaded header with a null element vector is logged
                // and left out.
                if (header.loadHeaderOnlyFromDisk(allFiles[i], path)) {
                    if (header.getElementsVector() == null) {
                        LOGGER.error("Header as no elements[" + allFiles[i] + "][" + path + "]");
                    } else {
                        listDocMM.addElement(header);
                        // Cancellation is checked only after a header was added, and it returns
                        // the partial list gathered so far.
                        if (cancelMonitor != null && cancelMonitor.isCancelable() && cancelMonitor.isCanceled()) {
                            return listDocMM;
                        }
                    }
                }
            }
        } finally {
            // The finally block always drives the progress to its maximum and stops it, also on
            // cancel or exception.
            if (progressModel != null) {
                progressModel.setValue(total);
                progressModel.stop();
            }
        }

        return listDocMM;
    }

    //--------------------------------------------------------------------

    public boolean killChildren() {
        // The TO_KILL guard keeps re-entrant calls, for example from viewers closing, from running
        // the shutdown twice.
        if (state == TO_KILL) {
            return true;
        }
        state = TO_KILL;
        // The viewer manager's current document is cleared only if it is this instance.
        if (ViewerManager.getCurrentDm() == this) {
            ViewerManager.setCurrentDm(null);
        }
        boolean result = ViewerManager.closeViewersForId(getId());
        // Elements are released only when no viewer for this id remains open. The returned value
        // is the result of closing the viewers, whether or not finish ran.
        if (ViewerManager.getViewerListForDoc(getId()).isEmpty()) {
            // On s'auto-tue que si toutes les projections sont fermées
            finish();
        }
        state = OK_DESTROY;
        return result;
    }

    //-----------------------------------------------------------------
    public int getState() {
        return state;
    }

    //-----------------------------------------------------------------
    public void setState(int st) {
        state = st;
    }

    //-----------------------------------------------------------------
    public void finish() {
        // Each element is finished before the vector is emptied. An empty document is left
        // untouched.
        if (getNumberElements() > 0) {
            for (int i = 0; i < getNumberElements(); i++) {
                getElementsVector().elementAt(i).finish();
            }

            removeAllElements();
        }
    }

    //-----------------------------------------------------------------
    public static boolean addInsertListener(InsertListener list) {
        // The vector is recreated if null. Duplicates are accepted and the call always returns
        // true.
        if (insertListenerVect == null) {
            insertListenerVect = new Vector();
        }
        insertListenerVect.addElement(list);
        return true;
    }

    //-----------------------------------------------------------------
    public static boolean addDeleteListener(DeleteListener list) {
        if (deleteListenerVect == null) {
            deleteListenerVect = new Vector();
        }
        deleteListenerVect.addElement(list);
        return true;
    }

    //-----------------------------------------------------------------
    public static boolean addModifyListener(ModifyListener list) {
        if (modifyListenerVect == null) {
            modifyListenerVect = new Vector();
        }
        modifyListenerVect.addElement(list);
        return true;
    }

    //-----------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public static boolean notifyInsertListener(dm doc) {
        // Listeners are called synchronously in registration order. The method returns false only
        // when no vector exists.
        if (insertListenerVect == null) {
            return false;
        }
        for (int i = 0; i < insertListenerVect.size(); i++) {
            ((InsertListener) insertListenerVect.elementAt(i)).handleInserted(doc);
        }

        return true;
    }

    /**
     * Each DB-aware listener gets the database interface and the object. The result is true
     * whatever the listeners do.
     */
    public static boolean notifyDBAwareListeners(LorratecDatabaseInterface tmSQL, Object object) {
        if (getDBAwareListeners() != null) {
            for (DBAwareListener listener : getDBAwareListeners()) {
                listener.handleObject(tmSQL, object);
            }
        }
        return true;
    }

    //-----------------------------------------------------------------
    public static void notifyDeleteListener(dm doc) {
        // Each delete listener is called in order; deleteDocument calls this before removing
        // files.
        if (deleteListenerVect == null) {
            return;
        }
        for (int i = 0; i < deleteListenerVect.size(); i++) {
            ((DeleteListener) deleteListenerVect.elementAt(i)).handleDeleted(doc);
        }
    }

    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    // IExportable Implementation
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    @Override
    public void startOfExport() throws PublisherException {
        // Si on ne retrouve pas les documents au bon endroit on essai de les redownloader.
        // If le document n'est pas chargé on peut essayer de le charger
        Controlable controlable = thisLorratecApplication.getReferenceControlable();
        // The reference controllable is used as download manager only when it is a DMManager.
        DMManager dmManager = null;
        
        if (controlable != null && controlable instanceof DMManager) {
        		dmManager = (DMManager) controlable;
        }
        
        // A document that is neither local nor cached is downloaded through a low-priority
        // DownloadOnlyCommand, and this thread blocks until it ends. An interrupt, or a document
        // still not local afterwards, aborts the export with a PublisherException.
        if (dmManager != null && ! isLocalOrCache()) {
            try {
                LOGGER.info("Start download of " + getName());
                DownloadOnlyCommand command = new DownloadOnlyCommand(this, null);
                dmManager.setCommandAndWait(command, CommandPriority.PRIORITY_LOW);
                LOGGER.info("End download of " + getName());
            } catch (InterruptedException e) {
                throw new PublisherException(e, "Interrupted Exception");
            }

            if (!isLocalOrCache()) {
                LOGGER.error("Download of document failed :" + this);
                throw new PublisherException("Download of document failed");
            }
        } else {
            // This branch runs when the document is local or cached, and also when no DMManager is
            // available.
            touch();

            // If the document is JPEG2000 encoded, instantiate it now
            if (isJPEG2000encoded()) {
                try {
                    // A JPEG2000 document is retrieved again through momo, and any Throwable,
                    // errors included, becomes a PublisherException.
                    momo m = new momo(false);
                    RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(false, true, false, true,
                            null,
                            null, false, thisLorratecApplication.getUserIdentification());
                    dm instDoc = m.retrieveDM(this, params, null);
                    // This document's elements are replaced by the retrieved copy's elements, and
                    // each one is re-pointed at this instance. The copy is then dropped.
                    removeAllElements();
                    for (basicElHeader bel : instDoc.getElementsVector()) {
                        addElement(bel);
                        bel.setDmRef(this);
                    }
                    instDoc = null;
                } catch (Throwable t) {
                    throw new PublisherException(t, "Impossible to instantiate [" + getId() + "]");
                }
            }
        }
    }

    @Override
    public void endOfExport() {
        // Nothing to do
    }

    @Override
    public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context) throws PublisherException,
            IOException {

        // Only the two Lorratec formats are handled; any other format throws PublisherException.
        if (exportFormat instanceof LorratecExportFormat) {
            return exportLorratecFormat(targetFile, exportFormat, context);
        } else if (exportFormat instanceof LorratecCombinedDocumentFormat) {
            return exportLorratecCombinedFormat(targetFile, exportFormat, context);
        }

        throw new PublisherException("dm.export", "Export for dm not yet implemented");
    }

    private Vector<String> exportLorratecCombinedFormat(File targetFile, ExportFormat exportFormat, Hashtable context)
            throws PublisherException {
        // Anonymised export is refused before any file is written.
        if (exportFormat.mustBeAnonymized()) {
            throw new PublisherException("Anomization is not yet supported for the Lorratec combined format");
        }

        Vector<String> result = new Vector<>();

        // Construct the target file name
        File docUrl = new File(FileUtilities.convertPathToFileSeparator(getUrl()));
        // The archive is named from the document file's base name plus .tdf and placed directly in
        // the target folder. That relative name is the only entry returned.
        String relativePath = FileUtilities.getBaseFileName(FileUtilities.getName(docUrl)) + ".tdf";
        File destinationFile = new File(targetFile, relativePath);

        List<File> filesToZip = new ArrayList<File>();
        List<File> entriesInZip = new ArrayList<File>();

        // At first the dm
        filesToZip.add(new File(docUrl.getAbsolutePath()));
        entriesInZip.add(new File(new File(docUrl.getAbsolutePath()).getName()));

        // Then all elements files
        for (basicElHeader header : getElementsVector()) {
            File url = new File(FileUtilities.convertPathToFileSeparator(header.getUrl()));
            filesToZip.add(new File(url.getAbsolutePath()));
            entriesInZip.add(new File("em", new File(url.getAbsolutePath()).getName()));
        }

        // Perform zip
        try {
            FileUtilities.createParentDirectories(destinationFile);

            // Failures while creating the parent folders or writing the zip are wrapped into
            // PublisherException.
            zip.makeZip(filesToZip, entriesInZip, destinationFile);
        } catch (Exception e) {
            throw new PublisherException("dicomStudy.export", e);
        }

        result.addElement(relativePath);
        return result;

    }

    private Vector<String> exportLorratecFormat(File targetFile, ExportFormat exportFormat, Hashtable context)
            throws PublisherException, IOException {
        // Anonymised export is refused before anything is copied.
        if (exportFormat.mustBeAnonymized()) {
            throw new PublisherException("Anomization is not yet supported for the Lorratec format");
        }

        Vector<String> result = new Vector<>();

        // Export document to document sub directory
        File docUrl = new File(FileUtilities.convertPathToFileSeparator(getUrl()));
        // The document file is copied under its own name into the target folder, and that name is
        // the first entry of the result.
        String relativePath = FileUtilities.getName(docUrl);

        File destinationFile = new File(targetFile, relativePath);

        try {
            FileUtilities.createParentDirectories(destinationFile);
            FileUtilities.copyFile(docUrl.getAbsolutePath(), destinationFile.getAbsolutePath());
        } catch (Exception e) {
            throw new PublisherException("dicomStudy.export", e);
        }

        result.addElement(relativePath);

        // then publish every sub elements
        Vector elts = getSubElements();
        IExportableToFile img;
        Object obj;
        for (int i = 0; i < elts.size(); i++) {
            obj = elts.elementAt(i);
            if (obj instanceof IExportable) {
                img = (IExportableToFile) obj;

                Vector<String> files = img.export(targetFile, exportFormat, context);

                // Get the list and construct the relative path in the result vector
                for (int j = 0; files != null && j < files.size(); j++) {
                    String fileName = files.elementAt(j);
                    result.addElement(fileName);
                }
            } else {
                throw new PublisherException("dm.export",
                        "Export for dm not yet implemented for element :" + elts.elementAt(i));
            }

        }
        return result;
    }

    @Override
    public Vector getSubElements() {
        // Returns the live element vector itself, so changes made by callers affect this document.
        return getElementsVector();
    }

    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    // IPropertiesSource Implementation
    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    @Override
    public String getCategory() {
        return "document";
    }

    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // By default we return this object
        if (position == propertyDescription.length) {
            return this;
        } else {
            switch (propertyDescription[position]) {
            case 124: // elements of the document
                // The rest of the path, from position+1, is resolved against the element vector.
                return new VectorPropertiesAdapter(getElementsVector()).getPropertyValue(propertyDescription,
                        position + 1);
            case 125: // creator
                return getCreator();
            case 126: // last modification date
                // The date is formatted with the local date format, and the remaining path is
                // resolved from position+1.
                return new CalendarPropertiesAdapter(getLastModifDate(), Language.getLocalDateFormat()).getPropertyValue(
                        propertyDescription,
                        position + 1);
            default: {
                try {
                    // Unknown codes go to the superclass first, then to the first element at the
                    // same position. If both fail, the superclass's exception is rethrown rather
                    // than the element's.
                    return super.getPropertyValue(propertyDescription, position);
                } catch (PropertiesException e) {
                    try {
                        return (getElementsVector().firstElement()).getPropertyValue(propertyDescription,
                                position);
                    } catch (ClassCastException | PropertiesException e1) { }
                    throw e;
                }
            }
            }
        }
    }

    public void notifyUpdateToRemoteServers(List<String> serversToNotify) {

        // Synchronisation with the listed servers is left entirely to the default routingDm
        // instance.
        routingDm.getDefaultRoutingDm().synchronizeRemotelyDm(this, serversToNotify);

    }

    @SuppressWarnings("unchecked")
    boolean sendTo(final List<ElUserAccess> recipients, final DMManager dmm, boolean sendMe, boolean sendLinks) {
        // Sends this document and/or its linked documents, as chosen by sendMe and sendLinks. Each
        // element is cast to ElMM for the debug log, and only dm instances are sent.
        return this.processMeAndLinks(new ActionOnDocMM() {
            @Override
            public boolean processDoc(DocMM doc) throws Throwable {
                if (doc instanceof dm) {
                    if (LOGGER.isDebugEnabled()) {
                        for (int i = 0; i < doc.getElementsVector().size(); i++) {
                            ElMM elem = (ElMM) doc.getElementsVector().elementAt(i);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Sending element " + elem.getId() + " with father "
                                        + elem.getLinkedFatherIds());
                            }
                        }
                    }
                    return ((dm) doc).sendToLocal(recipients, dmm);
                } else {
                    return false;
                }
            }
        }, sendMe, sendLinks, false);
    }

    private boolean sendToLocal(List<ElUserAccess> recipients, DMManager dmm) {
        boolean allOk = true;
        // A missing name gets a placeholder so the document can be sent.
        if (getName() == null) {
            setName("Unknow document name ...");
        }

        // Recipients are recorded on the document and the state is set to NORMAL before the
        // manager sends it.
        setCreatorAndRecipients(recipients);
        setState(NORMAL);

        try {
        	allOk = allOk && dmm.send(this);
        } catch (momo.momoNonRetryableException nre) {
        	allOk = false ;
        }
        
        return allOk;
    }

    @SuppressWarnings("unchecked")
    public boolean saveLinks(List<ElUserAccess> recipients) throws IOException {

        // Have to loop a priori on the links
        generateUserCreatedLinks(false);

        boolean result = true;

        BrowserInterface bi = ViewerManager.getReferenceBrowser();

        // Nothing is saved unless the reference browser is a BorneGUI, and then the method returns
        // true.
        if (bi instanceof BorneGUI) {
            BorneGUI bg = (BorneGUI) bi;

            boolean isRemote = bg.isNetworkDocument(this);

            // A network document that is not in the local database is saved to the default header
            // path. If that worked and recipients were given, only its links are resent.
            if (!isInLocalDB() && isRemote) {
                // This document doesn't belong to me .... should not be erased from the local DB

                if (isRemote) {
                    result = result && saveToDisk();
                    // Not in local DB =not my doc => sending it again
                    if (result && recipients != null && !recipients.isEmpty()) {
                        if (bi instanceof BorneGUI) {
                            result = result && sendTo(recipients, ((BorneGUI) bi).getDMManager(), false, true);
                        }
                    }
                }
            } else {
                // Local documents are saved under the user's document path. A null path gives
                // false without saving.
                result = result && thisLorratecApplication.getMyDocPath() != null
                        && saveToDisk(thisLorratecApplication.getMyDocPath(), false, true);
            }
        }

        return result;
    }

    /**
     * The id is login + "." + a unique number and the creator is the profile address. Any failure
     * returns null instead of a half-built document.
     */
    private static dm createADocument() {
        dm ref = new dm();
        try {
            ref.setId(thisLorratecApplication.getApplicationProfile().getLogin() + "."
                    + thisLorratecApplication.getUniqueNumber());
        } catch (Throwable ioe) {
            return null;
        }
        try {
            ref.setCreator(thisLorratecApplication.getProfile().getAddress());
        } catch (Exception e) {
            LOGGER.error("Problem while creating a document", e);
            ref = null;
            return ref;
        }
        ref.setName("Join multiple Document (" + ref.getId() + ")");
        return ref;
    }

    @SuppressWarnings("unchecked")
    public static dm createJoinedDoc(List<DocMM> docHeaders, HangingProtocolParam param) {
        // The name is narrowed document by document through getMinimumCommonString. A result
        // shorter than 3 characters, for example "CT", is replaced by the id-based name; otherwise
        // "(joined)" is appended.
        dm bigDm = createADocument();
        if (!docHeaders.isEmpty()) {
            bigDm.setName(docHeaders.get(0).getName());
        }
        for (int i = 1; i < docHeaders.size(); i++) {
            bigDm.setName(util_2.getMinimumCommonString(bigDm.getName(), docHeaders.get(i).getName()));
        }
        if (bigDm.getName() != null && bigDm.getName().length() >= 3) {
            bigDm.setName(bigDm.getName() + "(joined)");
        } else {
            bigDm.setName("joined multiple Document (" + bigDm.getId() + ")");
        }

        // Crée une étude qui reprend toutes les informations importantes stockées en base (nb images
        // dimensions ....)
        dicomStudy newStudy = new dicomStudy();
        // A single new dicomStudy, with id equal to the joined id + ".1", represents every source
        // document. Its header is completed from the source headers, and the sources are recorded
        // on it.
        newStudy.setId(bigDm.getId() + ".1");
        newStudy.setName(bigDm.getName());
        newStudy.setDescription("");
        newStudy.setCreationDate(Calendar.getInstance());
        newStudy.setCreator(bigDm.getCreator());
        newStudy.setCreatorSignature(bigDm.getCreatorSignature());

        newStudy.completeHeaderFromDocMMs(docHeaders);

        bigDm.addElement(newStudy);
        newStudy.setDmRef(bigDm);
        newStudy.setJoinedDocuments(docHeaders);

        //calculate the most common exam type
        String mostCommonExamType = null;
        // For the mammo preset group, the exam type most common among the first elements of type
        // ElMM is chosen. It is applied only when the first source's first element is a
        // dicomStudy.
        if (param != null && "mammo".equals(param.getOriginalPresetGroup())) {
            mostCommonExamType = CollectionsUtils.getMostCommonValue(docHeaders,

                new CollectionsUtils.KeyExtractor<String, DocMM>() {
                    @Override
                    public String getKey(DocMM docmm) {
                        if (docmm != null && docmm.getFirstElement() != null && docmm.getFirstElement() instanceof ElMM) { return docmm.getFirstElement().getExamType(); }
                        return null;
                    }
                });
        }

        int nbImages = 0;
        int maxImageWidth = -1;
        int maxImageHeight = -1;
        String studyUID = null;
        if (!docHeaders.isEmpty()) {

            basicElHeader firstElement = docHeaders.get(0).getFirstElement();

            if (firstElement instanceof DicomOriginated) {
                DicomOriginated dor = (DicomOriginated) firstElement;

                // The study UID starts from the first source's first element and survives only if
                // every element of every source is DicomOriginated and carries the same UID.
                studyUID = dor.getStudyInstanceUID();
                if (firstElement instanceof dicomStudy) {
                    if (param != null && "mammo".equals(param.getOriginalPresetGroup()) && mostCommonExamType != null) {
                        newStudy.setExamType(mostCommonExamType);
                    }
                }
            }
        }
        for (DocMM toJoin : docHeaders) {

            for (int j = 0; j < toJoin.getNumberElements(); j++) {
                basicElHeader bel = toJoin.getElementsVector().elementAt(j);
                if (bel instanceof El2D) {
                    // Slices are summed over all El2D elements of all sources, for example 3 + 4
                    // gives 7. Width and height keep the largest values seen.
                    nbImages += ((El2D) bel).getNbSlices();
                    maxImageWidth = Math.max(maxImageWidth, ((El2D) bel).getXSize());
                    maxImageHeight = Math.max(maxImageHeight, ((El2D) bel).getYSize());
                }
                if (studyUID != null) {
                    if ((bel instanceof DicomOriginated)) {
                        String studyInstanceUID = ((DicomOriginated) bel).getStudyInstanceUID();
                        if (studyInstanceUID == null || !studyInstanceUID.equals(studyUID)) {
                            studyUID = null;
                        }
                    } else {
                        // different element types
                        studyUID = null;
                    }
                }

            }
        }

        // The size only grows beyond what completeHeaderFromDocMMs set; the -1 start leaves it
        // untouched when no El2D exists.
        if (maxImageWidth > newStudy.getXSize()) {
            newStudy.setXSize(maxImageWidth);
        }
        if (maxImageHeight > newStudy.getYSize()) {
            newStudy.setYSize(maxImageHeight);
        }

        if (studyUID != null) {
            newStudy.setStudyInstanceUID(studyUID);
        }

        // The summed slice count always overwrites the value set from the headers.
        newStudy.setNbSlices(nbImages);

        return bigDm;
    }

    private static Vector<DBAwareListener> getDBAwareListeners() {
        return dbAwareListeners;
    }

    /**
     * add a DB aware listener, notified through notifyDBAwareListeners
     * 
     * @param dbAwareListener the listener to add
     */
    public static void addDBAwareListener(DBAwareListener dbAwareListener) {
        // Neither null nor duplicate listeners are rejected.
        getDBAwareListeners().add(dbAwareListener);
    }
}
