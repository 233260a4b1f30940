package lorratec.om.structuredReport.gui;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BoundedRangeModel;

import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.util_2;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.BoundedRangeModelComposition;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.ProgressModel;
import lorratec.util.VectorUtilities;

import telvetro.entity.tmr.DicomDirBrowser;

/**
 * Does nothing for download (all files are assumed to already exist locally)
 * and the open() method opens files from the {@link #path} directory
 * according to the given instance uids.
 */
public class FileImageInstanceLoader implements ImageInstanceLoader {

    /** Path used for searching dicom files. */
    private File path;

    public FileImageInstanceLoader(String pathname) {
        this(new File(pathname));
    }

    /**
     * Kept private so that displayDicomFiles can build a loader straight from a File without a
     * round trip through a path string.
     */
    private FileImageInstanceLoader(File path) {
        this.path = path;
    }

    @Override
    public boolean download(Vector dicomHeaders, ProgressModel model,
            ICancelMonitor cancelMonitor) {
        // Files are expected to be local already, so download only completes the progress model
        // and always reports success.
        if (model != null) {
            model.setValue(model.getMaximum());
        }
        return true;
    }

    @Override
    public boolean open(Vector dicomHeaders, ProgressModel model,
            ICancelMonitor cancelMonitor) {
        // The progress is split 20 to 80 between finding the files and displaying them, so the
        // search takes a fifth of the bar.
        BoundedRangeModelComposition modelComposition =
                new BoundedRangeModelComposition(model);
        ProgressModel findProgressModel =
                modelComposition.getNewSubprogressModel(20);
        ProgressModel displayProgressModel =
                modelComposition.getNewSubprogressModel(80);
        Vector dicomFiles = findDicomFilesFromInstanceUids(dicomHeaders,
                path, null, findProgressModel, cancelMonitor);
        // With no matching file, this succeeds only when nothing was asked for; a non-empty
        // request with no match returns false.
        if (dicomFiles.isEmpty()) {
            return dicomHeaders.isEmpty();
        }
        return displayDicomFiles(dicomFiles, path, this,
                displayProgressModel, cancelMonitor);
    }

    /**
     * Opens a set of DICOM images in several viewers according to the
     * patient/modality grouping.
     *
     * @param dicomFiles each File in this {@link Vector} corresponds to a
     *   DICOM file and will be opened in a common viewer except if belonging
     *   to a different patient/modality set.
     * @param layersPath the directory passed to the opened viewers.
     * @param imageInstanceLoader implementation of {@link ImageInstanceLoader}
     * interface or null to use a {@link FileImageInstanceLoader} instance.
     * @param model progress model shown during this task
     */
    public static boolean displayDicomFiles(Vector dicomFiles,
            File layersPath, ImageInstanceLoader imageInstanceLoader,
            ProgressModel model, ICancelMonitor cancelMonitor) {
        // Returning early also avoids creating a composed model and grouping map for an empty
        // list.
        if (dicomFiles.isEmpty()) {
            return true;
        }
        if (imageInstanceLoader == null) {
            imageInstanceLoader = new FileImageInstanceLoader(layersPath);
        }
        Hashtable map = new Hashtable();

        BoundedRangeModelComposition composedModel =
                new BoundedRangeModelComposition(model);
        // Classification gets a weight equal to the file count, and each file then adds a weight
        // of 10 for opening. For 3 files the weights are 3 plus 3 times 10, so 33 in all.
        BoundedRangeModel classificationModel =
                composedModel.getNewSubprogressModel(dicomFiles.size());
        // One open submodel is reserved per file, although only one per group is used below;
        // unused ones stay at zero.
        BoundedRangeModel[] openSubmodels = new BoundedRangeModel[dicomFiles
                .size()];
        for (int i = 0; i < dicomFiles.size(); i++) {
            openSubmodels[i] = composedModel.getNewSubprogressModel(10);
        }
        // The cancel check is part of the loop condition, so a cancel leaves the files classified
        // so far in the map and they are still opened below.
        for (int i = 0; i < dicomFiles.size()
                && (cancelMonitor == null || !cancelMonitor.isCanceled()); i++) {
            File file = (File) dicomFiles.elementAt(i);
            classificationModel.setValue(i);

            // Each file's header is read in full only to build its group key.
            dicomFileManager fileManager = new dicomFileManager(file
                    .getAbsolutePath());
            dicomHeader dh = fileManager.getDicomHeader();
            // classify by patient name, patient id, birth date and modality
            Vector key = (VectorUtilities.toVector(
                    new Object[] {dh.getTLVString(1048592),
                                  dh.getTLVString(1048608),
                                  (util_2.getDicomStringFromDateCalendar(
                                   (Calendar)dh.getTlvValue(
                                   1048624), 1)),
                                  dh.getTLVString(524384),
                    }));
            // Search if it is already in (create vector if needed) ...
            Vector filesForThisKey = (Vector) map.get(key);
            // Vector equality and hash code are based on their elements, so files with equal key
            // values share one list.
            if (filesForThisKey == null) {
                filesForThisKey = new Vector();
                map.put(key, filesForThisKey);
            }
            // ... and add it
            filesForThisKey.addElement(file);
        }
        // Open Dicom files, each group in a separate viewer
        Enumeration enumeration = map.keys();
        // Starting at -1 makes the first group use openSubmodels[0]. The number of groups never
        // exceeds the number of files, so the index stays in range.
        int count = -1;
        while (enumeration.hasMoreElements()) {
            Vector key = (Vector) enumeration.nextElement();
            count++;
            if (cancelMonitor != null && cancelMonitor.isCanceled()) {
                break;
            }
            // The key holds, in order, the name, the identifier, the date string and the modality,
            // as built in the classification loop.
            Patient patient = new Patient((String) key.elementAt(0),
                    new PersonIdentifier((String) key.elementAt(1)),
                    util_2.getCalendarFromDicomString((String) key.elementAt(2),
                    1));

            String modality = (String) key.elementAt(3);

            Vector files = (Vector) map.get(key);
            DicomDirBrowser.openFiles(files, patient,
                    modality,
                    null,
                    layersPath.getAbsolutePath(), true, imageInstanceLoader,
                    openSubmodels[count], cancelMonitor);
        }
        // Returns true even when canceled or when a group fails to open, because the result of
        // openFiles is not checked.
        return true;
    }

    /**
     * Finds all DICOM files in the given directory corresponding to
     * the given list of dicom headers.
     *
     * @param dicomHeaders the {@link Vector} of {@link dicomHeader} instances
     * corresponding to SR references to find in the given directory
     * @param path the directory to search
     * @param notFoundHeaders instances of files that could not be found
     * @param progressModel model to set the progress of this long running task,
     * can be null when no progress is needed
     * @param cancelMonitor this {@link ICancelMonitor} can be used to interrupt
     * this method
     *
     * @return the list of {@link File} corresponding to the given
     * dicom headers
     */
    public static Vector findDicomFilesFromInstanceUids(Vector dicomHeaders,
            File path, List notFoundHeaders, BoundedRangeModel progressModel,
            ICancelMonitor cancelMonitor) {
        Vector result = new Vector();
        // Get all files contained in directory/subdir
        Vector files = new Vector();
        FileUtilities.findAllFiles(path, files, cancelMonitor);
        // This is a copy, so removing matched headers does not change the caller's vector.
        Vector searchedHeaders = new Vector(dicomHeaders);
        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.elementAt(i);
            if (cancelMonitor != null && cancelMonitor.isCanceled()) {
                break;
            }
            if (progressModel != null) {
                // Scales the index into the model's range. With min 0, max 20 and 40 files, file
                // 10 sets the value to 10 * 20 / 40 = 5.
                progressModel.setValue(
                        (i * (progressModel.getMaximum() -
                        progressModel.getMinimum()) / files.size()) +
                        progressModel.getMinimum());
            }
            dicomFileManager fileManager = new dicomFileManager(file
                    .getAbsolutePath());
            dicomHeader fileHeader = fileManager.getDicomHeader();
            // check each loaded header against the file
            for (int j = 0; j < searchedHeaders.size(); j++) {
                dicomHeader header = (dicomHeader) searchedHeaders.elementAt(j);
                // Each file matches at most one header, and each header is removed once it
                // matches, so a second file with the same values is not added again.
                if (dicomHeaderMatches(header, fileHeader)) {
                    // if file and loaded header are equal, add the file
                    // and remove the header from the searchedHeaders vector
                    result.addElement(file);
                    searchedHeaders.removeElement(header);
                    break;
                }
            }
        }
        // Whatever is left are the headers no file matched, including all those left unchecked
        // after a cancel.
        if (notFoundHeaders != null) {
            notFoundHeaders.addAll(searchedHeaders);
        }
        return result;
    }

    /**
     * Returns <code>true</code> if all tlvs in <code>header</code> are
     * present in <code>fileheader</code> and have same values.
     */
    private static boolean dicomHeaderMatches(dicomHeader header,
            dicomHeader fileHeader) {
        List<dicomTLV> tlvs = header.getTlvs();
        for (dicomTLV tlv : tlvs) {
            // Only the tags present in the searched header are compared, so a header with only UID
            // tags matches any file carrying the same UIDs, whatever else the file holds.
            dicomTLV fileTlv = fileHeader.getTLV(tlv.getTag());
            if (fileTlv == null) {
                return false;
            }
            // A null value in the searched header matches only a file tag whose value is null too.
            if (tlv.getValue() == null && fileTlv.getValue() != null) {
                return false;
            }
            if (!tlv.getValueFromVR().equals(fileTlv.getValueFromVR())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clean() {
    }
}
