/*
 * Builds an in-memory tree of dictionary nodes from nested XML elements, each node holding an ID,
 * name, description, optional selectable flag, option-set name, its parent and its children.
 * createFromXml reads one element's attributes and child elements, then recurses into every "Node"
 * under its "Children" element, attaching each parsed child before the consistency check runs.
 * Option sets and complete IDs are resolved on demand by walking up the parent chain and asking
 * the dictionary's tree representation for separators and option sets.
 */
package lorratec.om.pathology.tree;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.om.pathology.PathologyClassification;
import lorratec.util.XmlUtilities;

class PathologyDictionaryTreeNode {
    /**
     * Null means the XML gave no usable "selectable" value, so isSelectable() falls back to
     * whether the node has children.
     */
    private Boolean isSelectable = null;
    private String id;
    private String name;
    private String description;
    private List<PathologyDictionaryTreeNode> children = new ArrayList<>();
    private final PathologyClassification dictionary;
    private PathologyDictionaryTreeNode parent;
    private String optionSet;

    public PathologyDictionaryTreeNode(PathologyDictionaryTreeNode parent, PathologyClassification dictionary) {
        this.dictionary = dictionary;
        this.parent = parent;
    }

    public void createFromXml(XmlUtilities xmlUtility, Element xmlElement)
            throws XmlUtilities.XMLParsingException, PathologyClassification.ClassificationParsingException {
        String selectableAttribute = xmlElement.getAttribute("selectable");
        // The comparison ignores case, and any value other than yes or no, including the empty
        // string DOM returns for a missing attribute, leaves the flag null.
        if ("no".equalsIgnoreCase(selectableAttribute)) {
            isSelectable = false;
        } else if ("yes".equalsIgnoreCase(selectableAttribute)) {
            isSelectable = true;
        }
        setDescription(xmlUtility.getElementCData(xmlElement, "Description", true));
        setId(xmlUtility.getElementCData(xmlElement, "Id", false));
        setName(xmlUtility.getElementCData(xmlElement, "Name", true));
        // A missing "options" attribute is stored as an empty string, which getOptionSet treats as
        // unset so the node inherits its parent's option set.
        setOptionSet(xmlElement.getAttribute("options"));
        Element childrenElement = xmlUtility.getElement(xmlElement, "Children", true);
        if (childrenElement != null) {
            List<Node> childNodes = xmlUtility.GetChildNodesByTagName(childrenElement, "Node");
            for (Node node : childNodes) {
                PathologyDictionaryTreeNode child = new PathologyDictionaryTreeNode(this, dictionary);
                child.createFromXml(xmlUtility, (Element) node);
                addChild(child);
            }
        }
        // This runs after all children are attached, so a node whose selectability is derived sees
        // its final child list: a leaf without an ID throws, while a parent without an ID passes.
        checkConsitency();
    }

    private void checkConsitency() throws PathologyClassification.ClassificationParsingException {
        if (id == null && isSelectable())
            throw new PathologyClassification.ClassificationParsingException(null, dictionary.getFile(), "Selectable nodes must have an ID");
    }

    public List<PathologyDictionaryTreeNode> getChildren() {
        return children;
    }

    /**
     * The entries are copied into the existing list rather than replacing it, so a list obtained
     * earlier from getChildren stays the live child list.
     */
    public void setChildren(List<PathologyDictionaryTreeNode> children) {
        this.children.clear();
        this.children.addAll(children);
    }

    public void addChild(PathologyDictionaryTreeNode child) {
        children.add(child);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private void setOptionSet(String optionSet) {
        this.optionSet = optionSet;
    }

    /**
     * If this node names no option set, the lookup climbs the ancestors: a node without an options
     * attribute under a parent with options "x" returns representation.getOptions("x"), and if no
     * ancestor names one the root returns null.
     */
    public PathologyTreeRepresentation.PathologyTreeOptionsSet getOptionSet() {
        if (optionSet != null && !optionSet.isEmpty()) {
            PathologyTreeRepresentation representation = (PathologyTreeRepresentation) dictionary.getRepresentation();
            return representation.getOptions(optionSet);
        }
        if (parent == null)
            return null;
        else
            return parent.getOptionSet();
    }


    /**
     * For example, a node with children and no attribute is not selectable, a leaf with no
     * attribute is, and selectable="yes" makes even a parent selectable.
     */
    public boolean isSelectable() {
        if (isSelectable == null)
            return children.isEmpty();
        else
            return isSelectable;
    }

    public PathologyDictionaryTreeNode getParent() {
        return parent;
    }

    /**
     * Falls back to the ID when the name is null or empty, so the result is null only if both are
     * missing.
     */
    public String getDisplayName() {
        if (getName() == null || getName().isEmpty())
            return getId();
        else
            return getName();
    }

    /**
     * The recursion stops at the root, which yields null, so the root's own ID never appears: with
     * root A, child B, grandchild C and separator ".", B yields "B" and C yields "B.C".
     */
    public String getCompleteId() {
        PathologyTreeRepresentation representation = (PathologyTreeRepresentation) dictionary.getRepresentation();

        // Is tree configured to display complete IDs?
        boolean concatenate = representation.isConcatenateIds();
        if (concatenate) {
            // Now check whether parent is null (root node)
            if (parent == null) {
                // This is the root node, so return null
                return null;

            } else {
                String parentId = parent.getCompleteId();
                if (parentId == null) {
                    // If parent is root node then return ID
                    return getId();

                } else {
                    // If parent is not root node then create complete ID
                    String concatenateString = representation.getConcatenateString();
                    return parentId + concatenateString + getId();
                }
            }

        } else {
            // If we don't concatenate then return ID
            return getId();
        }
    }
}
