package lorratec.util;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BoundedRangeModel;

import lorratec.awt.ViewerManager;
import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.DicomImageLoader;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.dicomStudy;

public class DocumentImporter {

    ProgressModel progressModel = null;

    /**
     * JPG and DICOM are the only importable formats; others are logged and give null, and a code
     * outside 0..5 throws when its name is looked up.
     */
    public dm importFiles(Vector<? extends File> files, int format) {
        switch (format) {
            case DocumentExporter.FORMAT_JPG:
                return importFilesJPG(files, null, false);

            case DocumentExporter.FORMAT_DICOM: {
                DocumentCreator documentCreator = new DocumentCreator();
                // The progress model is handed to the creator so DICOM loading reports through
                // whatever was set with setProgressModel.
                documentCreator.setProgressModel(progressModel);
                return documentCreator.createDocumentFromFiles(files);
            }
            default:
                System_Out_Display.addSaveError("DocumentImporter.importFiles: format not supported: " + DocumentExporter.FORMAT_NAMES[format]);

        }
        return null;
    }

    /**
     *
     * Creates an image containing all the jpg, gif, bmp or png files given as parameter.
     * A document is created and its creation is simulated -> pixels are set in the document
     * @param files
     * @param dil
     * @param display
     * @return the document that was created 
     * @see createANewDocument
     */
    public static dm importFilesJPG(Vector<? extends File> files, DicomImageLoader dil, boolean display) {

        dm ref = new DocumentCreator().createANewDocument();
        return importFilesJPG(ref, files, dil, display);
    }

    /**
     *
     * Creates an image containing all the jpg, gif, bmp or png files given as parameter.
     * A document is created and its creation is simulated -> pixels are set in the document
     * @param ref
     * @param files
     * @param dil
     * @param display
     * @return the document that was created 
     * @see createANewDocument
     */
    public static dm importFilesJPG(dm ref, Vector<? extends File> files, DicomImageLoader dil, boolean display) {
        try {
            dicomStudy ds = new dicomStudy();
            ds.setDmRef(ref);
            // Copying creator, signature and name is best effort; a failure is logged and the
            // import goes on.
            try {
                ds.setCreator(ref.getCreator());
                ds.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
                ds.setName(ref.getName());
                ds.setDmRef(ref);
            } catch (Exception e) {
                System_Out_Display.addSaveError(e, "ImportRough : fill the element " + e.toString());
            }
            ref.addElement(ds);

            ds.setId("image." + ref.getId() + "." + ref.getNumberElements());
            ds.setModality("OT");
            ds.setPatient(new Patient("unknown", new PersonIdentifier("unknown"), null));
            ds.setDescription("Manually generated");

            String[] filenames = new String[files.size()];
            for (int i = 0; i < filenames.length; i++) {
                filenames[i] = ((File) files.elementAt(i)).getAbsolutePath();
            }

            ds.readColorFiles(filenames, true);
            if(dil != null) {
                // Reading is complete here, so the loader is told 100 percent directly.
                dil.slicePercentageChanged(100);
            }

            System_Out_Display.addMsg("tmx.ColoredImage.createADocument after ColoredImage " + ds.toString());

            try {
                ds.setAcquisitionDate(Calendar.getInstance());
                ds.setCreationDate(Calendar.getInstance());
                ds.setInstantiated(true);
            } catch (Exception e) {
                System_Out_Display.addSaveError(e, "ImportRough : tmx.entity.tmas.ColoredImage.CreateADocument  : " + e.toString());
            }

            if (display) {
                displayStudy(ds);
            }
            return ref;

        } catch (Throwable e) {
            System.out.println("tmx.entity.tmas.cti.CreateADocument Exception " + e.toString());
            System_Out_Display.addSaveError("tmx.entity.tmas.dicom.CreateADocument Exception " + e.toString());
        }
        return null;
    }

    public static void displayStudy(dicomStudy ds) {
        ViewerURL v = new ViewerURL(thisLorratecApplication.getName(), ds.getDmRef().getId(), ds.getId(), dicomStudy.getIncrement() + "");
        ds.playItOverview(v, Language.translate("New document"), null);

        // Tell the viewers of this document that its content is ready once the study is instantiated
        Vector<Viewer> viewers = ViewerManager.getViewerListForDoc(ds.getDmRef().getId(), false);
        // Viewers are only notified when the study is flagged instantiated; otherwise none are
        // told decompression finished.
        for (Viewer viewer : viewers) {
            if (ds.isInstantiated()) {
                viewer.setDecompressionFinished();
            }
        }
    }

    public BoundedRangeModel getProgressModel() {
        
        return progressModel;
    }

    public void setProgressModel(ProgressModel progressModel) {
        this.progressModel = progressModel;
    }

}
