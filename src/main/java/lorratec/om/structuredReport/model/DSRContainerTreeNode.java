/*
 * Holds the continuity-of-content setting of a container item, the node class the factory builds
 * for value type 14, which the document root must also have. readContentItem converts the string
 * from tag 4235344 to an int through Types.continuityOfContents, and the getters and toString map
 * that int back to a name.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.System_Out_Display;

public class DSRContainerTreeNode extends DSRDocumentTreeNode {
    private int continuityOfContent;

    public DSRContainerTreeNode(int nodeType,String location) {
        super(nodeType,location);
        // -1 until readContentItem assigns the converted value.
        continuityOfContent=-1;
    }

    @Override
    protected boolean readContentItem(dicomHeader header) {
        String continuityOfContentString=Types.getStringValueFromDataSet(header,4235344);
        // A missing or empty string and a value the type table rejects both fail the read, each
        // with its own logged message.
        if (continuityOfContentString==null || continuityOfContentString.isEmpty() ) {
            System_Out_Display.addSaveError("DSRContainerTreeNode: cannot find :"+DicomTlvTags.getName(4235344));
            return false;
        }
        continuityOfContent=Types.continuityOfContents.getType(continuityOfContentString);
        if (!Types.continuityOfContents.isValid(continuityOfContent)) {
            System_Out_Display.addSaveError("DSRContainerTreeNode: wrong continuity of content:"+continuityOfContentString);
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return super.toString()+" "+Types.continuityOfContents.getName(continuityOfContent);
    }
    public int getContinuityOfContent() {return continuityOfContent;}
    public String getContinuityOfContentNickname() {return Types.continuityOfContents.getName(continuityOfContent);}
}
