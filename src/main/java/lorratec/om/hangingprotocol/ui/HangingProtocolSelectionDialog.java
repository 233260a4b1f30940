/*
 * Shows a dialog listing the preset hanging protocols that have filter tags, sorted by name, and
 * lets the user pick one or more of them. When the Mammo capability is on, a filter panel of
 * toggle buttons in four groups (modality, laterality, incidence and history layout) rewrites the
 * shared filters set. For each group it first drops every criterion of that tag type and then adds
 * that button's criteria. After each change, evaluateFilters intersects the cached list with the
 * matches of every criterion and refills the same list model. Selection changes refresh the
 * description label and enable OK only when the lead index holds an item. A double click on a
 * non-empty selection closes the dialog with OK, and callers read the choice through
 * getHangingProtocols.
 */
package lorratec.om.hangingprotocol.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.filter.criteria.Criteria;
import lorratec.om.hangingprotocol.filter.criteria.factory.CriteriaFactory;
import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.ui.enums.HangingProtocolHistoryLayout;
import lorratec.om.hangingprotocol.ui.enums.HangingProtocolIncidence;
import lorratec.om.hangingprotocol.ui.enums.HangingProtocolLaterality;
import lorratec.om.hangingprotocol.ui.enums.HangingProtocolType;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.image.Info;
import lorratec.util.Language;

public class HangingProtocolSelectionDialog  extends AbstractOkCancelDialog {
    /**
     * Raw list whose elements are HangingProtocolData; its model is always the DefaultListModel
     * set in initDialog, which evaluateFilters casts back and refills.
     */
    private JList hangingProtocolList;
    /**
     * Created with the field rather than in buildFilterPanel because initDialog places it and
     * onSelectionChanged writes to it whether or not the filter panel exists.
     */
    private JLabel descriptionText = new JLabel();
    /**
     * This label and every toggle button below are assigned only in buildFilterPanel, so they stay
     * null when the Mammo capability is off; only listeners registered in that method read them.
     */
    private JLabel resultsCount;
    private JLabel modalityLabel;
    private JLabel lateralityLabel;
    private JLabel incidenceLabel;
    private JLabel historyLayoutLabel;
    private JToggleButton modalityMammo;
    private JToggleButton modalityTomo;
    private JToggleButton modalityMammoTomo;
    private JToggleButton modalityOther;
    private JToggleButton lateralityRight;
    private JToggleButton lateralityLeft;
    private JToggleButton lateralityBoth;
    private JToggleButton incidenceCC;
    private JToggleButton incidenceML;
    private JToggleButton incidenceMLO;
    private JToggleButton incidenceCCMLO;
    private JToggleButton incidenceAll;
    private JToggleButton historyLayoutHorizontal;
    private JToggleButton historyLayoutVertical;
    private JToggleButton historyLayoutNone;

    /**
     * Active criteria, combined as an AND in evaluateFilters. Each listener replaces the whole set
     * through removeTagTypeFromFilters before adding, so a tag type holds either one criterion or,
     * for the "Both" and "CC MLO" buttons, two.
     */
    private Set<Criteria> filters = new HashSet<>();

    /**
     * Full universe for filtering and the denominator of the results count. The filter step
     * already casts each preset, so every preset the manager returns must be a
     * HangingProtocolData; presets with null filter tags are left out.
     */
    private final List<HangingProtocolData> hangingProtocolCache = HangingProtocolManager.getInstance().getAllPreset().stream()
            .filter(hp -> ((HangingProtocolData) hp).getFilterTags() != null)
            .map(HangingProtocolData.class::cast).collect(Collectors.toList());

    /**
     * Construction
     *
     * @param owner The parent Frame of this dialog
     */
    public HangingProtocolSelectionDialog(Frame owner) {
        super(owner, Language.translate("Select Hanging Protocol"));
        // Sorts the cache in place by name, so the unfiltered list that initDialog builds from it
        // has the same order as any filtered result.
        sortList(hangingProtocolCache);
    }

    /**
     * Build the GUI
     */
    @Override
    protected void initDialog() {
        // Runs before anything is added to getMainPanel() or getOkButton() is touched below.
        super.initDialog();
        // Without the Mammo capability no filter widgets or listeners exist, and the list always
        // shows the whole cache.
        if(Capabilities.isMammo())
            getMainPanel().add(buildFilterPanel(),BorderLayout.NORTH);

        hangingProtocolList = new JList();

        // This model instance is kept for the dialog's life; evaluateFilters clears and refills it
        // instead of replacing it.
        DefaultListModel model = new DefaultListModel();

        for(HangingProtocolData hangingProtocolData: hangingProtocolCache){
            model.addElement(hangingProtocolData);
        }

        hangingProtocolList.setModel(model);

        hangingProtocolList.addMouseListener(new MouseAdapter() {
            // A click count of 2 on press means a double click; the first press has already
            // selected the item under the pointer, so the guard only blocks double clicks that
            // leave nothing selected.
            public void mousePressed(MouseEvent e) {
                if (e.getClickCount() == 2 && !getHangingProtocols().isEmpty()) {
                    setResultCode(AbstractOkCancelDialog.RESULT_OK);
                    closeDialog();
                    e.consume();
                }
            }
        });

        JScrollPane listScroller = new JScrollPane(hangingProtocolList);
        // Fixed preferred size of 430 by 350 pixels for the list area; the description label sits
        // below it.
        listScroller.setPreferredSize(new Dimension(430, 350));
        // Keeps room for a couple of lines of description even when the label text is a single
        // space.
        descriptionText.setMinimumSize(new Dimension(200, 50));

        JPanel pane = new JPanel();

        pane.setLayout(new BorderLayout());
        pane.add(listScroller, BorderLayout.CENTER);
        pane.add(descriptionText, BorderLayout.SOUTH);

        getMainPanel().add(pane, BorderLayout.CENTER);
        // Called once before the listener exists, so with no selection the OK button starts
        // disabled and the description shows a blank " ".
        onSelectionChanged();

        // From here on every selection change, including those caused by clearing the model in
        // evaluateFilters, refreshes the description and the OK button.
        hangingProtocolList.getSelectionModel().addListSelectionListener(e -> onSelectionChanged());
    }

    /**
     * Builds all filter widgets and their listeners and lays them out in a GridBag of rows 0 to 5;
     * it assigns the fields that setVisibleToAllFields and evaluateFilters use.
     */
    private JPanel buildFilterPanel(){
        JPanel filtersPanel = new JPanel();
        filtersPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), Language.translate("Filters")));
        filtersPanel.setLayout(new GridBagLayout());

        JLabel typeLabel = new JLabel(Language.translate("Type") + " :");
        // The type selector is preselected to MAMMO before its listener is attached, so no event
        // fires here; the label and combo are then hidden, leaving the user no way to change the
        // type.
        JComboBox<String> type = new JComboBox<>(HangingProtocolType.getDisplayNames().toArray(new String[0]));
        type.setSelectedItem(HangingProtocolType.MAMMO.getDisplayName());
        typeLabel.setVisible(false);
        type.setVisible(false);


        modalityLabel = new JLabel(Language.translate("Modality") + " :");
        // Each group below is made exclusive by hand in its listeners rather than with a
        // ButtonGroup, so every button can also be clicked off again to clear that group.
        modalityMammo = new JToggleButton(MammoModality.MAMMO.getDisplayName(),false);
        modalityMammo.setToolTipText(Language.translate("Display all the available hanging procotols concerning mammography"));
        modalityTomo = new JToggleButton(MammoModality.TOMO.getDisplayName(),false);
        modalityTomo.setToolTipText(Language.translate("Display all the available hanging procotols concerning tomosynthesis"));
        modalityMammoTomo = new JToggleButton(Language.translate("Both"),false);
        modalityMammoTomo.setToolTipText(Language.translate("Display all the available hanging procotols concerning mammography and tomosynthesis"));
        modalityOther = new JToggleButton(MammoModality.OTHER.getDisplayName(),false);
        modalityOther.setToolTipText(Language.translate("Display all the available hanging procotols concerning other mammography than mammo and tomosynthesis"));

        lateralityLabel = new JLabel(Language.translate("Laterality") + " :");
        lateralityRight = new JToggleButton(HangingProtocolLaterality.RIGHT.getDisplayName(),false);
        lateralityRight.setToolTipText(Language.translate("Display all the available hanging procotols concerning the right breast"));
        lateralityLeft = new JToggleButton(HangingProtocolLaterality.LEFT.getDisplayName(),false);
        lateralityLeft.setToolTipText(Language.translate("Display all the available hanging procotols concerning the left breast"));
        lateralityBoth = new JToggleButton(Language.translate("Both"),false);
        lateralityBoth.setToolTipText(Language.translate("Display all the available hanging procotols concerning both lateralities"));

        incidenceLabel = new JLabel(Language.translate("Incidence") + " :");
        incidenceCC = new JToggleButton(HangingProtocolIncidence.CRANIAL_CAUDAL.getValue(),false);
        incidenceCC.setToolTipText(Language.translate("Display all the available hanging procotols concerning the CC incidence"));
        incidenceML = new JToggleButton(HangingProtocolIncidence.MEDIO_LATERAL.getValue(),false);
        incidenceML.setToolTipText(Language.translate("Display all the available hanging procotols concerning the ML incidence"));
        incidenceMLO = new JToggleButton(HangingProtocolIncidence.MEDIO_LATERAL_OBLIQUE.getValue(),false);
        incidenceMLO.setToolTipText(Language.translate("Display all the available hanging procotols concerning the MLO incidence"));
        incidenceCCMLO = new JToggleButton("CC MLO",false);
        incidenceCCMLO.setToolTipText(Language.translate("Display all the available hanging procotols concerning the CC and MLO incidence"));
        incidenceAll = new JToggleButton(Language.translate("All"),false);
        incidenceAll.setToolTipText(Language.translate("Display all the available hanging procotols without a specific incidence"));

        historyLayoutLabel = new JLabel(Language.translate("History layout") + " :");
        historyLayoutHorizontal = new JToggleButton(HangingProtocolHistoryLayout.HORIZONTAL.getDisplayName(),false);
        historyLayoutVertical = new JToggleButton(HangingProtocolHistoryLayout.VERTICAL.getDisplayName(),false);
        historyLayoutNone = new JToggleButton(HangingProtocolHistoryLayout.NONE.getDisplayName(),false);

        // The initial count shows the cache size as both numerator and denominator because no
        // filter is active yet; evaluateFilters later overwrites this text with its own format.
        resultsCount = new JLabel(Language.translateMessage("Result: {0} / {1}",
                hangingProtocolCache.size(), hangingProtocolCache.size()));
        resultsCount.setToolTipText(Language.translate("Display the number of hanging protocols answering the selected criterias compared to the number of hanging protocols available"));

        // STANDARD hides the filter rows and MAMMO shows them; any other type value leaves
        // visibility unchanged.
        type.addActionListener(e -> {
            if(HangingProtocolType.STANDARD.getDisplayName().equals(type.getSelectedItem())){
                setVisibleToAllFields(false);
            }else if(HangingProtocolType.MAMMO.getDisplayName().equals(type.getSelectedItem())){
                setVisibleToAllFields(true);
            }
        });

        // Selecting drops any modality criteria, adds the MG one and turns the sibling buttons
        // off; deselecting only drops the modality criteria, which lifts the modality restriction.
        // Calls to setSelected on the siblings fire no action events, so their own listeners do
        // not run.
        modalityMammo.addActionListener(e -> {
            if(modalityMammo.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.MODALITY);
                // The single-value buttons pass a third argument of true to getcriteria, while the
                // "Both" buttons use the two-argument form.
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.MODALITY, "MG",true));
                modalityMammoTomo.setSelected(false);
                modalityTomo.setSelected(false);
                modalityOther.setSelected(false);
                evaluateFilters();
            }else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.MODALITY);
                evaluateFilters();
            }
        });

        modalityTomo.addActionListener(e -> {
            if(modalityTomo.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.MODALITY);
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.MODALITY, "TOMO",true));
                modalityMammo.setSelected(false);
                modalityMammoTomo.setSelected(false);
                modalityOther.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.MODALITY);
                evaluateFilters();
            }
        });

        modalityMammoTomo.addActionListener(e -> {
            if(modalityMammoTomo.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.MODALITY);
                // Two criteria of one tag type are added here. Because evaluateFilters keeps only
                // protocols that satisfy every criterion, a protocol stays listed only if it
                // matches both the TOMO and the MG criterion.
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.MODALITY, "TOMO"));
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.MODALITY, "MG"));
                modalityMammo.setSelected(false);
                modalityTomo.setSelected(false);
                modalityOther.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.MODALITY);
                evaluateFilters();
            }
        });

        modalityOther.addActionListener(e -> {
            if(modalityOther.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.MODALITY);
                // OTHER uses the two-argument form of getcriteria, unlike the MG and TOMO buttons.
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.MODALITY, "OTHER"));
                modalityMammo.setSelected(false);
                modalityTomo.setSelected(false);
                modalityMammoTomo.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.MODALITY);
                evaluateFilters();
            }
        });

        // Laterality group: same replace, add and deselect-siblings pattern as modality, keyed on
        // the LATERALITY tag type.
        lateralityRight.addActionListener(e -> {
            if(lateralityRight.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.LATERALITY);
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.LATERALITY, "R",true));
                lateralityLeft.setSelected(false);
                lateralityBoth.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.LATERALITY);
                evaluateFilters();
            }
        });

        lateralityLeft.addActionListener(e -> {
            if(lateralityLeft.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.LATERALITY);
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.LATERALITY, "L",true));
                lateralityRight.setSelected(false);
                lateralityBoth.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.LATERALITY);
                evaluateFilters();
            }
        });

        lateralityBoth.addActionListener(e -> {
            if(lateralityBoth.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.LATERALITY);
                // As with the modality "Both" button, R and L are separate criteria, so a protocol
                // must satisfy both to remain.
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.LATERALITY, "R"));
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.LATERALITY, "L"));
                lateralityRight.setSelected(false);
                lateralityLeft.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.LATERALITY);
                evaluateFilters();
            }
        });

        // Incidence group of five buttons; selecting any one turns the other four off and replaces
        // all INCIDENCE criteria.
        incidenceCC.addActionListener(e -> {
            if(incidenceCC.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.INCIDENCE, "CC",true));
                incidenceML.setSelected(false);
                incidenceCCMLO.setSelected(false);
                incidenceMLO.setSelected(false);
                incidenceAll.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                evaluateFilters();
            }
        });

        incidenceML.addActionListener(e -> {
            if(incidenceML.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.INCIDENCE, "ML",true));
                incidenceCC.setSelected(false);
                incidenceCCMLO.setSelected(false);
                incidenceMLO.setSelected(false);
                incidenceAll.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                evaluateFilters();
            }
        });

        incidenceMLO.addActionListener(e -> {
            if(incidenceMLO.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.INCIDENCE, "MLO",true));
                incidenceCC.setSelected(false);
                incidenceCCMLO.setSelected(false);
                incidenceML.setSelected(false);
                incidenceAll.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                evaluateFilters();
            }
        });

        incidenceCCMLO.addActionListener(e -> {
            if(incidenceCCMLO.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                // The "CC MLO" button adds CC and MLO as two criteria, both of which must be met.
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.INCIDENCE, "CC"));
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.INCIDENCE, "MLO"));
                incidenceCC.setSelected(false);
                incidenceML.setSelected(false);
                incidenceMLO.setSelected(false);
                incidenceAll.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                evaluateFilters();
            }
        });

        incidenceAll.addActionListener(e -> {
            if(incidenceAll.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                // The "All" button filters on the value OTHER for the INCIDENCE tag type.
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.INCIDENCE, "OTHER",true));
                incidenceCC.setSelected(false);
                incidenceML.setSelected(false);
                incidenceMLO.setSelected(false);
                incidenceCCMLO.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.INCIDENCE);
                evaluateFilters();
            }
        });

        // History layout group of three buttons keyed on the HISTORY_LAYOUT tag type.
        historyLayoutHorizontal.addActionListener(e -> {
            if(historyLayoutHorizontal.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.HISTORY_LAYOUT);
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.HISTORY_LAYOUT, "HORIZONTAL",true));
                historyLayoutVertical.setSelected(false);
                historyLayoutNone.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.HISTORY_LAYOUT);
                evaluateFilters();
            }
        });

        historyLayoutVertical.addActionListener(e -> {
            if(historyLayoutVertical.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.HISTORY_LAYOUT);
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.HISTORY_LAYOUT, "VERTICAL",true));
                historyLayoutHorizontal.setSelected(false);
                historyLayoutNone.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.HISTORY_LAYOUT);
                evaluateFilters();
            }
        });

        historyLayoutNone.addActionListener(e -> {
            if(historyLayoutNone.isSelected()){
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.HISTORY_LAYOUT);
                // The "None" layout button filters on the value TODAY.
                filters.add(CriteriaFactory.getInstance().getcriteria(HangingProtocolFilterTagType.HISTORY_LAYOUT, "TODAY",true));
                historyLayoutVertical.setSelected(false);
                historyLayoutHorizontal.setSelected(false);
                evaluateFilters();
            }
            else{
                filters = removeTagTypeFromFilters(HangingProtocolFilterTagType.HISTORY_LAYOUT);
                evaluateFilters();
            }
        });

        // One constraints object is reused for every add; gridx and gridy are reset each time,
        // while fill stays HORIZONTAL for all cells.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridx = 0;
        c.gridy = 0;

        filtersPanel.add(typeLabel, c);
        c.gridx = 1;
        filtersPanel.add(type, c);
        c.gridx = 0;
        c.gridy = 1;
        // Rows 1 to 4 each start with their group label in column 0, followed by that group's
        // buttons from column 1 onward.
        filtersPanel.add(modalityLabel, c);
        c.gridx = 1;
        filtersPanel.add(modalityMammo, c);
        c.gridx = 2;
        filtersPanel.add(modalityTomo, c);
        c.gridx = 3;
        filtersPanel.add(modalityMammoTomo, c);
        c.gridx = 4;
        filtersPanel.add(modalityOther, c);
        c.gridx = 0;
        c.gridy = 2;
        filtersPanel.add(lateralityLabel, c);
        c.gridx = 1;
        // Left is placed in column 1 ahead of Right, so the on-screen order differs from the order
        // the buttons were created in.
        filtersPanel.add(lateralityLeft, c);
        c.gridx = 2;
        filtersPanel.add(lateralityRight, c);
        c.gridx = 3;
        filtersPanel.add(lateralityBoth, c);
        c.gridx = 0;
        c.gridy = 3;
        filtersPanel.add(incidenceLabel, c);
        c.gridx = 1;
        filtersPanel.add(incidenceCC, c);
        c.gridx = 2;
        filtersPanel.add(incidenceML, c);
        c.gridx = 3;
        filtersPanel.add(incidenceMLO, c);
        c.gridx = 4;
        filtersPanel.add(incidenceCCMLO, c);
        c.gridx = 5;
        filtersPanel.add(incidenceAll, c);
        c.gridx = 0;
        c.gridy = 4;
        filtersPanel.add(historyLayoutLabel, c);
        c.gridx = 1;
        filtersPanel.add(historyLayoutHorizontal, c);
        c.gridx = 2;
        filtersPanel.add(historyLayoutVertical, c);
        c.gridx = 3;
        filtersPanel.add(historyLayoutNone, c);
        // The count goes last because the weight, span, inset and anchor set here would otherwise
        // carry over to later adds. It spans columns 4 and 5 of row 5, takes the spare width, gets
        // a 15-pixel top gap and sits at the bottom right.
        c.gridx = 4;
        c.gridy = 5;
        c.weightx = 1;
        c.gridwidth = 2;
        c.insets = new Insets(15,0,0,0);
        c.anchor = GridBagConstraints.LAST_LINE_END;
        filtersPanel.add(resultsCount, c);
        return filtersPanel;
    }

    /**
     * Shows or hides the filter labels and buttons named below; it is called only from the type
     * selector's listener.
     */
    private void setVisibleToAllFields(boolean aFlag){
        modalityLabel.setVisible(aFlag);
        modalityMammo.setVisible(aFlag);
        modalityTomo.setVisible(aFlag);
        lateralityLabel.setVisible(aFlag);
        lateralityRight.setVisible(aFlag);
        lateralityLeft.setVisible(aFlag);
        incidenceLabel.setVisible(aFlag);
        incidenceCC.setVisible(aFlag);
        incidenceML.setVisible(aFlag);
        incidenceMLO.setVisible(aFlag);
        historyLayoutLabel.setVisible(aFlag);
        historyLayoutHorizontal.setVisible(aFlag);
        historyLayoutVertical.setVisible(aFlag);
        historyLayoutNone.setVisible(aFlag);
    }

    /**
     * Listener when the selection is changed
     */
    private void onSelectionChanged() {
        // The lead index follows the most recent selection change and is -1 when nothing has been
        // selected. With several items selected, only the lead item's description is shown.
        int index = hangingProtocolList.getSelectionModel().getLeadSelectionIndex();

        HangingProtocolData hangingProtocol = null;

        // The bounds check matters because after evaluateFilters refills the model the lead index
        // can be -1 or past the new size.
        if(index>=0 && index<hangingProtocolList.getModel().getSize() && hangingProtocolList.getModel().getSize()>0)
            hangingProtocol= (HangingProtocolData) hangingProtocolList.getModel().getElementAt(index);

        if (hangingProtocol != null){
            String text = hangingProtocol.getDescription();
            // Plain descriptions are wrapped in html tags so that the label renders them as HTML.
            // Text already starting with the tag in lower or upper case is left alone. The
            // description must not be null.
            if(!text.startsWith("<html>") && !text.startsWith("<HTML>"))
                text = "<html>"+text+"</html>";
            descriptionText.setText(text);
        }
        else
            descriptionText.setText(" ");

        // OK is enabled only when the lead index holds an item, which is what lets validateInput
        // accept without checks.
        getOkButton().setEnabled(hangingProtocol != null);
    }

    /**
     * Validation of the selection list
     *
     * @return true allways
     * @throws Exception
     */
    protected boolean validateInput() throws Exception {
        // Always accepts; the disabled OK button and the double-click guard are what keep an empty
        // selection from being confirmed.
        return true;
    }

    /**
     * Get the selected list of hanging protocol definition
     *
     * @return List<HangingProtocolData> The list of selected hanging protocols
     */
    public List<HangingProtocolData> getHangingProtocols() {
        // Copies the selected elements into a new typed list; with nothing selected the result is
        // empty, never null, which the double-click handler relies on.
        List<HangingProtocolData> list = new ArrayList<HangingProtocolData>();
        List selectedValues = hangingProtocolList.getSelectedValuesList();

        if (selectedValues != null) {
            for (Iterator i = selectedValues.iterator(); i.hasNext();) {
                list.add((HangingProtocolData) i.next());
            }
        }

        return list;
    }

    /**
     * Starts from the whole cache and, for each criterion, keeps only the items found in that
     * criterion's matches over the full cache, giving the intersection of all criteria. For
     * example, with 10 cached protocols, an MG criterion matching 6 and an R criterion matching 4,
     * of which 3 are also MG, 3 remain and the label reads "Results : 3/10". With no filters the
     * whole cache is shown. Matching uses contains, so it relies on the equality of
     * HangingProtocolData.
     */
    private void evaluateFilters(){
        List<HangingProtocolData> results = new ArrayList<>(hangingProtocolCache);
        for(Criteria criteria : filters){
            List<HangingProtocolData> hangingProtocolDataMeetingCriteria = criteria.meetCriteria(hangingProtocolCache);
            results = results.stream().filter(hangingProtocolDataMeetingCriteria::contains).collect(Collectors.toList());
        }

        // Keeps the same name order that the unfiltered list has.
        sortList(results);

        DefaultListModel model = (DefaultListModel)hangingProtocolList.getModel();
        // Clearing the model also clears the list's selection, so the selection listener disables
        // OK until the user picks again.
        model.clear();
        for(HangingProtocolData hangingProtocolData: results){
            model.addElement(hangingProtocolData);
        }
        // The denominator is always the full cache size, whatever filters are active.
        resultsCount.setText("Results : "+results.size()+"/"+hangingProtocolCache.size());
    }

    private void sortList(List<HangingProtocolData> list){
        // Sorts in place by the name from Info, so HangingProtocolData is an Info subtype; a null
        // name would make the comparison throw.
        list.sort(Comparator.comparing(Info::getName));
    }

    private Set<Criteria> removeTagTypeFromFilters(HangingProtocolFilterTagType tagType) {
        // Returns a new set without the criteria of the given tag type and leaves filters itself
        // unchanged, so callers assign the result back before adding their own criteria.
        return filters.stream().filter(f -> f.getHangingProtocolFilterTagType() != tagType).collect(Collectors.toSet());
    }
}
