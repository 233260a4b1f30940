/*
 * Holds a content item that points at another item instead of carrying a value. Its identifier tag
 * values are joined with '.' into one string, and the parent's content-sequence reader calls only
 * readContentItem on it, so it gets no concept name, observation date or children.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.StringUtilities;
import lorratec.util.properties.IFunctionProperties;

public class DSRByReferenceTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {

    String referencedContentItem;

    public DSRByReferenceTreeNode(int nodeType, String location) {
        super(nodeType, location);
    }

    @Override
    protected boolean readContentItem(dicomHeader header) {
        referencedContentItem="";
        dicomTLV tlv=header.findATLV(4250483);
        if (tlv!=null) {
            Vector vals=Types.getValuesFromVR(tlv);
            if (vals!=null)
                referencedContentItem=StringUtilities.concatenateStrings(vals, ".");
        }
        // Always succeeds; a missing tag or a null value list leaves the empty string set above.
        return true;
    }
    public String getReferencedContentItem() {return referencedContentItem;}

}
