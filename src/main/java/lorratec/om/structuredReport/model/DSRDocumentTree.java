/*
 * Reads a structured report's content tree from a dataset header, starting at the root content
 * item. read records the document type, then checks that the root's value type maps to 14, the
 * number the node factory turns into a container node. It then builds the root node and lets the
 * root's recursive read fill in the children.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.RelationShipTypes;
import lorratec.om.structuredReport.types.Types;
import lorratec.om.structuredReport.types.ValueTypes;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.IFunctionProperties;

public class DSRDocumentTree extends DSRTree implements IFunctionProperties {
    private int documentType;

    public boolean read(dicomHeader header,int documentType) {
        this.documentType=documentType;
        // A missing root value type, or any type other than 14, fails with a logged message before
        // any node is created.
        String valueType=header.getTLVString(4235328);
        if (valueType==null || valueType.isEmpty()) {
            System_Out_Display.addSaveMsg("ValueType attribute for root content item is missing");
            return false;
        }
        int type=Types.valueTypes.getType(valueType);
        // "ROOT" should always be a CONTAINER
        if (type==14) {
            ValueTypes valueTypes=Types.valueTypes;
        }
        else {
            System_Out_Display.addSaveMsg("Root content item should always be a CONTAINER, and not "+valueType);
            return false;
        }
        RelationShipTypes relationshipTypes=Types.relationshipTypes;
        DSRDocumentTreeNode node=new DSRDocumentTreeNode(1,"0");
        // The root is added to the inherited nodes list before it is read, so it stays there even
        // when read returns false.
        nodes.addElement(node);
        if (!node.read(header))
            return false;
        return true;
    }

    public int getDocumentType() {return documentType;}

    public String getDocumentTypeNickname() {return Types.documentTypes.getNickname(documentType);}

    public String getCategory() {return "DocumentTree";}
}
