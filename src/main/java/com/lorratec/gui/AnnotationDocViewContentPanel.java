/*
 * Builds the paged view of an annotation document from the form template held by the client's
 * model. buildGUIContent first indexes the measure data's physical-entity, observation and
 * inference models, and their characteristics, by type code. It then walks the template's
 * components in order: the layout's split indexes start a new GridBagLayout card, and its same-row
 * indexes put a component into the current row panel instead of a new one. Each component becomes
 * an AnnotationDocComponent that builds its own panel from the maps matching its kind and is kept
 * in annotationDocComponents. cardsCount counts the cards added to the CardLayout.
 */
package com.lorratec.gui;

import com.lorratec.client.AnnotationDocClient;
import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.core.measure.model.DocPartDataModel;
import com.lorratec.core.measure.model.ImagingObservationCharacteristicModel;
import com.lorratec.core.measure.model.ImagingObservationEntityModel;
import com.lorratec.core.measure.model.ImagingPhysicalEntityCharacteristicModel;
import com.lorratec.core.measure.model.ImagingPhysicalEntityModel;
import com.lorratec.core.measure.model.InferenceEntityModel;
import com.lorratec.model.AnnotationDocModel;
import com.lorratec.model.atb2.AnatomicEntity;
import com.lorratec.model.atb2.Component;
import com.lorratec.model.atb2.ImagingObservation;
import com.lorratec.model.atb2.Inference;
import com.lorratec.model.atb2.Template;
import com.lorratec.model.atb2.TemplateLayout;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import lorratec.awt.GBC;

public class AnnotationDocViewContentPanel extends JPanel {

    private static final long serialVersionUID = -6803062967890748095L;

    private List<AnnotationDocComponent> annotationDocComponents;

    /**
     * Incremented once for the first card and once per split, so after one build it equals the
     * number of cards added; it is never reset, so a second build keeps counting from the old
     * total.
     */
    private int cardsCount = 0;

    /**
     * constructor for GUI
     */
    public AnnotationDocViewContentPanel(CardLayout lm) {
        super();
        // The CardLayout passed in becomes this panel's layout, so each card added in
        // buildGUIContent becomes one page of it.
        setLayout(lm);
        setOpaque(false);
        // Starts empty; buildGUIContent only appends, so calling it again adds to the components
        // already listed.
        annotationDocComponents = new ArrayList<AnnotationDocComponent>();

    }

    public List<AnnotationDocComponent> getAnnotationDocComponents() {
        return annotationDocComponents;
    }

    /**
     * Replaces the list that buildGUIContent appends to; a null list makes the next build throw
     * when it adds a component.
     */
    public void setAnnotationDocComponents(List<AnnotationDocComponent> annotationDocComponents) {
        this.annotationDocComponents = annotationDocComponents;
    }

    public int getCardsCount() {
        return cardsCount;
    }

    void buildGUIContent() {
        AnnotationDocModel model = AnnotationDocClient.getInstance().getModel();
        Template formModel = model.getAnnotationDocFormModel();
        TemplateLayout formLayout = formModel.getLayout();

        // The window title is the view title followed by the measure type and measure value,
        // separated by " - ".
        AnnotationDocClient.getInstance().getWindow()
                .setTitle(AnnotationDocView.WINDOW_TITLE + " - " + model.getMeasureDataModel().getType()
                        + " - " + model.getMeasureDataModel().getMeasureValue());

        // Card panel
        JPanel card = new JPanel(new GridBagLayout());
        card.setOpaque(false);
        // The first card is counted before any component is placed, so a template with no
        // components still yields one card, added at the end.
        cardsCount++;

        List<ImagingPhysicalEntityModel> ipemList = model.getMeasureDataModel().getImageAnnotation()
                .getImagingPhysicalEntityModels();
        // mapping IPEM codes to decoded annotation data model
        Map<ConceptDescriptor, DocPartDataModel> ipemCodeMap = new HashMap<ConceptDescriptor, DocPartDataModel>();
        // mapping IPECM codes to decoded annotation data model
        Map<ConceptDescriptor, DocPartDataModel> ipecmCodeMap = new HashMap<ConceptDescriptor, DocPartDataModel>();
        // Keys are type codes, so a later model whose code equals an earlier one replaces it.
        // Characteristics of all entities share one map, so equal codes collide there too.
        for (ImagingPhysicalEntityModel ipem : ipemList) {
            ipemCodeMap.put(ipem.getTypeCode(), ipem);
            for (ImagingPhysicalEntityCharacteristicModel ipecm : ipem.getImagingPhysicalEntityCharacteristicModels()) {
                ipecmCodeMap.put(ipecm.getTypeCode(), ipecm);
            }
        }
        List<ImagingObservationEntityModel> ioemList = model.getMeasureDataModel().getImageAnnotation()
                .getImagingObservationEntityModels();
        // mapping IOEM codes to decoded annotation data model
        Map<ConceptDescriptor, DocPartDataModel> ioemCodeMap = new HashMap<ConceptDescriptor, DocPartDataModel>();
        // mapping IOECM codes to decoded annotation data model
        Map<ConceptDescriptor, DocPartDataModel> ioecmCodeMap = new HashMap<ConceptDescriptor, DocPartDataModel>();
        for (ImagingObservationEntityModel ioem : ioemList) {
            ioemCodeMap.put(ioem.getTypeCode(), ioem);
            for (ImagingObservationCharacteristicModel ioecm : ioem.getImagingObservationCharacteristicModels()) {
                ioecmCodeMap.put(ioecm.getTypeCode(), ioecm);
            }
        }
        List<InferenceEntityModel> iemList = model.getMeasureDataModel().getImageAnnotation()
                .getInferenceEntityModels();
        // mapping IEM codes to decoded annotation data model
        Map<ConceptDescriptor, DocPartDataModel> iemCodeMap = new HashMap<ConceptDescriptor, DocPartDataModel>();
        for (InferenceEntityModel iem : iemList) {
            iemCodeMap.put(iem.getTypeCode(), iem);
        }

        int componentIndex = 0;
        int rowByCardIndex = 0;
        JPanel rowPanel = null;
        int columnIndex = 0;

        for (Component c : formModel.getComponents()) {
            // Example: with split indexes {3} and five components, components 0 to 2 fill card 1,
            // which is added when index 3 is reached. Components 3 and 4 fill card 2, added after
            // the loop, leaving cardsCount at 2. A split at index 0 adds an empty first card.
            if (formLayout != null && formLayout.getCardsSplitIndexes().contains(componentIndex)) {
                // close card panel
                add(card);

                card = new JPanel(new GridBagLayout());
                card.setOpaque(false);
                cardsCount++;
                // Rows restart at gridy 0 in each new card.
                rowByCardIndex = 0;
            }

            // Component 0 can never join a row because no row panel exists yet. A null layout or
            // null same-row set puts every component in its own row.
            boolean inSameRow = componentIndex > 0 && formLayout != null
                    && formLayout.getInSameRowIndexes() != null
                    && formLayout.getInSameRowIndexes().contains(componentIndex);
            if (!inSameRow) {
                rowPanel = new JPanel(new GridBagLayout());
                rowPanel.setOpaque(false);
                columnIndex = 0;
            }

            // Components of any other kind get null maps. An Inference gets no characteristic map
            // because inference models are indexed without characteristics.
            Map<ConceptDescriptor, DocPartDataModel> docPartDataMap = null;
            Map<ConceptDescriptor, DocPartDataModel> characteristicDataMap = null;
            if (c instanceof AnatomicEntity) {
                docPartDataMap = ipemCodeMap;
                characteristicDataMap = ipecmCodeMap;
            } else if (c instanceof ImagingObservation) {
                docPartDataMap = ioemCodeMap;
                characteristicDataMap = ioecmCodeMap;
            } else if (c instanceof Inference) {
                docPartDataMap = iemCodeMap;
            }

            // create and add annotation doc component panel
            AnnotationDocComponent annotationDocComponent = new AnnotationDocComponent(c);
            JPanel componentPanel = annotationDocComponent.buildGui(docPartDataMap, characteristicDataMap);
            // The list keeps template order, matching the order the panels are placed.
            annotationDocComponents.add(annotationDocComponent);
            // columnIndex rises within a row, so same-row components sit side by side with equal
            // weight and share the row's width.
            rowPanel.add(componentPanel,
                    new GBC(columnIndex++, 0).setAnchor(GridBagConstraints.LINE_START).setFill(GridBagConstraints.BOTH)
                            .setInsets(5, 0, 5, 10).setWeight(1D, 1D));

            // A row panel is added to the card only when it is opened; later same-row components
            // go into a panel that is already in the card.
            if (!inSameRow) {
                card.add(rowPanel, new GBC(0, rowByCardIndex++).setAnchor(GridBagConstraints.FIRST_LINE_START)
                        .setFill(GridBagConstraints.HORIZONTAL).setWeight(1D, 1D));
            }

            componentIndex++;

        }
        // The last card is added here because the loop only adds a card when a split replaces it.
        add(card);
    }

}
