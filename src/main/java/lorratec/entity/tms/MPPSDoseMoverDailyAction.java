/*
 * Daily action that sorts MPPS files from one source directory into two destinations. The
 * constructor reads three directory attributes from its action node, rejects missing or empty
 * values and creates any directory that does not exist. Each perform call parses every entry of
 * the source directory as an MPPSObject. Dose-related ones go to the destination directory; all
 * others, including files that fail to parse, go to the other DICOM directory.
 */
package lorratec.entity.tms;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.entity.tms.dailyactions.DailyAction;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

import telvetro.entity.tmaa.MPPSObject;

/**
 * This class is related to the conf variable 'mpps_dose_mover'.
 * Here are the variables of this action:
 * dose_mpps_directory: directory to read mpps dose (source dir)
 * destination_directory: directory to move dose mpps
 * other_dicom_destination_directory: directory to move non dose mpps
 */
public class MPPSDoseMoverDailyAction extends DailyAction {
    private String doseMPPSDirectory=null;
    private String destinationDirectory=null;
    private String otherDicomFilesDestination=null;

    /**
     * Compared with startsWith, so any class UID that begins with this value counts as MPPS.
     */
    private static final String MPPS_SOP_CLASS_UID = "1.2.840.10008.3.1.2.3.3";

    // DICOM tags whose presence marks an MPPS as dose related (group,element coded on 4 bytes)
    private int[] doseRelatedTags = {0x0040030E, 0x00400300, 0x00400301, 0x00181110, 0x00400306, 0x00400302, 0x00408302, 0x00400303, 0x0018115E, 0x00400310};

    /**
     * Each of the three attributes is checked the same way. An empty value fails, and DOM
     * getAttribute gives an empty string for a missing attribute. An existing path is accepted as
     * is; a missing one is created with mkdirs, and a failed creation also fails construction. XML
     * parsing errors are rethrown as IllegalArgumentException with their message.
     */
    public MPPSDoseMoverDailyAction(XmlUtilities xml) {
        super(xml);
        try {
            Node actionNode = findActionNode(xml);

            doseMPPSDirectory =((Element)actionNode).getAttribute("dose_mpps_directory");
            if (doseMPPSDirectory==null || doseMPPSDirectory.isEmpty()) {
                throw new IllegalArgumentException("mpps_dose_mover action must have a 'dose_mpps_directory' variable defined");
            }
            else {
                File mppsDirFile=new File(doseMPPSDirectory);
                if (!mppsDirFile.exists()) {
                    boolean ok=mppsDirFile.mkdirs();
                    if (!ok)
                        throw new IllegalArgumentException("mpps_dose_mover action must have a 'dose_mpps_directory' variable correctly defined (["+mppsDirFile+"] is wrong)");
                }
            }

            destinationDirectory=((Element)actionNode).getAttribute("destination_directory");
            if (destinationDirectory==null || destinationDirectory.isEmpty()) {
                throw new IllegalArgumentException("mpps_dose_mover action must have a 'destination_directory' variable defined");
            }
            else {
                File destinationDirFile=new File(destinationDirectory);
                if (!destinationDirFile.exists()) {
                    boolean ok=destinationDirFile.mkdirs();
                    if (!ok)
                        throw new IllegalArgumentException("mpps_dose_mover action must have a 'destination_directory' variable correctly defined (["+destinationDirFile+"] is wrong)");
                }
            }

            otherDicomFilesDestination=((Element)actionNode).getAttribute("other_dicom_destination_directory");
            if (otherDicomFilesDestination==null||otherDicomFilesDestination.isEmpty()) {
                throw new IllegalArgumentException("mpps_dose_mover action must have a 'other_dicom_destination_directory' variable defined");
            } else {
                File otherDicomDirFile=new File(otherDicomFilesDestination);
                if (!otherDicomDirFile.exists()) {
                    boolean ok=otherDicomDirFile.mkdirs();
                    if (!ok)
                        throw new IllegalArgumentException("mpps_dose_mover action must have a 'other_dicom_destination_directory' variable correctly defined (["+otherDicomDirFile+"] is wrong)");
                }
            }

        }
        catch (IllegalArgumentException iae) {
            throw iae;
        }
        catch (XmlUtilities.XMLParsingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Entries are handled in the order list returns, which is unspecified, and each one is
     * attempted on its own. The method returns true whenever it does not throw.
     */
    protected boolean perform() throws Exception {
        File sourceDir = new File(doseMPPSDirectory);
        String[] listOfMPPSFiles = sourceDir.list();

        // list gives null when the path is not a readable directory; there is then nothing to
        // move.
        if (listOfMPPSFiles==null)
            return true;

        for (String listOfMPPSFile : listOfMPPSFiles) {
            File currentFile=new File(sourceDir,listOfMPPSFile);
            try {
                MPPSObject mppsObject = new MPPSObject(currentFile);

                if (isMppsDose(mppsObject)) {
                    // It is a DOSE MPPS so we move it :
                    FileUtilities.moveFile(currentFile, new File(destinationDirectory, currentFile.getName()), true);
                    System_Out_Display.addSaveMsg("DoseMPPSDailyAction: files [" + currentFile.getName() + "] moved to destination directory [" + destinationDirectory + "]");
                    // The original is deleted after the move. A failed delete is logged as an
                    // error and the loop goes on.
                    if (!currentFile.delete()) {
                        System_Out_Display.addSaveError("DoseMPPSDailyAction: impossible to delete original file [" + new File(sourceDir, listOfMPPSFile) + "]");
                    }
                }
                else {
                    // If it is not a dose MPPS, move it in the other directory:
                    FileUtilities.moveFile(new File(sourceDir, listOfMPPSFile), new File(otherDicomFilesDestination, listOfMPPSFile), true);
                }

            }
            catch (Throwable t) {
                // If the move to the other directory throws as well, the exception leaves perform
                // and the remaining files are not handled.
                System_Out_Display.addSaveError(t,"DoseMPPSDailyAction: impossible to treat ["+listOfMPPSFile+"] will be moved in "+otherDicomFilesDestination);
                // If it cannot be read, move it to the other directory as well.
                FileUtilities.moveFile(new File(sourceDir, listOfMPPSFile), new File(otherDicomFilesDestination, listOfMPPSFile), true);
            }
        }

        return true;
    }

    /**
     * The class UID must start with MPPS_SOP_CLASS_UID; then the first dose-related tag found in
     * the header gives true. Example: a header with that class UID holding only 0x00400300 misses
     * the first tag and matches on the second. A null class UID returns false without looking at
     * any tag.
     */
    private boolean isMppsDose(MPPSObject mppsObj) {
        String classUid = mppsObj.getClassIuid();

        if (classUid!=null && classUid.startsWith(MPPS_SOP_CLASS_UID)) {
            for (int doseRelatedTag : doseRelatedTags) {

                if (mppsObj.getDicomHeader().findATLV(doseRelatedTag)!=null) {
                    return true;
                }
            }
        }

        return false;
    }

}
