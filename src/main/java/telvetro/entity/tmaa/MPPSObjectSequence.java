/*
 * Collects MPPSObject instances under a given instance UID and class UID and reports a combined
 * view of them. Objects are kept with the most recently added first. The sequence status is the
 * highest-ranked MppsStatus among them, and attribute lookups try the object holding that status
 * before the others.
 */
package telvetro.entity.tmaa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;

public class MPPSObjectSequence {

    private List<MPPSObject> objects = new ArrayList<MPPSObject>();
    private String mppsInstanceUid;
    private String mppsClassUid;

    protected MPPSObjectSequence(String mppsInstanceUid, String mppsClassUid) {
        this.mppsInstanceUid = mppsInstanceUid;
        this.mppsClassUid = mppsClassUid;
    }

    public String getSopInstanceIuid() {
        return mppsInstanceUid;
    }

    public void add(MPPSObject obj) {
        // Inserts at the front, so the list runs from the most recently added object to the
        // oldest; getLastObject relies on this order to break ties.
        objects.add(0, obj);
    }

    public boolean isEmpty() {
        return objects.isEmpty();
    }

    /**
     * Picks the object with the highest status ordinal, and on a tie the one earlier in the list,
     * which is the newer one. Example: adding A (IN_PROGRESS), B (COMPLETED), then C (IN_PROGRESS)
     * gives [C, B, A]; the scan takes C, then B, and returns B. When every status is UNKNOWN, the
     * newest object is returned.
     */
    public MPPSObject getLastObject() {
        if (!isEmpty()) {
            MPPSObject.MppsStatus stat = MPPSObject.MppsStatus.UNKNOWN;
            MPPSObject result = objects.get(0);
            for (MPPSObject obj : objects) {
                MPPSObject.MppsStatus status = obj.getStatus();
                if (status.ordinal() > stat.ordinal()) {
                    stat = status;
                    result = obj;
                }
            }
            return result;
        } else {
            return null;
        }
    }

    public List<MPPSObject> getObjects() {
        return Collections.unmodifiableList(objects);
    }

    /**
     * Deletes each object's file but leaves the objects in the list, so isEmpty and getObjects are
     * unchanged.
     */
    public void delete() {
        for (MPPSObject obj : objects) {
            obj.delete();
        }
    }

    public Vector<String> getOnlineInfoRow(int[] infoTags) {
        Vector<String> row = new Vector<String>();
        // The first cell is the object count; an empty sequence yields only that cell, otherwise
        // the row has one cell per tag plus the last object's path, infoTags.length + 2 cells in
        // all.
        row.add(String.valueOf(objects.size()));
        if (!objects.isEmpty()) {
            for (int infoTag : infoTags) {
                // (0040,0252) Performed Procedure Step Status
                if (infoTag==4194898) {
                    // The status cell uses the ranking across all objects rather than the value
                    // from a single header.
                    row.add(getStatus().getDicomValue());
                } else {
                    dicomTLV tlv = getTlv(infoTag);
                    if (tlv!=null) {
                        row.add(tlv.getValueAsString());
                    } else {
                        row.add("");
                    }
                }
            }

            //Add MPPSObject file path (the last) at the end for further info
            MPPSObject obj = getLastObject();
            row.add(obj.getFileName());
        }
        return row;
    }

    public MPPSObject.MppsStatus getStatus() {
        // UNKNOWN for an empty sequence, otherwise the highest ordinal among all objects.
        MPPSObject.MppsStatus result = MPPSObject.MppsStatus.UNKNOWN;
        for (MPPSObject obj : objects) {
            MPPSObject.MppsStatus status = obj.getStatus();
            if (status.ordinal() > result.ordinal()) {
                result = status;
            }
        }
        return result;
    }

    public dicomTLV getTlv(int tag) {
        // getLastObject is searched first, then every object in list order, so that object is
        // visited twice; the first header that contains the tag wins.
        ArrayList<MPPSObject> toParse = new ArrayList<MPPSObject>();
        MPPSObject lastObject = getLastObject();
        if (lastObject!=null) {
            toParse.add(lastObject);
        }
        toParse.addAll(objects);

        for (MPPSObject obj : toParse) {
            if (obj.getDicomHeader()!=null) {
                dicomTLV findATLV = obj.getDicomHeader().findATLV(tag);
                if (findATLV!=null) {
                    return findATLV;
                }
            }
        }
        return null;
    }

    public List<dicomHeader> getDicomHeaders() {
        List<dicomHeader> headers = VectorUtilities.collect(objects, new Operation<MPPSObject, dicomHeader>() {
            @Override
            public dicomHeader perform(MPPSObject object) {
                return object.getDicomHeader();
            }
        });
        return headers;
    }

    public String getSopClassUID() {
        return mppsClassUid;
    }


}
