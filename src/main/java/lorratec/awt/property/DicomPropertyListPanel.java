/*
 * Shows a DICOM header as a flat, indented list of checkable text properties, and builds a new
 * header from only the checked elements. The constructor flattens the header's elements
 * depth-first, with the elements inside each item placed one level deeper. It maps every element
 * to its property and links a few top-level tags, so that checking or unchecking one of them can
 * change the others. Each property keeps a reference to this panel so that its checkbox handler
 * can find the properties of nested elements through the shared map. getResultDicomHeader
 * validates first, then clones the selected elements recursively.
 */
package lorratec.awt.property;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;

public class DicomPropertyListPanel extends PropertyListPanel {

    private dicomHeader myHeader = null;
    /**
     * Maps every header element, at any nesting depth, to the property built for it; filled in the
     * constructor and read by getTlvVector, selectAll and the checkbox handler.
     */
    private final Map<dicomTLV, DicomDisplayableProperty> tlvToProp = new HashMap<>();

    public DicomPropertyListPanel(dicomHeader dh) {

        // The superclass needs the properties before any field of this object is set, so they are
        // built by a static method from dh alone.
        super(createPropertiesFromHeader(dh));

        myHeader = dh;

        DisplayableProperty[] properties = getProperties();
        // Only properties with these tags and an indent width of 0 are linked, so the same tags
        // inside nested items are left out.
        List<Integer> linkedTag = List.of(0x100020, 0x100021, 0x101002, 0x100024);
        List<DicomDisplayableProperty> linkedProperties = new ArrayList<>();
        for (DisplayableProperty property : properties) {
            DicomDisplayableProperty prop = (DicomDisplayableProperty) property;
            tlvToProp.put(prop.myTLV, prop);
            if (prop.indentWidth == 0 && linkedTag.contains(prop.myTLV.getTag())) {
                linkedProperties.add(prop);
            }
            // The back-reference must be set before any checkbox event, because onCheckboxChecked
            // reads tlvToProp through it.
            prop.setPanel(this);
        }

        if (!linkedProperties.isEmpty()) {
            linkProperties(linkedProperties);
        }
    }

    /**
     * Links are one-sided per entry: 0x100020 links the other three as optional, 0x100021 requires
     * 0x100020, and 0x101002 and 0x100024 require 0x100020 and optionally link 0x100021. For
     * example, checking 0x100024 also checks 0x100020, while unchecking 0x100020 unchecks
     * 0x100021, 0x101002 and 0x100024, because each of them holds 0x100020 as required.
     */
    private void linkProperties(List<DicomDisplayableProperty> linked) {

        for (DicomDisplayableProperty value : linked) {
            switch (value.myTLV.getTag()) {
                case 0x100020:
                    linkProperties(value, linked, false, 0x100021, 0x101002, 0x100024);
                    break;
                case 0x100021:
                    linkProperties(value, linked, true, 0x100020);
                    break;
                case 0x101002:
                case 0x100024:
                    linkProperties(value, linked, true, 0x100020);
                    linkProperties(value, linked, false, 0x100021);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every property in toLink whose tag matches any of tags is added, so several properties with
     * the same tag are all linked; adding one again replaces its required flag.
     */
    private void linkProperties(DicomDisplayableProperty dicomProperty, List<DicomDisplayableProperty> toLink, boolean required, int... tags) {

        for (DicomDisplayableProperty property : toLink) {
            int t = property.myTLV.getTag();
            for (int tag : tags) {
                if (t == tag) {
                    dicomProperty.addRelatableProperty(property, required);
                }
            }
        }
    }

    public dicomHeader getOriginalDicomHeader() {
        return myHeader;
    }

    /**
     * Any exception from validation is ignored and the header is built anyway; it holds only the
     * selected elements, in their original order.
     */
    public dicomHeader getResultDicomHeader() {
        try {
            validateProperties();
        }
        catch (Exception ex) {
        }

        List<dicomTLV> origTlvs = myHeader.getTlvs();
        List<dicomTLV> resultTlvs = getTlvVector(origTlvs);
        dicomHeader result = new dicomHeader();
        for (dicomTLV resultTlv : resultTlvs) {
            result.addATLV(resultTlv);
        }
        return result;
    }

    /**
     * Walks the elements in order and keeps the selected ones that have a property; an element
     * with no entry in tlvToProp is dropped. On each kept clone, relatedTLV is replaced by a new
     * vector made of the filtered items, so the result's nesting holds only selected elements. An
     * item with no selected elements stays as an empty vector.
     */
    private Vector getTlvVector(List<dicomTLV> origTlvs) {
        Vector resultTlvs = new Vector();
        for (dicomTLV origTLV : origTlvs) {
            DicomDisplayableProperty prop = tlvToProp.get(origTLV);

            if (prop != null && prop.isSelected()) {
                dicomTLV resultTLV = (dicomTLV) origTLV.clone();
                if (origTLV.relatedTLV != null) {
                    resultTLV.relatedTLV = new Vector();
                    for (int j = 0; j < origTLV.relatedTLV.size(); j++) {
                        Vector item = origTLV.relatedTLV.get(j);
                        resultTLV.relatedTLV.add(getTlvVector(item));
                    }
                }
                resultTlvs.addElement(resultTLV);
            }
        }
        return resultTlvs;
    }

    // ============STATIC METHODS================//
    private static DisplayableProperty[] createPropertiesFromHeader(dicomHeader dh) {
        List<DicomDisplayableProperty> properties = createPropertiesFromTLVVector(0, dh.getTlvs());
        DisplayableProperty[] propertyArray = new DisplayableProperty[properties.size()];
        for (int i = 0; i < propertyArray.length; i++) {
            propertyArray[i] = properties.get(i);
        }

        return propertyArray;
    }

    /**
     * Each element is followed by the properties of all its items at level + 1, depth-first. For
     * example, element A with one item holding B and C gives A, B, C with indents 0, 30 and 30.
     * Each property starts with an empty text field and an unchecked checkbox.
     */
    private static List<DicomDisplayableProperty> createPropertiesFromTLVVector(int level, List<dicomTLV> tlvs) {

        List<DicomDisplayableProperty> properties = new ArrayList<>();
        for (dicomTLV t : tlvs) {

            DicomDisplayableProperty p = new DicomDisplayableProperty(t, level, DicomTlvTags.getName(t.getTag()),
                new PropertyFieldText(""), true, false);
            properties.add(p);

            if (t.relatedTLV != null) {
                List items = t.relatedTLV;
                for (Object item1 : items) {
                    List item = (Vector) item1;
                    if (item != null) {
                        List v = createPropertiesFromTLVVector(level + 1, item);
                        properties.addAll(v);
                    }
                }
            }
        }
        return properties;
    }

    /**
     * Only top-level elements are visited. Nested properties follow only through the checkbox
     * handler, which runs when an existing checkbox changes state.
     */
    public void selectAll(boolean s) {

        List<dicomTLV> tlvs = myHeader.getTlvs();
        for (dicomTLV t : tlvs) {
            DicomDisplayableProperty prop = tlvToProp.get(t);
            prop.setSelected(s);
        }
    }

    /**
     * One header element as a row whose indent is 30 pixels per nesting level, linked to other
     * rows by tag.
     */
    public static class DicomDisplayableProperty extends IndentedDisplayableProperty {

        private dicomTLV myTLV = null;
        private DicomPropertyListPanel myPanel = null;
        // <related properties, required>
        private Map<DicomDisplayableProperty, Boolean> relatableProperties = new HashMap<>();
        /**
         * Cleared while a linked property is changed, so that property's handler does not cascade
         * the links any further.
         */
        private boolean propagateSelection = true;

        public DicomDisplayableProperty(dicomTLV t, int level, String label, AbstractPropertyField field) {
            this(t, level, label, field, false, false);
        }

        public DicomDisplayableProperty(dicomTLV t, int level, String label, AbstractPropertyField field, boolean checkbox, boolean selected) {
            super(level * 30, label, field, checkbox, selected);
            myTLV = t;
        }

        public void addRelatableProperty(DicomDisplayableProperty property, boolean required) {
            relatableProperties.put(property, required);
        }

        /**
         * After the field is validated, the text is written into the element with
         * createFromString, except for the US, SS and FL value representations, which are left
         * unchanged.
         */
        @Override
        public void validatePropertyField() throws PropertyFieldValidationException {
            super.validatePropertyField();

            // put value into TLV
            String value = getValue();
            String vr = DicomTlvTags.getDefinition(myTLV.getTag()).getValueRepresentation();
            switch (vr) {
                case "US":
                case "SS":
                case "FL":
                    break;
                default:
                    myTLV.createFromString(myTLV.getTag(), value);
            }
        }

        /**
         * The superclass call first updates selected from the checkbox, so isSelected already
         * gives the new state. Link propagation runs next, then every property of the nested
         * elements is set to the same state; their own handlers carry the change deeper.
         */
        @Override
        protected void onCheckboxChecked(ItemEvent e) {
            super.onCheckboxChecked(e);
            Vector<Vector<dicomTLV>> related = myTLV.relatedTLV;
            if (isPropagateSelection()) {
                for (Map.Entry<DicomDisplayableProperty, Boolean> entry : relatableProperties.entrySet()) {
                    DicomDisplayableProperty property = entry.getKey();
                    if (!isSelected() && property.relatableProperties.containsKey(this) && property.relatableProperties.get(this)) {
                        changeLinkedPropertySelection(property, false);
                    } else if (isSelected() && entry.getValue()) {
                        changeLinkedPropertySelection(property, true);
                    }
                }

            }
            if (related != null) {
                for (List<dicomTLV> aRelated : related) {
                    List<dicomTLV> item = (Vector) aRelated;
                    for (dicomTLV t : item) {
                        DicomDisplayableProperty prop = myPanel.tlvToProp.get(t);
                        if (prop != null) {
                            prop.setSelected(isSelected());
                        }
                    }
                }
            }

        }

        /**
         * Propagation is turned off around setSelected, so the handler fired by that property's
         * checkbox skips the link step but still updates nested elements. For example, checking
         * 0x100021 checks 0x100020, and 0x100020 then does not go on to check or uncheck its own
         * links.
         */
        private void changeLinkedPropertySelection(DicomDisplayableProperty property, boolean select) {

            property.setPropagateSelection(false);
            property.setSelected(select);
            property.setPropagateSelection(true);
        }

        private void setPanel(DicomPropertyListPanel p) {
            myPanel = p;
        }

        public boolean isPropagateSelection() {
            return propagateSelection;
        }

        public void setPropagateSelection(boolean propagateSelection) {
            this.propagateSelection = propagateSelection;
        }

    }
}
