package lorratec.patientModifications;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.util.ExtOnlyFilter;
import lorratec.util.FileUtilities;

public abstract class AbstractFilePatientModificationsReader extends AbstractPatientModificationsReader {
	/**
	 * the logger
	 */
	private static final Logger LOGGER  = LoggerFactory.getInstance().getDefaultLogger();
    // directory which must be watched for changes
    protected String inputDirectory = null;
    // directory from which files must be moved
    protected String moveFromDirectory = null;
    // extension of the files that must be taken into accout
    protected String fileExtension = null;

    abstract public Vector readFile(String name);

    /**
     * Allows to check the values and to return the modifications
     * Take into account new files in a directory
     *
     * @return Vector of edited PM_ObjectURL
     */
    public Vector<PM_ObjectURL> checkNewInfo() {
        Vector newOnes = new Vector();
        // 1. move the files from the tomove directory (if wanted)
        if (moveFromDirectory != null && !moveFromDirectory.isEmpty()) {
            moveFiles(new ExtOnlyFilter(fileExtension),
                    moveFromDirectory,
                    inputDirectory);
        }
        // 2. get the list of all the files in the input directory
        // Must be sorted, in order to be sure that the last version of a file is taken into account
        File[] list = null;
        try {
            list = FileUtilities.listOfSortedFiles(new File(inputDirectory),
                    new ExtOnlyFilter(fileExtension),
                    FileUtilities.FileSortCriterion.SORT_LAST_MODIF_DATE);
            if (list == null || list.length == 0) {
                return newOnes;
            }
        } catch (Throwable t) {
            LOGGER.error("Impossible to list input directory [" + inputDirectory + "]",t);
            // Returning null, unlike the empty vector above, tells the caller that listing failed
            // rather than that there was nothing new.
            return null;
        }
        // 3. loop on the files
        File f = null;
        Vector objects = null;
        PM_ObjectURL object = null;
        for (int i = 0; i < list.length; i++) {
            try {
                // 3-1 get the file
                f = list[i].getCanonicalFile();
                // 3-2 check if it is an object already read
                if (objectURLs.containsKey(f.getPath())) {
                    continue;
                }
                // 3-3 new file, read it
                objects = readFile(f.getPath());
                // An unreadable or empty file is not recorded, so it is read again on the next
                // check.
                if (objects == null || objects.isEmpty()) {
                    continue;
                }
                // 3-4 add the object into the list of modified objects
                object = (PM_ObjectURL)objects.elementAt(0);
                // The count stored is the number of objects read from the file, and
                // removeFromTables decrements it once per object. It is keyed by the first
                // object's URL, which must equal the canonical path for the check above to match.
                objectURLs.put(object.getObjectURL(),
                        Integer.valueOf(objects.size()));
                for (int j = 0; j < objects.size(); j++) {
                    object = (PM_ObjectURL)objects.elementAt(j);
                    newOnes.addElement(object);
                }
            } catch (Throwable t) {
                // A failing file is logged and skipped so the remaining files are still processed.
                LOGGER.error("Error in reading file #" + i,t);
            }
        }
        return newOnes;
    }

}
