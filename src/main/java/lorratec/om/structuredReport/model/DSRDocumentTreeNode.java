/*
 * Models one content item of a structured report tree and reads it, and recursively its children,
 * from a dataset header. read first takes the observation date-time and walks the content
 * sequence, turning each item into a child of the subclass chosen by its value type. It then reads
 * the concept name and calls readContentItem, which subclasses override to read their own value.
 * Children go through the same steps with a dotted position string as prefix, so nested items get
 * locations such as "1.2.3"; by-reference items only have readContentItem called.
 */
package lorratec.om.structuredReport.model;

import java.util.Enumeration;
import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.types.RelationShipTypes;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.IFunctionProperties;

public class DSRDocumentTreeNode implements IFunctionProperties {
    private String location;
    private Vector children=new Vector();
    /**
     * The factory passes each child's relationship type here, and DSRDocumentTree passes 1 for the
     * root.
     */
    private final int nodeType;          // RelationShipType
    /**
     * Assigned on the parent by readContentSequence for each child item in turn, so after a read
     * it holds the type of the last child that got that far.
     */
    private int relationshipType;
    /**
     * Set by the factory through setValueType right after construction; the root built by
     * DSRDocumentTree never gets setValueType and keeps 0.
     */
    private int valueType;

    private DSRCodedEntryValue ConceptName=new DSRCodedEntryValue();
    private String ObservationDateTime;

    public DSRDocumentTreeNode(int nodeType,String location) {
        this.nodeType=nodeType;
        this.location=location;
    }

    /**
     * Final, so every subclass reads through the same steps and customises only readContentItem.
     */
    public final boolean read(dicomHeader header) {
        return readSRDocumentContentModule(header);
    }

    private boolean readSRDocumentContentModule(dicomHeader header) {
        // The root's children are numbered under "1", giving "1.1", "1.2" and so on, whatever
        // location the root itself was given.
        if (!readDocumentRelationshipMacro(header,"1"))
            return false;
        if (!readDocumentContentMacro(header))
            return false;
        return true;
    }

    private boolean readDocumentRelationshipMacro(dicomHeader header,String posString) {
        ObservationDateTime=header.getTLVString(4235314);
        if (!readContentSequence(header,posString))
            return false;
        return true;
    }

    private boolean readContentSequence(dicomHeader header,String posString) {
        // A missing content sequence marks a leaf and succeeds; a sequence whose item list is null
        // fails.
        dicomTLV contentSeq=header.findATLV(4237104);
        if (contentSeq==null)
            return true; // content sequence is optional
        Vector items=contentSeq.getItems();
        if (items==null)
            return false;
        for (int i=0;i<items.size();i++) {
            dicomHeader itemHeader=(dicomHeader)items.elementAt(i);
            // Example: posString "1.2" and i=2 give "1.2.3"; an empty posString gives just "3".
            String position=posString;
            if (position!=null &&!position.isEmpty())
                position+=".";
            position+=(i+1);

            // check relationship
            String relationShipTypeString=itemHeader.getTLVString(4235280);
            // A missing or unknown relationship type aborts the whole sequence and keeps the
            // children added so far, whereas the checks further down skip only the current item.
            if (relationShipTypeString==null || relationShipTypeString.isEmpty()) {
                System_Out_Display.addSaveError("DSRDocumentTreeNode: no relationshipType defined in "+position);
                return false;
            }
            relationshipType=Types.relationshipTypes.getType(relationShipTypeString);
            if (!Types.relationshipTypes.isValid(relationshipType)) {
                System_Out_Display.addSaveError("DSRDocumentTreeNode: invalid relationshipType '"+relationShipTypeString+"' in "+position);
                return false;
            }

            // first check for RerencedContentItemIdentifier: IF present -> create a "Document Content Reference" node
            // If not, check for value type
            dicomTLV referencedContentItemIdendifierTlv=itemHeader.findATLV(4250483);
            if (referencedContentItemIdendifierTlv!=null) {
                // The integer check only validates; DSRByReferenceTreeNode reads the value itself
                // later.
                try {
                    // valid integer?
                    referencedContentItemIdendifierTlv.getIntThrowing();
                } catch(NumberFormatException e) {
                    System_Out_Display.addSaveError("DSRDocumentTreeNode: invalid RefContentItemIdentifier'"+referencedContentItemIdendifierTlv+"' in "+position);
                    continue;
                }
                // 15 is the value type the factory maps to DSRByReferenceTreeNode, whose
                // readContentItem always returns true.
                DSRDocumentTreeNode node=createAndAppendNewNode(relationshipType,15,position);
                if (node==null) {
                    System_Out_Display.addSaveError("DSRDocumentTreeNode: impossible to create node in "+position);
                }
                else
                    node.readContentItem(itemHeader);
            }
            else {
                // get value type and validate
                String valueTypeString=itemHeader.getTLVString(4235328);
                if (valueTypeString==null || valueTypeString.isEmpty()) {
                    System_Out_Display.addSaveError("DSRDocumentTreeNode: no valueType in "+position);
                    continue;
                }
                int thisValueType=Types.valueTypes.getType(valueTypeString);
                if (!Types.valueTypes.isValid(thisValueType)) {
                    System_Out_Display.addSaveError("DSRDocumentTreeNode: unsupported value type'"+valueTypeString+"' in "+position);
                    continue;
                }
                // Children are appended before being read, so a child whose relationship macro
                // fails stays in the tree without its concept name or value.
                DSRDocumentTreeNode node=createAndAppendNewNode(relationshipType,thisValueType,position);
                // Recursion happens here: the child reads its own content sequence with its
                // position as prefix, then its concept name and value.
                if (!node.readDocumentRelationshipMacro(itemHeader,position))
                    continue;
                node.readDocumentContentMacro(itemHeader);
            }
        } // for
        return true;
    }

    protected boolean readContentItem(dicomHeader header) {return true;}

    /**
     * Appends the factory's node to this node's children and returns it so the caller can read
     * into it.
     */
    private DSRDocumentTreeNode createAndAppendNewNode(int relationshipType,int valueType,String location) {
        DSRDocumentTreeNode node=createDocumentTreeNode(relationshipType,valueType,location);
        if (node!=null)
            children.addElement(node);
        return node;
    }

    private DSRDocumentTreeNode createDocumentTreeNode(int relationshipType,int valueType,String location) {
        DSRDocumentTreeNode node=null;
        // Maps value type numbers to node classes; the number is then stored on the node through
        // setValueType so getValueType reports it.
        switch(valueType) {
            case 1:          node=new DSRTextTreeNode(relationshipType,location); break;
            case 2:          node=new DSRCodeTreeNode(relationshipType,location); break;
            case 3:          node=new DSRNumTreeNode(relationshipType,location); break;
            case 4:          node=new DSRDateTimeTreeNode(relationshipType,location); break;
            case 5:          node=new DSRDateTreeNode(relationshipType,location); break;
            case 6:          node=new DSRTimeTreeNode(relationshipType,location); break;
            case 7:          node=new DSRUIDRefTreeNode(relationshipType,location); break;
            case 8:          node=new DSRPNameTreeNode(relationshipType,location); break;
            case 9:          node=new DSRSCoordTreeNode(relationshipType,location); break;
            case 10:         node=new DSRTCoordTreeNode(relationshipType,location); break;
            case 11:         node=new DSRCompositeTreeNode(relationshipType,location); break;
            case 12:         node=new DSRImageTreeNode(relationshipType,location); break;
            case 13:         node=new DSRWaveformTreeNode(relationshipType,location); break;
            case 14:         node=new DSRContainerTreeNode(relationshipType,location); break;
            case 15:         node=new DSRByReferenceTreeNode(relationshipType,location); break;
            default:
                System_Out_Display.addSaveError("DSRDocumentTreeNode: imopssible to create node for "+valueType);
        }
        node.setValueType(valueType);
        return node;
    }

    private boolean readDocumentContentMacro(dicomHeader header) {
        // The concept name is read first; only readContentItem's result decides whether this step
        // succeeds.
        ConceptName.readSequence(header, 4235331);
        if (!readContentItem(header))
            return false;
        return true;
    }

    public Enumeration getChildren() {return children.elements();}

    public int getValueType() {return valueType;}
    public String getValueTypeName() {return Types.valueTypes.getName(valueType);}
    public String getValueTypeNickname() {return Types.valueTypes.getNickname(valueType);}

    public String toString() {
        String s=getClass().getName()+"-";
        // Produces the class name, "-", the relationship name, the value type name, and the
        // concept name in brackets only when it has a non-empty code value.
        s+=Types.relationshipTypes.getName(getNodeType())+" :";
        s+=Types.valueTypes.getName(getValueType())+" :";
        if (!ConceptName.isEmpty())
            s+="["+ConceptName.toString()+"] ";
        return s;
    }

    public DSRCodedEntryValue getConceptName() {return ConceptName;}
    public int getNodeType()                   {return nodeType;}
    public String getNodeTypeName()            {return Types.relationshipTypes.getName(nodeType);}
    public String getNodeTypeNickname()        {return RelationShipTypes.getRelationshipNickname(nodeType);}
    public String getObservationDateTime()     {return ObservationDateTime;}
    public int getRelationshipType()           {return relationshipType;}
    public String getCategory() {return "Node";}
    public String getLocation() {return location;}
    public void setLocation(String location) {this.location=location;}

    /**
     * Counts the parts getTokensHE returns for the location split on ".", so "1.2.3" gives level
     * 3.
     */
    public int getLevel() {return StringUtilities.getTokensHE(location, ".").length;}
    public void setValueType(int valueType) {this.valueType=valueType;}
}
