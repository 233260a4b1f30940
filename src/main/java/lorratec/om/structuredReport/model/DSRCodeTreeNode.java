/*
 * Holds a content item whose value is a coded entry read from the sequence with tag 4235624; the
 * parent's reader creates it for value type 2 and then reads into it.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.util.properties.IFunctionProperties;

public class DSRCodeTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {

    DSRCodedEntryValue value=new DSRCodedEntryValue();

    public DSRCodeTreeNode(int nodeType,String location) {
        super(nodeType,location);
    }

    @Override
    protected boolean readContentItem(dicomHeader header) {
        // An absent or empty sequence still counts as success and leaves the value empty.
        if (!value.readSequence(header, 4235624))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return super.toString()+" :"+value;
    }
    public DSRCodedEntryValue getValue() {return value;}
    public String getCategory() {
        return "nodecode";
    }
}
