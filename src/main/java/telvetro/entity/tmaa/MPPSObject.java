/*
 * Wraps one MPPS DICOM file: the constructor parses its header through dicomFileManager and keeps
 * a clone of it. It then reads the file a second time to get the instance and class UIDs, and
 * throws IllegalArgumentException when either is missing. The working header answers the status
 * and Performed Series Sequence queries, and onSeriesTreated removes series items through it,
 * while getDicomHeader hands out the clone. MPPSObjectSequence groups these objects and ranks them
 * by the declaration order of the MppsStatus constants.
 */
package telvetro.entity.tmaa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Vector;

import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

/**
 * Helper class for a DICOM object MPPS
 */
public class MPPSObject {


    private File file;

    /**
     * Clone taken right after parsing and returned by getDicomHeader; getStatus, concernsSeries,
     * onSeriesTreated and getImageUIDs all read myDicomHeader instead.
     */
    private dicomHeader originalDicomHeader;

    private dicomHeader myDicomHeader;

    private String iuid;

    private String classIuid;



    /**
     * Declaration order is a ranking: MPPSObjectSequence compares ordinals, so UNKNOWN <
     * IN_PROGRESS < DISCONTINUED < COMPLETED, and reordering the constants changes which status
     * and which object a sequence reports.
     */
    public enum MppsStatus {
        UNKNOWN("UNKNOWN"),
        /**
         * The dicomValue strings are the exact text matched against the trimmed (0040,0252) value;
         * this one contains a space, not an underscore.
         */
        IN_PROGRESS("IN PROGRESS"),
        DISCONTINUED("DISCONTINUED"),
        COMPLETED("COMPLETED");
        
        private final String dicomValue;

        MppsStatus(String dicomValue) {
            this.dicomValue = dicomValue;
        }

        public String getDicomValue() {
            return dicomValue;
        }
    }

    /**
     * Every check runs before the throw, so both a missing instance UID and a missing class UID
     * are logged before one IllegalArgumentException reports them together; an IOException while
     * reading also ends in that exception.
     */
    public MPPSObject(File file) throws IllegalArgumentException {
        System_Out_Display.addSaveMsg("MPPSObject: reading MPPS file "+((file!=null)?file.getAbsolutePath():file));
        this.file = file;
        dicomFileManager dfm = new dicomFileManager(file, true);
        myDicomHeader = dfm.getDicomHeader();
        // Cloned right after parsing, before onSeriesTreated can remove any items through
        // myDicomHeader.
        originalDicomHeader = (dicomHeader) myDicomHeader.clone();

        boolean validMPPS = true;

        //try getting iuid
        try {
            // The UIDs come from a separate pass over the file through the static findATLV, not
            // from the header that was just parsed.
            RandomAccessFile raf = new SentinelRandomAccessFile(file, "r");
            //try with Affected SOP Instance UID (0000,1000)
            dicomTLV affectedTLV = dicomHeader.findATLV(4096, raf);
            if (affectedTLV!=null) {
                String affected = affectedTLV.getString();
                iuid = affected;
            } else {
                // try with Requested SOP Instance UID (0000,1001)
                dicomTLV requestedTLV = dicomHeader.findATLV(4097, raf);
                if (requestedTLV!=null) {
                    String requested = requestedTLV.getString();
                    iuid = requested;
                }
            }
            // A present but empty Affected value is kept and counts as missing here; the Requested
            // tag is only tried when the Affected tag is absent.
            if (iuid==null || iuid.isEmpty()) {
                validMPPS = false;
                System_Out_Display.addSaveError("MPPSObject: No AffectedSOPInstanceUID nor RequestedSOPInstanceUID found in MPPS file "+file.getAbsolutePath());
            }

            //try getting class iuid with Affected SOP Class UID (0000,0002)
            dicomTLV affectedClassTLV = dicomHeader.findATLV(2, raf);
            if (affectedClassTLV!=null) {
                String affected = affectedClassTLV.getString();
                classIuid = affected;
            } else {
                // try with Requested SOP Class UID (0000,0003)
                dicomTLV requestedClassTLV = dicomHeader.findATLV(3, raf);
                if (requestedClassTLV!=null) {
                    String requested = requestedClassTLV.getString();
                    classIuid = requested;
                }
            }
            if (classIuid==null || classIuid.isEmpty()) {
                validMPPS = false;
                System_Out_Display.addSaveError("MPPSObject: No AffectedSOPClassUID nor RequestedSOPClassUID found in MPPS"+file.getAbsolutePath());
            }

            raf.close();
        } catch (IOException e) {
            System_Out_Display.addSaveError("MPPSObject: error while reading file " + ((file != null) ?file.getAbsolutePath() : file) + " :" + e.getMessage());
            validMPPS=false;
        }

        if (!validMPPS) {
            throw new IllegalArgumentException("Basic information is missing from DICOM file.");
        }
    }


    /**
     * @return the status of the MPPS
     */
    public MppsStatus getStatus() {
        // (0040,0252) Performed Procedure Step Status
        String status = (String) myDicomHeader.getTlvValue(4194898);
        if (status == null) {
            return MppsStatus.UNKNOWN;
        }
        for (MppsStatus st : MppsStatus.values()) {
            // The value is trimmed before matching, so a padded "COMPLETED " maps to COMPLETED;
            // any other text, including a different letter case, falls through to UNKNOWN.
            if (status.trim().equals(st.getDicomValue())) {
                return st;
            }
        }
        return MppsStatus.UNKNOWN;
    }

    protected String getStatusString() {
        MppsStatus status = getStatus();
        return status.getDicomValue();
    }

    /**
     * @param seriesIUID the series IUID
     * @return true if this MPPS concerns and acquired series of the requested series
     */
    public boolean concernsSeries(String seriesIUID) {
        // (0040,0340) Performed Series Sequence
        dicomTLV attrSeq = myDicomHeader.findATLV(4195136);
        if (attrSeq != null) {
            Vector<Vector<dicomTLV>> related = attrSeq.getRelatedTLV();
            if (related != null) {
                // Each sequence item is a Vector of TLVs; the first item whose (0020,000E) value
                // equals seriesIUID exactly returns true, so a null seriesIUID never matches.
                for (List<dicomTLV> item : related) {
                    // (0020,000E) Series Instance UID
                    String mySeriesIUID = (String) dicomHeader.getTlvValue(2097166, (Vector) item);
                    if (mySeriesIUID != null && mySeriesIUID.equals(seriesIUID)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param seriesIUID the series IUID
     * @return true if the MPPS concerns the requested series and if there are no more series
     * concerning this MPPS
     */
    public boolean onSeriesTreated(String seriesIUID) {
        // Set to true only right after a removal leaves the sequence with no items; with no match,
        // or no sequence at all, the method returns false.
        boolean empty=false;
        dicomTLV attrSeq = myDicomHeader.findATLV(4195136);
        if (attrSeq != null) {
            Vector<Vector<dicomTLV>> related = attrSeq.getRelatedTLV();
            if (related != null) {
                for (int i=0;i<related.size();i++) {
                    List<dicomTLV> item = related.get(i);
                    String mySeries = (String) dicomHeader.getTlvValue(2097166,(Vector)item);
                    if (mySeries != null && mySeries.equals(seriesIUID)) {
                        // Removes the matching item from the Vector returned by getRelatedTLV,
                        // then checks whether that Vector is now empty.
                        related.remove(item);
                        if (related.isEmpty()) {
                            empty = true;
                        }
                    }
                }
            }
        }
        return empty;
    }

    /** delete the MPPS from hardrive
     *
     */
    protected void delete() {
        // The boolean from File.delete is not checked, and getFileName still returns the path
        // afterwards.
        file.delete();
    }

    /**
     * @return the iuid related to this MPPS
     */
    protected String getIUID() {
        return iuid;
    }

    /**
     * Returns the Referenced SOP Instance UIDs of the first series item matching seriesIUID, in
     * item order. The list is empty when that item has no Referenced Image Sequence, and the
     * result is null when no item matches or the Performed Series Sequence is absent.
     */
    protected List<String> getImageUIDs(String seriesIUID) {
        dicomTLV attrSeq = myDicomHeader.findATLV(4195136);
        if (attrSeq != null) {
            Vector<Vector<dicomTLV>> related = attrSeq.getRelatedTLV();
            if (related != null) {
                for (List<dicomTLV> item : related) {
                    String mySeries = (String) dicomHeader.getTlvValue(2097166,(Vector)item);
                    if (mySeries != null && mySeries.equals(seriesIUID)) {
                        List<String> images = new Vector<String>();
                        // (0008,1140) Referenced Image Sequence
                        dicomTLV refImages = dicomHeader.findTLVInVector(528704,(Vector)item);
                        if (refImages!=null) {
                            Vector<Vector<dicomTLV>> related2 = refImages.getRelatedTLV();
                            if (related2!=null) {
                                for (List<dicomTLV> item2 : related2) {
                                    // (0008,1155) Referenced SOP Instance UID
                                    String refImage = (String) dicomHeader.getTlvValue(528725,(Vector)item2);
                                    // An item without (0008,1155) adds a null entry, so the list
                                    // size equals the number of referenced image items.
                                    images.add(refImage);
                                }
                            }
                        }
                        return images;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the clone taken in the constructor, not the working header that the other queries
     * read.
     */
    public dicomHeader getDicomHeader() {
        return originalDicomHeader;
    }

    /**
     * @return the SOPInstanceUID
     */
    public String getSopInstanceUID() {
        // Affected then Requested SOP Instance UID
        int[] possibleTags = {4096, 4097};
        // Searches the cloned header rather than the file, Affected first; a present Affected tag
        // is returned even when its value is empty.
        for (int tag : possibleTags) {
            dicomTLV tlv = getDicomHeader().findATLV(tag);
            if (tlv != null) {
                return tlv.getString();
            }
        }
        System_Out_Display.addSaveError("no SOP Instance UID found in MPPS object");
        return null;
    }

    public String getFileName() {
        return file.getAbsolutePath();
    }

    public String getClassIuid() {
        return classIuid;
    }
}
