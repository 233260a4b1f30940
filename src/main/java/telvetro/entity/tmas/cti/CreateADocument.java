/*
 * Builds documents from CTI files in two ways: `execute` takes a folder tree, while
 * `createDocuments` and `loadAndDisplay` take a list of raw files. On the folder path, each root
 * folder becomes one document named from its first document context; the subfolders are then
 * walked, and each leaf element folder yields one study per element context, loaded from its first
 * file, inverted or downsampled as configured, compressed and appended to the document. On the
 * file path, every file is loaded into one study, which is then shown in a viewer. `mainDIL` is
 * set by `createDocuments` and read by the progress and frame callbacks, so those need
 * `createDocuments` to have run first; `loadAndDisplay` clears it after display.
 */
package telvetro.entity.tmas.cti;

import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.Calendar;
import java.util.Objects;
import java.util.Vector;

import lorratec.db.Correspondancies;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmas.AbstractCreatorManager;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.interfaces.DicomImageDocumentCreator;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.DicomImageLoader;
import lorratec.om.Viewer;
import lorratec.om.cti.ImportManager;
import lorratec.om.dm;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.worklist.WkObject;

class CreateADocument extends AbstractCreatorManager implements Extension, DicomImageLoader {

    /**
     * Counts `handleThisFolder` calls across every instance for the life of the JVM and is never
     * reset; it is checked against the `numberOfDMToCompress` property.
     */
    private static int numberOfDm = 0;
    private final dicomWindowSpy myDicomSpy = null;
    /**
     * Creator handed to `createDocuments`; the frame and progress callbacks below forward to it,
     * so they throw NullPointerException while it is null.
     */
    private DicomImageLoader mainDIL = null;

    public CreateADocument() {
        super();
    }

    @Override
	public Object execute(Object command) {
        return handleThisFolder((Folder) command);
    }

    private dm handleThisFolder(Folder f) {

        // The count rises before the root-folder test, so non-root folders also use up the limit.
        // With the property set to "3", the fourth call exits the application. An empty property
        // leaves `maxi` at 0, and a value of 0 or less sets no limit. A non-numeric value makes
        // `Integer.valueOf` throw out of `execute`.
        numberOfDm++;
        String max = thisLorratecApplication.getProperties("numberOfDMToCompress");
        int maxi = 0;
        if (max.compareTo("") != 0) {
            maxi = Integer.valueOf(max);
            if ((maxi > 0) & (numberOfDm > maxi)) {
                ExitDoor.exit(ExitCode.MORE_THAN_NUMBEROFDMTOCOMPRESS.getExitCode(),
                        this.getClass().getName(), null, "To many DM to compress");
            }
        }
        System_Out_Display.addMsg("Balance for maximal creation " + numberOfDm + " " + maxi + " " + max);

        // only root folders produce a document
        if (f.getFolderInfo().getStructureType() != 0) {
            return null;
        }
        dm newdoc = createTheDocument();
        // If no document can be created, nothing further is done for this folder.
        if (newdoc == null) {
            return null;
        }
        Vector docCtx = f.getContextVect();
        if (docCtx.isEmpty()) {
            // A root folder with no context still finishes the created document, but the caller
            // gets null.
            newdoc.finish();
            return null;
        }
        // Only the first context is used, and it must be a `CtiDocCtx` or the cast throws. Naming
        // and filling the recipients here come before the tree walk, whose elements copy
        // `ref.recipientsStillToDeliver` into their access lists.
        handleDocCtx(newdoc, (CtiDocCtx) docCtx.elementAt(0));
        // The boolean from the walk is ignored, so the document is returned whether or not every
        // element was built.
        handleTheFolderTree(newdoc, f);

        return newdoc;
    }

    /**
     * Depth-first walk in `getRefFolder` order, stopping at the first false. A type-1 folder that
     * has subfolders is walked rather than built, and a leaf of any other type adds nothing and
     * returns true.
     */
    private boolean handleTheFolderTree(dm ref, Folder f) {

        // leaf element folders create an element, other folders are walked recursively
        if (f.getRefFolder().isEmpty() & f.getFolderInfo().getStructureType() == 1) {
            return createTheElement(ref, f);
        }
        for (int i = 0; i < f.getRefFolder().size(); i++) {
            if (!handleTheFolderTree(ref, f.getRefFolder().elementAt(i))) {
                return false;
            }
        }

        return true;
    }

    private void handleDocCtx(dm ref, CtiDocCtx ddc) {
        ref.setName(ddc.getName());
        ref.fullFillRecipientsStillToDeliver();
    }

    private boolean createTheElement(dm ref, Folder f) {

        // Only `filenames[0]` is read later, so every element of this folder comes from its first
        // raw file. A folder with no raw files makes the index throw inside
        // `createTheElementWithContext`, which then returns null.
        String[] filenames = new String[f.getRoughInfoVector().size()];
        for (int j = 0; j < f.getRoughInfoVector().size(); j++) {
            filenames[j] = f.getRoughInfoVector().elementAt(j).getRealName();
        }

        ElMM current = null;

        // Builds one element per element context, each a separate load of the same file. `current`
        // keeps only the last result, and the method returns true even when an element failed.
        for (int u = 0; u < f.getContextVect().size(); u++) {
            current = createTheElementWithContext(ref,
                    (CtiElementCtx) f.getContextVect().elementAt(u), filenames);
        }
        return true;
    }

    /**
     * Any exception yields null, and the element is then not added, because `ref.addElement` is
     * the last step.
     */
    private ElMM createTheElementWithContext(dm ref, CtiElementCtx dec, String[] filenames) {

        try {
            ImportManager im = new ImportManager(filenames[0]);
            dicomStudy toBuild = im.loadCTI();
            im.closeStream();

            // Identifier is the document id plus the current element count, taken before this
            // element is added. For example, a document "D7" that already holds 2 elements gives
            // "D7.2" to its third.
            String ident = ref.getId() + "." + ref.getNumberElements();

            toBuild.setId(ident);
            toBuild.setName(ident);
            // Fills the context's name from the loaded file's header fields; that name then
            // becomes the study description.
            dec.setName(im);
            toBuild.setDescription(dec.getName());

            System_Out_Display.addMsg("tmx.cti.createADoc " + dec.getName());

            if (toBuild == null) {
                return null;
            }

            // Every slice is inverted by index, from 0 to `getNbSlices() - 1`.
            if (dec.reverse) {
                for (int i = 0; i < toBuild.getNbSlices(); i++) {
                    toBuild.invert(i);
                }
            }
            // Any factor other than 1 triggers a single `downsample()` call; the factor's value is
            // not passed on.
            if (dec.downsample != 1) {
                toBuild.downsample();
            }

            // Unless `optimizeWithTMS` is exactly "yes", the default URL for the identifier is
            // used; otherwise the file path is `localEmPath/<ident>.tme`.
            if (thisLorratecApplication.getProperties("optimizeWithTMS").compareTo("yes") != 0) {
                toBuild.setUrl(basicElHeader.getDefaultUrl(ident));
            } else {
                toBuild.setUrl(thisLorratecApplication.getProperties("localEmPath")
                        + File.separator + ident + ".tme");
            }

            // if the creator wants a lossy compression
            if (dec.compression) {
                try {
                    // A failed lookup of the type or version is swallowed, and the coded version
                    // is still generated below.
                    toBuild.setCompressionType(Correspondancies.getIFromCompressionType("Lossy"));
                    toBuild.setCompressionVersion(Correspondancies.getIFromCompressionVersion("JPEG"));
                } catch (Exception e) {
                }
                thisLorratecApplication.setInfo("Importing and Compressing ");
                toBuild.getCompressor().generateCodedVersion();
            // else it does not want any lossy compression
            } else {
                try {
                    toBuild.setCompressionType(Correspondancies.getIFromCompressionType("Lossless"));
                    toBuild.setCompressionVersion(Correspondancies.getIFromCompressionVersion("Zip 6.0"));
                } catch (Exception e) {
                }
                thisLorratecApplication.setInfo("Saving in uncompressed format");
                toBuild.getCompressor().generateCodedVersion();
            }


            try {
                toBuild.setCreator(ref.getCreator());
                toBuild.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
                toBuild.setCreationDate(Calendar.getInstance());
                toBuild.setDescription(toBuild.getDescription());

                // set the automatic rights
                Vector temp = new Vector();
                ElUserAccess eua = null;
                // One access entry is made per pending recipient address, in order; an empty list
                // gives the element no recipients.
                for (int k = 0; k < ref.recipientsStillToDeliver.size(); k++) {
                    eua = new ElUserAccess();
                    eua.setUserTmAddress(ref.recipientsStillToDeliver.elementAt(k));
                    temp.addElement(eua);
                }
                toBuild.setRecipients(temp);

            } catch (Exception e) {
                // A failure while setting the creator or recipients drops the element: null is
                // returned before it is added.
                System_Out_Display.addSaveError("tmas.cti.createADocument : impossible to set creator: " + e.toString());
                return null;
            }

            try {
                // The stored blob size is the length of the file at the element's URL;
                // `File.length` gives 0 for a missing file, and other failures leave the size
                // unset.
                File f = StorageUtilities.getFileFromUrl(toBuild.getUrl());
                toBuild.setFinalBlobSize(f.length());
                f = null;
            } catch (Exception e) {
            }
            // Adding raises the document's element count, which shifts the identifier of the next
            // element.
            ref.addElement(toBuild);


            return toBuild;
        } catch (Exception r) {
            return null;
        }
    }

    @Override
	public Vector loadAndDisplay ( Vector files, DicomImageDocumentCreator dil, Patient patient, WkObject worklist) {

        try {
            // A single document is expected; only the first element of the first document is
            // displayed.
            Vector result = createDocuments(files, dil, worklist);
            modifyDocumentsWithWorklist(result, worklist, patient);
            if (result == null || result.isEmpty()) {
                return result;
            }
            if (result.size() > 1) {
                // Extra documents are only logged; they stay in the returned vector.
                System_Out_Display.addSaveError("tmas.cti.LoadAndDisplay: more than one document");
            }
            dm ref = (dm) result.firstElement();
            dicomStudy ds = (dicomStudy) ref.getFirstElement();
            ViewerURL v = new ViewerURL(thisLorratecApplication.getName(), ref.getId(),
                    ds.getId(), String.valueOf(dicomStudy.getIncrement()));
            ImageWindowParam iwp = DisplayLayoutManager.getInstance().findAndApplyDisplay(ds);
            Viewer iw = DicomStudyViewer.createViewer(new DisplayedStudy(ds, iwp));
            iw.setURL(v);
            // A layout that asks for all screens has the flag cleared, and an `ImageWindow` is
            // spread over the screens instead.
            if (iwp.getUseAllScreens()) {
                iwp.setUseAllScreens(false);
                if(iw instanceof ImageWindow){
                    ((ImageWindow)iw).optimizeDisplayOnScreens();
                }
            }
            iw.toFront();

            iw.setName("New document ...");
            iw.setDecompressionFinished();
            // Display is done, so the creator is released; later progress callbacks have no
            // target.
            mainDIL = null;
            return result;
        } catch (Throwable e) {
            System.out.println("tmx.entity.tmas.cti.CreateADocument Exception "+e.toString());
            System_Out_Display.addSaveError("tmx.entity.tmas.dicom.CreateADocument Exception " + e.toString());
            return null;
        }
    }

    @Override
	public void framePercentageChanged ( int percentage ) {
        mainDIL.framePercentageChanged(percentage);
    }

    @Override
	public void slicePercentageChanged ( int percentage ) {
        mainDIL.slicePercentageChanged(percentage);
    }

    @Override
	public void refreshSlice ( int sliceIndex ) {
        if (myDicomSpy != null) {
            myDicomSpy.refresh(new dicomWindowSpy.BasicRefreshInfo(sliceIndex));
        }
    }

    /**
     * No preview is produced for CTI files.
     */
    @Override
	public Image getPreview ( RoughInfo ri, int maxWidth, int maxHeight ) {
        return null;
    }

    @Override
	public Frame getFrame () {
        return mainDIL.getFrame();
    }

    @Override
    public Vector createDocuments ( Vector files, DicomImageDocumentCreator dil, WkObject wko ) {

        // The result always holds exactly this one document, even when no file loads.
        dm ref = dil.createTheTMDocument();
        Vector result = new Vector();
        result.addElement(ref);
        mainDIL = dil;

        // The study is first built by the shared sunraster helper from the same files and
        // document; each CTI load below adds to it.
        dicomStudy ds = telvetro.entity.tmas.sunraster.CreateADocument.createImageDocumentsHelper(files, ref);

        String filename = null;
        for (int i = 0; i < files.size(); i++) {
            filename = ((RoughInfo) files.elementAt(i)).getRealName();
            ImportManager im = new ImportManager(filename);
            // Registers this object for load progress, which is forwarded to `mainDIL`, set just
            // above.
            im.setDicomImageLoader(this);
            // Each file adds its slices to the same study, in the order of the files vector; a file
            // whose header cannot be read adds none.
            ds = Objects.requireNonNullElse(im.loadCTI(ds), ds);
            // Integer percentage after each file; with 3 files it reports 33, 66, then 100.
            slicePercentageChanged(((i + 1) * 100) / files.size());
            im.closeStream();
        }
        try {
            // Creator is the application login, while the signature comes from the document.
            ds.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
            ds.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
            ds.setName("TMAA created element ...");
            ds.setDescription("Manually generated");
            ds.setDmRef(ref);
            ds.setObjectType(false);
            ds.setInstantiated(true);


            // fetch the acquisition date from the study date tag
            try {
                ds.setAcquisitionDate(util_2.getCalendarFromString(ds.data.get(0).getDicomHeader().getTLV(0x00080020).toDate().trim(), 0));
                // Set only when the study date parses, since it follows in the same try; an empty
                // slice list or an absent tag skips both dates and is logged.
                ds.setCreationDate(Calendar.getInstance());
            } catch (Exception e) {
                System_Out_Display.addSaveError(e, "ImportRough : exception date : " + e.toString());
            }

        } catch (Exception e) {
            // Failures are logged, and the document is still returned with a partly filled study.
            System_Out_Display.addSaveError(e, "tmx.entity.tmas.dicom.CreateADocument : fill the element " + e.toString());
        }

        return result;
    }
}
