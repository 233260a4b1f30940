/*
 * Wraps a DSRCompositeReferenceValue for the node created for value type 11, so its read succeeds
 * only when the referenced SOP sequence yields both UIDs.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.properties.IFunctionProperties;

public class DSRCompositeTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {

    DSRCompositeReferenceValue value =new DSRCompositeReferenceValue();

    public DSRCompositeTreeNode(int nodeType,String location) {
        super(nodeType,location);
    }

    @Override
    protected boolean readContentItem(dicomHeader header) {
        return value.readSequence(header);
    }

    public String getSOPClassUID()    {return value.getSOPClassUID();}
    public String getSOPInstanceUID() {return value.getSOPInstanceUID();}

    @Override
    public String getCategory() {
        return "compositeNode";
    }

    /**
     * Looks up the document nickname registered for the referenced SOP class UID, so it needs
     * readContentItem to have filled the value first.
     */
    public String getReferencedModality() {
        return Types.documentTypes.getDocumentNickname(getSOPClassUID());
    }
}
