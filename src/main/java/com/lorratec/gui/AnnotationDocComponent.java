/*
 * Builds a Swing form panel for one annotation template component and keeps the toggle buttons and
 * comment area it creates, so the selections can be read back afterwards. buildGui stacks rows in
 * a GridBagLayout: a heading, then one nested instance per characteristic (built by recursion),
 * then a grid of allowed-term buttons from buildTermSelectionPanel, then an optional comment area.
 * buildTermSelectionPanel fills the choice maps and the button group, and it pre-selects buttons
 * whose descriptor is found in the supplied data map. The comment area must exist before the term
 * buttons are built, because a pre-selected term copies its saved comment into it.
 */
package com.lorratec.gui;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.DocPartDataModel;
import com.lorratec.model.atb2.AnatomicEntity;
import com.lorratec.model.atb2.AnatomicEntityCharacteristic;
import com.lorratec.model.atb2.Calculation;
import com.lorratec.model.atb2.Characteristic;
import com.lorratec.model.atb2.Component;
import com.lorratec.model.atb2.ComponentLayout;
import com.lorratec.model.atb2.GeometricShape;
import com.lorratec.model.atb2.ImagingObservation;
import com.lorratec.model.atb2.ImagingObservationCharacteristic;
import com.lorratec.model.atb2.Inference;
import com.lorratec.model.atb2.ValidTermContainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import lorratec.awt.GBC;
import lorratec.awt.ILookAndFeel;
import lorratec.awt.ImageIconManager;
import lorratec.entity.LookAndFeelManager;
import lorratec.util.Language;

public class AnnotationDocComponent {

    /**
     * Template component this instance renders; its type picks the heading style, the icon and
     * which data map supplies saved selections.
     */
    private Component formPart;
    /**
     * Buttons keyed by concept descriptor, filled by buildTermSelectionPanel for QUESTION_ANSWER
     * terms.
     */
    private Map<ConceptDescriptor, JToggleButton> answerChoices;
    private ButtonGroup answerChoicesGroup;
    /**
     * Child instances, one per characteristic of formPart, created by buildGui; null until a
     * component with characteristics has been built.
     */
    private List<AnnotationDocComponent> characteristics;
    /**
     * Buttons keyed by concept descriptor for ALLOWED_TERM terms, including buttons for nested
     * valid terms.
     */
    private Map<ConceptDescriptor, JToggleButton> allowedTermChoices;
    /**
     * Shared group for the allowed-term buttons when at most one may be chosen; null when there
     * are no terms, or when cardinality is above one on a fresh instance.
     */
    private ButtonGroup allowedTermChoicesGroup;
    /**
     * Created by buildGui only when formPart requires a comment, and otherwise left null.
     */
    private JTextArea comment;

    /**
     * Starts with empty choice maps; the groups, the characteristics and the comment stay null
     * until buildGui runs.
     */
    public AnnotationDocComponent(final Component component) {

        formPart = component;
        answerChoices = new HashMap<ConceptDescriptor, JToggleButton>();
        allowedTermChoices = new HashMap<ConceptDescriptor, JToggleButton>();
    }

    public Map<ConceptDescriptor, JToggleButton> getAnswerChoices() {

        return answerChoices;
    }

    public void setAnswerChoices(final Map<ConceptDescriptor, JToggleButton> answerChoices) {

        this.answerChoices = answerChoices;
    }

    public ButtonGroup getAnswerChoicesGroup() {

        return answerChoicesGroup;
    }

    public void setAnswerChoicesGroup(final ButtonGroup answerChoicesGroup) {

        this.answerChoicesGroup = answerChoicesGroup;
    }

    public List<AnnotationDocComponent> getCharacteristics() {

        return characteristics;
    }

    public void setCharacteristics(final List<AnnotationDocComponent> characteristics) {

        this.characteristics = characteristics;
    }

    public Map<ConceptDescriptor, JToggleButton> getAllowedTermChoices() {

        return allowedTermChoices;
    }

    public void setAllowedTermChoices(final Map<ConceptDescriptor, JToggleButton> allowedTermChoices) {

        this.allowedTermChoices = allowedTermChoices;
    }

    public Component getFormPart() {

        return formPart;
    }

    public void setFormPart(final Component formPart) {

        this.formPart = formPart;
    }

    public ButtonGroup getAllowedTermChoicesGroup() {

        return allowedTermChoicesGroup;
    }

    public void setAllowedTermChoicesGroup(final ButtonGroup allowedTermChoicesGroup) {

        this.allowedTermChoicesGroup = allowedTermChoicesGroup;
    }

    public JTextArea getComment() {

        return comment;
    }

    public void setComment(final JTextArea comment) {

        this.comment = comment;
    }

    /**
     * Returns a transparent panel whose rows, from top to bottom, are the heading, the
     * characteristic rows, the allowed-term grid and the comment field; componentPartIndex is the
     * next free gridy and goes up once per added row. Saved selections are looked up in
     * characteristicDataMap when formPart is a Characteristic and in docPartDataMap otherwise, and
     * both maps are passed unchanged to every nested characteristic.
     */
    public JPanel buildGui(final Map<ConceptDescriptor, DocPartDataModel> docPartDataMap,
            final Map<ConceptDescriptor, DocPartDataModel> characteristicDataMap) {

        final LookAndFeelManager mgr = LookAndFeelManager.getInstance();
        final ILookAndFeel defaultLookAndFeel = mgr.getDefault();

        JLabel headingText;
        Image componentIcon;
        GBC componentIconGBC = null;
        GBC headingTextGBC, headingPanelGBC;
        JPanel headingPanel;
        JPanel componentPanel = null;
        ComponentLayout componentLayout;
        JPanel rowPanel = null;
        int componentPartIndex = 0;
        int columnIndex, characteristicIndex;
        JPanel allowedTermsPanel;
        Map<ConceptDescriptor, ? extends DocPartDataModel> termData;
        int allowedTermsByRow;
        JLabel commentFieldLabel;
        String fieldLabelValue;
        GBC componentGBC;

        componentPanel = new JPanel(new GridBagLayout());
        componentPanel.setOpaque(false);

        componentLayout = formPart.getLayout();

        // heading panel
        headingPanel = new JPanel(new GridBagLayout());
        headingText = new JLabel(formPart.getLabel());

        // The icon is computed for every component but shown only in the non-characteristic
        // heading.
        componentIcon = getComponentIcon();
        columnIndex = 0;
        // Characteristics get the smaller second-level heading: 16pt text, no icon and no gap
        // below. Other components get 18pt text with the icon in column 0, which pushes the text
        // to column 1, and a 10-pixel gap below.
        if (formPart instanceof Characteristic) {
            headingPanel.setPreferredSize(AnnotationDocLookAndFeel.HEADING2_PREFERRED_DIMENSION);
            headingPanel.setBackground(AnnotationDocLookAndFeel.HEADING2_BACKGROUND_COLOR.get(defaultLookAndFeel.getId()));
            headingText.setFont(headingText.getFont().deriveFont((float) 16).deriveFont(java.awt.Font.BOLD));
            headingText.setForeground(AnnotationDocLookAndFeel.HEADING2_COLOR.get(defaultLookAndFeel.getId()));
            headingTextGBC = new GBC(columnIndex++, 0).setAnchor(GridBagConstraints.LINE_START)
                    .setFill(GridBagConstraints.BOTH).setInsets(0, 10, 0, 10).setWeight(1.0, 1.0);
            headingPanelGBC = new GBC(0, componentPartIndex++).setAnchor(GridBagConstraints.PAGE_START)
                    .setFill(GridBagConstraints.HORIZONTAL).setInsets(0, 0, 0, 0).setWeight(1.0, 1.0);
        }
        else {
            headingPanel.setPreferredSize(AnnotationDocLookAndFeel.HEADING1_PREFERRED_DIMENSION);
            headingPanel.setBackground(AnnotationDocLookAndFeel.HEADING1_BACKGROUND_COLOR.get(defaultLookAndFeel.getId()));
            headingText.setFont(headingText.getFont().deriveFont((float) 18).deriveFont(java.awt.Font.BOLD));
            headingText.setForeground(AnnotationDocLookAndFeel.HEADING1_COLOR.get(defaultLookAndFeel.getId()));
            if (componentIcon != null) {
                componentIconGBC = new GBC(columnIndex++, 0).setAnchor(GridBagConstraints.LINE_START)
                        .setFill(GridBagConstraints.VERTICAL).setInsets(7, 10, 7,0).setWeight(0.0, 0.0);
            }
            headingTextGBC = new GBC(columnIndex++, 0).setAnchor(GridBagConstraints.LINE_START)
                    .setFill(GridBagConstraints.BOTH).setInsets(7, 10, 7, 10).setWeight(1.0, 1.0);
            headingPanelGBC = new GBC(0, componentPartIndex++).setAnchor(GridBagConstraints.PAGE_START)
                    .setFill(GridBagConstraints.HORIZONTAL).setInsets(0, 0, 10, 0).setWeight(1.0, 1.0);
        }
        // Constraints for the icon are set only for a non-characteristic with a non-null icon, so
        // this test covers both conditions.
        if (componentIconGBC != null) {
            headingPanel.add(new ImagePanel(componentIcon), componentIconGBC);
        }
        headingPanel.add(headingText, headingTextGBC);
        componentPanel.add(headingPanel, headingPanelGBC);

        // characteristics
        if (formPart.getCharacteristics() != null && !formPart.getCharacteristics().isEmpty()) {
            // An existing list is appended to, not replaced.
            if (characteristics == null) {
                characteristics = new ArrayList<AnnotationDocComponent>();
            }
            characteristicIndex = 0;
            columnIndex = 0;
            boolean inSameRow;
            for (final Component characteristic : formPart.getCharacteristics()) {
                final AnnotationDocComponent annotationDocComponent = new AnnotationDocComponent(characteristic);
                characteristics.add(annotationDocComponent);
                inSameRow = characteristicIndex > 0 && componentLayout != null
                        && componentLayout.getInSameRowIndexes() != null
                        && componentLayout.getInSameRowIndexes().contains(characteristicIndex);
                if (!inSameRow) {
                    rowPanel = new JPanel(new GridBagLayout());
                    rowPanel.setOpaque(false);
                    columnIndex = 0;
                }
                rowPanel.add(
                        annotationDocComponent.buildGui(docPartDataMap, characteristicDataMap),
                        new GBC(columnIndex++, 0).setAnchor(GridBagConstraints.LINE_START)
                                .setFill(GridBagConstraints.BOTH).setInsets(5, 0, 5, 10).setWeight(1.0, 1.0));
                // A row is added to componentPanel only once, when it is opened; later children
                // that share the row reach it through the same rowPanel reference.
                if (!inSameRow) {
                    componentGBC = new GBC(0, componentPartIndex++).setAnchor(GridBagConstraints.PAGE_START)
                            .setFill(GridBagConstraints.HORIZONTAL).setInsets(0, 10, 10, 10).setWeight(1.0, 1.0);
                    componentPanel.add(rowPanel, componentGBC);
                }
                characteristicIndex++;
            }
        }

        // comment
        if (formPart.isRequireComment()) {
            comment = new JTextArea();
        }

        // Without a layout the value is 0, which puts the whole term grid on a single row.
        allowedTermsByRow =
                componentLayout != null ? componentLayout.getAllowedTermsByRow() : 0;
        // the list of allowed terms
        termData = formPart instanceof Characteristic ? characteristicDataMap : docPartDataMap;
        // With a maximum cardinality of one or less, the buttons share one group. Otherwise the
        // field keeps its current value, which is null on a fresh instance, and each button
        // toggles on its own.
        if (formPart.getMaxCardinality() <= 1) {
            allowedTermChoicesGroup = new NoneSelectedButtonGroup();
        }
        // Top-level call with no label, so the first term lands at column 0 of row 0.
        allowedTermsPanel =
                buildTermSelectionPanel(AnnotationDocComponentSelectionType.ALLOWED_TERM, formPart.getAllowedTerms(),
                        termData, null, allowedTermChoicesGroup, allowedTermsByRow);
        // No allowed terms means no panel is built, so the group is dropped as well.
        if (allowedTermsPanel == null) {
            allowedTermChoicesGroup = null;
        }
        else {

            rowPanel = new JPanel(new GridBagLayout());
            rowPanel.setOpaque(false);
            rowPanel.add(allowedTermsPanel, new GBC(0, 0).setAnchor(GridBagConstraints.LINE_START)
                    .setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0, 1.0));
            componentGBC = new GBC(0, componentPartIndex++).setAnchor(GridBagConstraints.PAGE_START)
                    .setFill(GridBagConstraints.HORIZONTAL).setInsets(0, 10, 10, 10).setWeight(1.0, 1.0);
            componentPanel.add(rowPanel, componentGBC);
        }

        if (formPart.isRequireComment()) {

            // The label falls back to the translated word Comment when there is no explanatory
            // text. A label starting with <html> is rendered by Swing as HTML, so only its style
            // is set to plain, while a plain label is enlarged to 16pt.
            fieldLabelValue = formPart.getExplanatoryText() == null || formPart.getExplanatoryText().isEmpty() ? Language.translate("Comment") : formPart.getExplanatoryText();
            commentFieldLabel = new JLabel(fieldLabelValue);
            if (fieldLabelValue.startsWith("<html>")) {
                commentFieldLabel.setFont(commentFieldLabel.getFont().deriveFont(java.awt.Font.PLAIN));
            }
            else {
                commentFieldLabel.setFont(commentFieldLabel.getFont().deriveFont((float) 16));
            }
            // The comment area gets 15 rows and a fixed preferred size, and sits under its label
            // in a row that fills both directions.
            comment.setFont(comment.getFont().deriveFont((float) 16));
            comment.setRows(15);
            comment.setPreferredSize(AnnotationDocLookAndFeel.TEXTAREA_PREFERRED_DIMENSION);
            rowPanel = new JPanel(new GridBagLayout());
            rowPanel.setOpaque(false);
            rowPanel.add(commentFieldLabel, new GBC(0, 0).setAnchor(GridBagConstraints.LINE_START)
                    .setFill(GridBagConstraints.HORIZONTAL).setInsets(5, 0, 5, 10).setWeight(1.0, 1.0));
            rowPanel.add(comment, new GBC(0, 1).setAnchor(GridBagConstraints.LINE_START)
                    .setFill(GridBagConstraints.BOTH).setInsets(5, 0, 5, 10).setWeight(1.0, 1.0));
            componentGBC = new GBC(0, componentPartIndex++).setAnchor(GridBagConstraints.PAGE_START)
                    .setFill(GridBagConstraints.BOTH).setInsets(0, 10, 10, 10).setWeight(1.0, 1.0);
            componentPanel.add(rowPanel, componentGBC);
        }

        return componentPanel;
    }

    /**
     * Lays terms out on a grid that wraps after allowedTermsByRow columns, and returns null for a
     * null or empty list. A term that has valid terms gets a nested panel in place of its own
     * button; the panel comes from a recursive call with the term's meaning as its label and 0 per
     * row. Every other term gets a toggle button, registered in the matching choice map and in
     * fieldGroup, so nested buttons share the parent's group.
     */
    private JPanel buildTermSelectionPanel(final AnnotationDocComponentSelectionType type,
            final List<? extends ConceptDescriptor> terms, final Map<ConceptDescriptor, ? extends DocPartDataModel> docPartDataMap,
            final String fieldLabel, final ButtonGroup fieldGroup, final int allowedTermsByRow) {

        JToggleButton termButton;
        JPanel termSelectionPanel, validTermSelectionPanel;
        JLabel termSelectionLabel;
        int columnIndex, rowIndex;
        DocPartDataModel docPartDataModel;
        ConceptDescriptor termCD;
        int anchor;
        int breakColumnIndex;

        if (terms == null || terms.isEmpty()) {
            return null;
        }

        termSelectionPanel = new JPanel(new GridBagLayout());
        termSelectionPanel.setOpaque(false);
        columnIndex = 0;
        rowIndex = 0;
        // breakColumnIndex is the last column before wrapping. With 3 per row it is 2, so items go
        // to columns 0, 1 and 2 and the next one opens a new row. With 1, each item gets its own
        // row and is anchored at the top. With 0 it is -1, the wrap test never holds and
        // everything stays on one row.
        anchor = allowedTermsByRow == 1 ? GridBagConstraints.PAGE_START : GridBagConstraints.LINE_START;
        breakColumnIndex = allowedTermsByRow - 1;
        // A label takes a grid cell just as a term does, so with 0 per row a nested group shows
        // its parent's meaning followed by its buttons on one line; an empty label adds nothing.
        if (fieldLabel != null) {
            if (!fieldLabel.isEmpty()) {
                termSelectionLabel = new JLabel(fieldLabel);
                termSelectionPanel.add(
                        termSelectionLabel,
                        new GBC(columnIndex, rowIndex).setAnchor(anchor).setInsets(5, 0, 5, 10)
                                .setWeight(1.0, 1.0));
                if (breakColumnIndex >= 0 && columnIndex >= breakColumnIndex) {
                    columnIndex = 0;
                    rowIndex++;
                }
                else {
                    columnIndex++;
                }
                termSelectionLabel.setFont(termSelectionLabel.getFont().deriveFont((float) 16));
            }
        }
        for (final ConceptDescriptor term : terms) {
            // Every term is treated as a ValidTermContainer, and its valid terms are tried first.
            final List<? extends ConceptDescriptor> validTerms = ((ValidTermContainer) term).getValidTerms();
            validTermSelectionPanel =
                    buildTermSelectionPanel(type, validTerms, docPartDataMap, term.getCodeMeaning(), fieldGroup, 0);
            if (validTermSelectionPanel == null) {

                termButton = new JToggleButton(term.getCodeMeaning());
                termButton.setToolTipText(term.getCodeMeaning());
                termButton.setPreferredSize(AnnotationDocLookAndFeel.TERM_SELECTION_BUTTON_PREFERRED_DIMENSION);
                termButton.setFont(termButton.getFont().deriveFont((float) 16));
                // This copy is the key for both the data map lookup and the choice map.
                termCD = new ConceptDescriptor(term);
                // A term found in the saved data starts selected and copies that entry's comment
                // into the comment area, if one exists; with several matches, the last one in list
                // order sets the text.
                if (docPartDataMap != null && !docPartDataMap.isEmpty()) {
                    docPartDataModel = docPartDataMap.get(termCD);
                    if (docPartDataModel != null) {
                        termButton.setSelected(true);
                        if (comment != null) {
                            comment.setText(docPartDataModel.getComment());
                        }
                    }
                }
                // The selection type decides which map records the button, and a recursive call
                // keeps its caller's type.
                if (type == AnnotationDocComponentSelectionType.QUESTION_ANSWER) {
                    answerChoices.put(termCD, termButton);
                }
                else {
                    allowedTermChoices.put(termCD, termButton);
                }
                if (fieldGroup != null) {
                    fieldGroup.add(termButton);
                }

                termSelectionPanel.add(
                        termButton,
                        new GBC(columnIndex, rowIndex).setAnchor(anchor).setFill(GridBagConstraints.BOTH)
                                .setInsets(5, 0, 5, 10).setWeight(1.0, 1.0));
                if (breakColumnIndex >= 0 && columnIndex >= breakColumnIndex) {
                    columnIndex = 0;
                    rowIndex++;
                }
                else {
                    columnIndex++;
                }
            }
            else {
                termSelectionPanel.add(
                        validTermSelectionPanel,
                        new GBC(columnIndex, rowIndex).setAnchor(anchor).setFill(GridBagConstraints.BOTH)
                                .setInsets(5, 0, 5, 10).setWeight(1.0, 1.0));
                if (breakColumnIndex >= 0 && columnIndex >= breakColumnIndex) {
                    columnIndex = 0;
                    rowIndex++;
                }
                else {
                    columnIndex++;
                }
            }
        }
        return termSelectionPanel;
    }

    /**
     * Picks an icon path from the runtime type of formPart, testing the types in this order and
     * taking the first match; any other component gets the generic component icon.
     */
    private Image getComponentIcon() {

        Image icon;

        if (formPart instanceof AnatomicEntity) {
            icon = ImageIconManager.getInstance().retrieveImage("aim-tb2/anatomic_entity.png");
        }
        else if (formPart instanceof AnatomicEntityCharacteristic) {
            icon = ImageIconManager.getInstance().retrieveImage("aim-tb2/anatomic_entity_char.png");
        }
        else if (formPart instanceof Calculation) {
            icon = ImageIconManager.getInstance().retrieveImage("aim-tb2/calculation.png");
        }
        else if (formPart instanceof GeometricShape) {
            icon = ImageIconManager.getInstance().retrieveImage("aim-tb2/shape.png");
        }
        else if (formPart instanceof ImagingObservation) {
            icon = ImageIconManager.getInstance().retrieveImage("aim-tb2/imaging_observation.png");
        }
        else if (formPart instanceof ImagingObservationCharacteristic) {
            icon = ImageIconManager.getInstance().retrieveImage("aim-tb2/imaging_observation_char.png");
        }
        else if (formPart instanceof Inference) {
            icon = ImageIconManager.getInstance().retrieveImage("aim-tb2/inference.png");
        }
        else {
            icon = ImageIconManager.getInstance().retrieveImage("aim-tb2/component.png");
        }

        return icon;
    }
}
