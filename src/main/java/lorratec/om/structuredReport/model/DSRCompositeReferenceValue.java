/*
 * Holds a SOP class UID and SOP instance UID read from the first item of the sequence with tag
 * 528793; DSRCompositeTreeNode delegates its reading and UID getters to this class.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.Types;

public class DSRCompositeReferenceValue {

    private String SOPClassUID;
    private String SOPInstanceUID;

    // read the unspecified sequence "Referenced SOP Sequence"
    public boolean readSequence(dicomHeader header) {
        Vector items=Types.getSequenceFromDataset(header,528793);
        // Unlike DSRCodedEntryValue, an absent or empty sequence here makes the read fail.
        if (items!=null && !items.isEmpty()) {
            // first element is what we want to read...
            dicomHeader itemHeader=(dicomHeader)items.firstElement();
            if (!readItem(itemHeader))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Both UIDs must be non-empty; the class UID stays stored even when the instance UID then
     * fails, and isEmpty checks both.
     */
    protected boolean readItem(dicomHeader header) {
        SOPClassUID=Types.getStringValueFromDataSet(header,528720);
        if (SOPClassUID==null || SOPClassUID.isEmpty()) {
            return false;
        }
        SOPInstanceUID=Types.getStringValueFromDataSet(header,528725);
        if (SOPInstanceUID==null || SOPInstanceUID.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "class: "+SOPClassUID+", instance "+SOPInstanceUID;
    }

    public boolean isEmpty() {return SOPClassUID==null || SOPClassUID.isEmpty() || SOPInstanceUID==null || SOPInstanceUID.isEmpty();}
    public String getSOPClassUID() {return SOPClassUID;}
    public String getSOPInstanceUID() {return SOPInstanceUID;}
}
