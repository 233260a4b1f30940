/*
 * Builds a dialog that turns a selection of imaging elements into one or more media to be created
 * on a publisher, either printed now or created for later. The constructor groups the elements by
 * patient and then by study (PatientObjects, PatientObject, StudyObject), and initDialog builds
 * the form from that grouping. The selected publisher, together with its queue/layout radio
 * buttons, drives a size estimate taken from the chosen layout's LayoutSizeEstimation. Pressing
 * "Now" or "Later" runs createMedia, which compares the estimate with the layout's maximum and may
 * split the content with splitMedium into several element lists. It then stores the queue, layout,
 * name and copies, which callers read through the getters. Each anonymization change reported by
 * the button rebuilds the working element list and the summary from the full original list.
 */
package lorratec.entity.tmpc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;
import lorratec.db.Correspondancies;
import lorratec.db.Doctor;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.entity.tmpTool.LayoutSizeEstimation;
import lorratec.generic.AnonymousInfo;
import lorratec.service.interfaces.GetTMPParametersMessage;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.triple;
import lorratec.worklist.WorklistProvider;

/**
 * Registers itself as the listener of its own AnonymizeButton, so every anonymization change comes
 * back through anonymizeStatusChanged.
 */
public class NewMedia extends AbstractOkCancelDialog implements AnonymizeButton.IAnonymizeButtonListener {

    // display
    private Frame owner = null;

    /**
     * centralPanel holds the form, queuePanel holds the queue/layout radios that are rebuilt on
     * each publisher change, and descriptionPanel holds the read-only summary of patients, studies
     * and series.
     */
    private JPanel centralPanel = null,
            queuePanel = null,                    // type of the medium: one queue, several queues, web, ...
    descriptionPanel = null;               // the list of studies/el2D/el3D


    private JLabel mediaNameLabel = null;
    private JTextField mediaNameText = null;

    //---- log
    private Vector queueLayouts = null;                  // the queueLayouts
    /**
     * Groups the queue/layout radios so that only one can be selected. It is replaced together
     * with queueLayouts, a Vector of triples (queue name, layout name, radio button), each time
     * buildLayoutPanel runs.
     */
    private ButtonGroup queueLayoutsGroup = null;

    //---- descriptionPanel
    private JTextArea mediumDescription = null;           // List of studies/el3D/el2D

    //---- Language
    private JLabel languageLabel = null;
    private JComboBox languageCombo = null;


    // ---- number of copies
    private String[] nbCopiesModel = null;
    private JComboBox nbCopiesCombo = null;

    // ---- bottom buttons
    private JButton buttonCreate = null;        // createJButton


    //---- local variable
    private Dimension preferredSize = new Dimension(200, 25);
    /**
     * Re-estimates the size when a radio becomes selected. It is attached to every radio that
     * buildLayoutPanel creates, and initDialog creates it before makeCentralPanel builds the first
     * radios.
     */
    private MyItemListener myItemListener = null;      // itemListener used to update the estimated media size


    //-- objects with which the TM-Publisher is called

    private PatientObjects patients = null;     // all objects sorted by patient and study
    /**
     * Working copy of the selection, used for size estimates, splitting and the summary.
     * anonymizeStatusChanged rebuilds it from allElements on every call, so removals never pile up
     * across changes.
     */
    private Vector elements = null;         // all elements selected (sorted the way they were sorted before this class is called) - many elements are removed if they are appended to an anonymized medium
    /**
     * One entry per publisher. The entry selected in tmpComboBox supplies the queues, the layouts
     * and the address.
     */
    private final List<GetTMPParametersMessage.TMPParameter> tmpParameters;
    /**
     * Entries are couples: the second value is the label shown in the combo, and the first value
     * is what getLanguage returns.
     */
    private List languages = null;              // languages array
    /**
     * Filled by createMedia from the triple of the selected radio. It stays null before that, or
     * when no radio is selected.
     */
    private String queue = null;            // queue selected
    private String layout = null;               // layout selected

    //-- result objects below...
    private String mediaName = null;
    /**
     * True only after createMedia has passed every size check and dialog. It is reset to false at
     * the start of each attempt, so a cancelled attempt leaves it false.
     */
    private boolean createMedia = false;
    /**
     * Stays 0 on the "Later" path. It takes the value chosen in the copies combo (1 to 7) only
     * when printing directly.
     */
    private int nbCopies = 0;
    /**
     * A Vector of Vectors: each inner Vector is the element list of one medium. It holds a single
     * list when no split was needed or when the user kept the oversized content as one medium.
     */
    private Vector resultingElements = new Vector();  // in case the medium has been split into several, this vector will contain a vector of media
    /**
     * Bytes estimated by the selected layout for the current elements. updateMediaSize resets it
     * to 0 before estimating, and the estimator may return -1 when it cannot estimate.
     */
    private long estimatedMediaSize = -1L;
    /**
     * Maximum medium size in bytes of the selected layout. A value of -1 means unknown, and
     * createMedia then skips the size check entirely.
     */
    private long maxMediaSize = -1L;

    //-- anonymization
    private AnonymizeButton anonymizeButton = null;
    /**
     * Last value received from the anonymize button. Null means the medium is not anonymized.
     */
    private AnonymousInfo anonymizationInfo = null;

    /**
     * Holds the first patient's name and identifiers taken before any anonymization. It seeds the
     * button and is later used to tell whether the medium name still shows the real name.
     */
    private Patient patientBeforeAnonym;



    /**
     * Only groups the data and derives a default medium name here. The widgets are built later in
     * initDialog, which relies on patients and mediaName having been set first.
     */
    public NewMedia(Frame owner, List elements, List<GetTMPParametersMessage.TMPParameter> tmpParameters) {
        super(owner, Language.translate("New medium"));

        // This label is overwritten with "Now" by setButtonsLabel once the dialog is built.
        setOkButtonName(Language.translate("Print now"));

        //display
        this.owner = owner;

        // allElements keeps the caller's full list so that an anonymization change can always
        // start over from it. elements is a separate Vector that may be filtered.
        allElements = elements;
        this.elements = new Vector(elements);
        // Must run before the medium name is derived below and before createAnonymizationButton
        // reads the first patient group.
        splitElements(elements);

        //TMP parameters
        this.tmpParameters = tmpParameters;


        // Loaded once; updateLanguageComboBox and getLanguage both index into this same list.
        languages = Correspondancies.getPublishingLanguages();

        // Name of the patient
        if (patients != null) {
            PatientObject po = null;
            // The medium is named after the first patient group. When there are several groups, a
            // trailing "*" is appended; for example, with three patients the name is the first
            // one's formatted name followed by "*". makeCentralPanel strips the star again and
            // shows the field in red.
            boolean multiplePatients = patients.size() > 1;
            mediaName = "";
            po = patients.elementAt(0);
            if (po.getPatient() != null) mediaName = po.getPatient().getFormattedName();
            if (multiplePatients) mediaName += "*";

        }


    }

    @Override
    protected void addButtonsBetweenOKCancel(JPanel buttonsPanel) {
        /*build the "Create JButton"*/
        buttonCreate = new JButton();
        // "Later" path: creates the medium without printing, so no copies are requested, and
        // closes the dialog only on success. Any exception, such as the multi-study web check in
        // createMedia, is logged and shown in an error dialog instead of propagating.
        buttonCreate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (createMedia(false)) closeDialog();
                } catch (Throwable e) {
                    System_Out_Display.addSaveError(e);
                    LorratecDialog.dialog(Language.translate("Error"), e.getMessage(), Language.translate("OK"), null, (Frame) getOwner(), LorratecDialog.ICON_ERROR);
                }
            }
        });

        buttonsPanel.add(buttonCreate);
    }


    public NewMedia(TMPCGUI tmpcgui, Vector elementList, Vector queues, Vector layouts) {
        // Wraps the given queues and layouts into a single publisher entry. With only one entry,
        // makeCentralPanel hides the publisher label and combo.
        this(tmpcgui, elementList, Arrays.asList(new GetTMPParametersMessage.TMPParameter[]{new GetTMPParametersMessage.TMPParameter("", "", queues, layouts, new String[0][])}));
    }


    /**
     * Builds the form first and the summary panel second; both read state prepared by the
     * constructor. setButtonsLabel runs last and needs buttonCreate to exist already.
     */
    @Override
    protected void initDialog() {

        //-- Initalisation

        super.initDialog();

        //-- Used listeners
        myItemListener = new MyItemListener();

        //-- central panel
        centralPanel = makeCentralPanel();

        //-- Right panel containing list of new elements
        descriptionPanel = makeDescriptionPanel();

        //-- Main Panel

        JPanel topPanel = new JPanel();
        // Places the form on the left and the scrollable summary on the right, in the order the
        // two are added.
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

        topPanel.add(centralPanel);

        JPanel allExceptButtonsPanel = new JPanel(new BorderLayout(10, 10));
        allExceptButtonsPanel.add("Center", topPanel);

        BorderLayout mainLayout = new BorderLayout();
        this.getMainPanel().setLayout(mainLayout);
        this.getMainPanel().add("Center", allExceptButtonsPanel);

        // Lets the summary scroll when many patients or long study lines do not fit.
        JScrollPane descriptionPanelSP = new JScrollPane(descriptionPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        topPanel.add(descriptionPanelSP);

        setButtonsLabel();
    }

    private JPanel makeCentralPanel() {
        JPanel centralP = new JPanel(new GridBagLayout());

        centralP.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));

        //Description
        mediaNameLabel = new JLabel(Language.translate("Medium name") + " : ");
        centralP.add(mediaNameLabel, new GBC(0, 0).setAnchor(GBC.FIRST_LINE_START));

        Color mediaNameColor = null;
        // Removes the multi-patient marker added by the constructor and signals it with a red name
        // instead. For example, "name*" becomes "name" shown in red.
        if (mediaName.endsWith("*")) {
            mediaName = mediaName.substring(0, mediaName.length() - 1);
            mediaNameColor = Color.red;
        }

        mediaNameText = new JTextField(mediaName);
        mediaNameText.setPreferredSize(preferredSize);
        if (mediaNameColor != null) mediaNameText.setForeground(mediaNameColor);
        centralP.add(mediaNameText, new GBC(1, 0).setFill(GBC.HORIZONTAL).setInsets(0, 10, 0, 0).setWeight(1, 0));

        anonymizeButton = createAnonymizationButton();

        centralP.add(anonymizeButton, new GBC(2, 0).setInsets(0, 10, 0, 0));

        JLabel tmpLabel = new JLabel(Language.translate("Publisher") + " : ");
        centralP.add(tmpLabel, new GBC(0, 1).setAnchor(GBC.FIRST_LINE_START).setInsets(10, 0, 10, 0));

        tmpComboBox = new JComboBox();

        // The renderer shows each TMPParameter by its publisher name rather than by its toString.
        tmpComboBox.setModel(new DefaultComboBoxModel(tmpParameters.toArray()));
        tmpComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, ((GetTMPParametersMessage.TMPParameter) value).getTmpName(), index, isSelected, cellHasFocus);
            }
        });
        // Changing publisher rebuilds the radios from the new publisher's queues and layouts. It
        // then revalidates the dialog so the new panel size is laid out, and re-estimates the size
        // with the newly selected layout.
        tmpComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buildLayoutPanel();
                NewMedia.this.invalidate();
                NewMedia.this.validate();
                updateMediaSize();
            }
        });
        // With a single publisher there is nothing to choose, so both the label and the combo are
        // hidden.
        tmpComboBox.setVisible(tmpParameters.size() > 1);
        tmpLabel.setVisible(tmpParameters.size() > 1);

        tmpComboBox.setSelectedItem(0);

        centralP.add(tmpComboBox, new GBC(1, 1).setAnchor(GBC.FIRST_LINE_START).setInsets(10, 10, 10, 0).setSpan(2, 1).setAnchor(GBC.FIRST_LINE_START));

        //----- Log
        queuePanel = new JPanel();

        //----- Layouts
        JLabel mediumType = new JLabel(Language.translate("Type") + ":");
        centralP.add(mediumType, new GBC(0, 2).setAnchor(GBC.FIRST_LINE_START).setInsets(10, 0, 0, 0));
        // Must run before updateMediaSize further down, which looks up the selected radio in
        // queueLayouts.
        buildLayoutPanel();

        centralP.add(queuePanel, new GBC(1, 2).setSpan(2, 1).setInsets(0, 10, 0, 0).setFill(GBC.HORIZONTAL).setWeight(1, 0));

        //----- Language
        languageLabel = new JLabel(Language.translate("Language") + " :");
        centralP.add(languageLabel, new GBC(0, 3).setAnchor(GBC.FIRST_LINE_START).setInsets(10, 0, 0, 0));
        languageCombo = new JComboBox();
        updateLanguageComboBox();
        centralP.add(languageCombo, new GBC(1, 3).setInsets(10, 10, 0, 0).setSpan(2, 1).setAnchor(GBC.FIRST_LINE_START));

        //----- Copies
        JLabel nbCopiesLabel = new JLabel(Language.translate("Copies") + ":");
        centralP.add(nbCopiesLabel, new GBC(0, 4).setAnchor(GBC.FIRST_LINE_START).setInsets(10, 0, 0, 0));
        // Copies offered are 1 to 7. The combo is not editable, so Integer.parseInt in createMedia
        // only ever receives one of these strings.
        nbCopiesModel = new String[]{"1", "2", "3", "4", "5", "6", "7"};
        nbCopiesCombo = new JComboBox(nbCopiesModel);
        nbCopiesCombo.setEditable(false);

        centralP.add(nbCopiesCombo, new GBC(1, 4).setInsets(10, 10, 0, 0).setSpan(2, 1).setAnchor(GBC.FIRST_LINE_START));

        //----Estimated size

        mediaSizeLabel = new JLabel(Language.translate("Estimated CD size") + " :");
        centralP.add(mediaSizeLabel, new GBC(0, 5).setAnchor(GBC.FIRST_LINE_START).setInsets(10, 0, 0, 0));

        // 650 is only the initial maximum; updateMediaSize replaces it with the layout's maximum
        // in MB when that maximum is known.
        mediaSizePB = new JProgressBar(0, 650);
        // Saved so that updateMediaSize can restore the normal colour after showing an oversized
        // estimate in red.
        mediaSizePB_NormalColor = mediaSizePB.getForeground();
        updateMediaSize();
        mediaSizePB.setStringPainted(true);
        mediaSizePB.setPreferredSize(new Dimension(350, 26));
        centralP.add(mediaSizePB, new GBC(1, 5).setInsets(10, 10, 0, 0).setSpan(2, 1).setAnchor(GBC.FIRST_LINE_START).setFill(GBC.BOTH).setWeight(1, 0));

        return centralP;
    }

    /**
     * Discards the previous buttons, group and triples before building new ones, so a radio
     * belonging to another publisher can never remain selected.
     */
    private JComponent buildLayoutPanel() {
        queuePanel.removeAll();
        queuePanel.setLayout(new GridLayout(0, 1));
        queueLayoutsGroup = new ButtonGroup();
        queueLayouts = new Vector();
        String defaultLayout = null;
        // Both lists come from the publisher currently selected in tmpComboBox.
        List<String> queues = getSelectedTmpParameters().getQueueDescription();
        List<LayoutLight> layouts = getSelectedTmpParameters().getLayouts();

        if (layouts == null) {
            System_Out_Display.addSaveError("Impossible to create a New Media: no layouts are defined in the TMP");
            LorratecDialog.errorDialog(owner, Language.translate("Error"), Language.translate("No layouts defined on the TM-Publisher.") + "\n" + Language.translate("Impossible to burn a medium"));
        }


        //build a radio button per queue and layout (the first queue is skipped)
        for (int i = 1; i < queues.size(); i++) {
            // Queue index 0 is skipped. Each later queue gets one radio per layout whose media
            // type name equals the queue name, except layouts marked automatic-only.
            String thisQueue = queues.get(i);
            for (LayoutLight ll : layouts) {
                if (ll.getMediaTypeName().equals(thisQueue) && !ll.isAutomaticOnly()) {
                    // The label is "queue - nickname", falling back to the layout name when there
                    // is no nickname. The same text serves as the sort key and as the default
                    // marker.
                    JRadioButton queueLayout = new JRadioButton(thisQueue + " - " + (ll.getNickname() != null ? ll.getNickname() : ll.getName()));
                    // If several matching layouts are flagged as default, the last one met wins,
                    // because the variable is overwritten each time.
                    if (ll.isDefaultLayout()) defaultLayout = queueLayout.getText();
                    queueLayout.setToolTipText(ll.getDescription());
                    queueLayout.setAlignmentX(Component.LEFT_ALIGNMENT);
                    queueLayouts.addElement(new triple(thisQueue, ll.getName(), queueLayout));
                }
            }

        }

        // Sorts alphabetically by label, so the display order does not depend on the order in
        // which the publisher lists its queues or layouts.
        VectorUtilities.sort(queueLayouts, new Comparator() {
            public int compare(Object object1, Object object2) {
                return ((JRadioButton) (((triple) object1).getThird())).getText().compareTo(((JRadioButton) (((triple) object2).getThird())).getText());
            }
        });

        for (int i = 0; i < queueLayouts.size(); i++) {
            JRadioButton queueLayout = (JRadioButton) ((triple) (queueLayouts.elementAt(i))).getThird();
            queueLayoutsGroup.add(queueLayout);
            queuePanel.add(queueLayout);
            // Selects the default layout's radio, or the first radio after sorting when no layout
            // is flagged as default. For example, radios "CD - A" and "DVD - B" with no default
            // select "CD - A".
            if ((defaultLayout != null && queueLayout.getText().equals(defaultLayout)) || (defaultLayout == null && (i == 0))) {
                queueLayout.setSelected(true);
            }
            // The listener is attached after setSelected, so the initial selection fires no
            // estimate. Callers run updateMediaSize themselves after building.
            queueLayout.addItemListener(myItemListener);
        }

        return queuePanel;
    }

    private AnonymizeButton createAnonymizationButton() {
        // Seeds the button from the first patient group only: its name and identifiers, and, as
        // accession number, the exam index of its first element when that element is an ElMM.
        patientBeforeAnonym = new Patient();
        String accessionNumber = null;
        PatientObject firstPatient =patients.firstElement();
        if (firstPatient != null && firstPatient.getPatient() != null) {
            patientBeforeAnonym.setName(firstPatient.getPatient().getName());
            patientBeforeAnonym.setPersonIdentifiers(patients.firstElement().getPatient().getPersonIdentifiers());

        /*  There is only one Accession Number for the anonymized study: the one of the first element.
        FIXME:  if we are about to anonymize several studies, their Accession Numbers should be all different, and incremented.*/

            if (firstPatient.getNbSeries()>0) {
                // getAllMyElements lists the first study's elements first, so this is the first
                // element of the first study.
                basicElHeader bel = (basicElHeader) firstPatient.getAllMyElements().firstElement();
                if (bel!=null && bel instanceof  ElMM) if (((ElMM)bel).getExamIndex()!=null) accessionNumber = ((ElMM)bel).getExamIndex();
            }
        }
        // The button receives allElements, the full unfiltered list, not the working copy.
        AnonymizeButton button = new AnonymizeButton(this, patientBeforeAnonym, accessionNumber, owner, allElements);

        return button;

    }

    private void updateLanguageComboBox() {
        // This extra entry sits at index 0, which is why getLanguage shifts indices by one and
        // returns null for it.
        languageCombo.addItem(Language.translate("Hospital language"));

        for (Object language : languages) {
            languageCombo.addItem(((couple) language).getSecond());
        }
        languageCombo.setPreferredSize(preferredSize);
    }

    private boolean createMedia(boolean printDirectly) throws Exception {
        // Shared by both buttons: printDirectly is true for "Now" and false for "Later". It
        // returns true only once resultingElements, queue, layout, name and copies are set. Every
        // cancel returns false and leaves createMedia false.
        createMedia = false;

        // Uses the estimate from the last updateMediaSize. When the maximum is unknown (-1), all
        // elements go onto one medium without any check.
        if (maxMediaSize != -1 && estimatedMediaSize > maxMediaSize) {
            // When printing directly, oversized content cannot be kept as it is; the user can only
            // split or cancel.
            if (printDirectly) {
                //the medium size is too big.
                if (LorratecDialog.dialog(Language.translate("Medium size exceeded"),
                        Language.translate("The content of this medium is too big to fit into one medium.") + "\n" +
                                Language.translate("Do you want to split this medium into several media ?"),
                        Language.translate("Split medium"), Language.translate("Cancel"), owner, LorratecDialog.ICON_QUESTION) != 0) return false;
                // The first attempt refuses to drop series. On success the user confirms the
                // number of media, and choosing "Cancel" (index 1) aborts.
                if (splitMedium(false)) {
                    if (LorratecDialog.dialog(Language.translate("Medium size exceeded"),
                            StringUtilities.formatMessage(Language.translate("This medium will be split into {0} media."), new Object[]{Integer.valueOf(resultingElements.size())}),
                            Language.translate("Go"), Language.translate("Cancel"), owner, LorratecDialog.ICON_INFORMATION) == 1) {
                        return false;
                    }
                } else {
                    // Button 1 here is "Skip huge series". It runs a second split that leaves out
                    // elements bigger than the medium at the element level.
                    if (LorratecDialog.dialog(Language.translate("Medium size exceeded"),
                            Language.translate("Impossible to split.") + "\n" + Language.translate("At least one serie is bigger than the medium size.") + "\n" + Language.translate("You may either cancel and choose a layout without embedded viewer, or skip series that are too big for the medium"),
                            Language.translate("Cancel"), Language.translate("Skip huge series"), owner, LorratecDialog.ICON_INFORMATION) == 1) {
                        if (!splitMedium(true)) return false;
                    } else {
                        return false;
                    }
                }
            } else {
                // On the "Later" path a third choice is offered: keep the oversized content as a
                // single medium.
                LorratecDialog td = new LorratecDialog(Language.translate("Medium size exceeded"),
                        Language.translate("The content of this medium is too big to fit into one medium.") + "\n" +
                                Language.translate("Do you want to create it like it is (this medium will be impossible to print before a manual cleaning), split this medium into several media, or cancel ?"),
                        owner, true);
                td.setIcon(LorratecDialog.ICON_QUESTION);
                Vector buttons = new Vector();
                buttons.addElement(Language.translate("Create"));
                buttons.addElement(Language.translate("Split medium"));
                buttons.addElement(Language.translate("Cancel"));
                td.setButtons(buttons);
                td.setVisible(true);
                // Result 0 ("Create") keeps all current elements on one medium, and 1 splits. Any
                // other result, such as "Cancel", aborts.
                if (td.getResult() == 0) {
                    resultingElements = new Vector();
                    resultingElements.addElement(elements);
                } else if (td.getResult() == 1) {
                    if (!splitMedium(false)) {
                        LorratecDialog.dialog(Language.translate("Medium size exceeded"), Language.translate("Impossible to split."), Language.translate("OK"), null, owner, LorratecDialog.ICON_INFORMATION);
                        return false;
                    } else {
                        LorratecDialog.dialog(Language.translate("Medium size exceeded"),
                                StringUtilities.formatMessage(Language.translate("This medium has been split into {0} media."), new Object[]{Integer.valueOf(resultingElements.size())}),
                                Language.translate("OK"), null, owner, LorratecDialog.ICON_INFORMATION);

                    }

                } else {
                    return false;
                }
            }
        } else {
            // The content fits, or no maximum is known: one medium holding all current elements.
            resultingElements = new Vector();
            resultingElements.addElement(elements);
        }

        // The name is taken exactly as typed, including any replacement made by
        // anonymizeStatusChanged.
        mediaName = mediaNameText.getText();
        layout = null;
        queue = null;

        // Takes the queue and layout from the selected radio. Both stay null when no radio is
        // selected.
        for (int i = 0; i < queueLayouts.size(); i++) {
            triple t = (triple) queueLayouts.elementAt(i);
            if (((JRadioButton) t.getThird()).isSelected()) {
                queue = (String) t.getFirst();
                layout = (String) t.getSecond();
                break;
            }
        }
        //check that only one study is being sent to the web
        if (queue != null && queue.toLowerCase().contains("web") && (patients.size() >= 2 || patients.size() == 1 && patients.get(0).getNbStudies() > 1))
            throw new Exception(Language.translate("Impossible to publish more than one study at the same time on the WEB"));

        // Reached only after the web check above. A queue whose name contains "web", in any case,
        // accepts a single patient with a single study; for example, one patient with two studies
        // throws, and createMedia stays false.
        createMedia = true;
        // Copies come from the combo only when printing directly; "Later" keeps 0.
        if (printDirectly) nbCopies = Integer.parseInt((String) nbCopiesCombo.getSelectedItem());
        else nbCopies = 0;
        return true;
    }

    //----------- returned objects
    public String getSelectedQueue() {
        return queue;
    }

    public String getSelectedLayout() {
        return layout;
    }

    public Doctor getSelectedReferring() {
        // The first ordering physician found by splitElements, or null if none was found.
        return referring;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getLanguage() {
        // For example, selecting combo index 2 returns the first value of languages.get(1). Index
        // 0, the hospital language entry, returns null.
        if (languageCombo.getSelectedIndex() == 0) return null;
        return (String) ((couple) languages.get(languageCombo.getSelectedIndex() - 1)).getFirst();
    }

    public boolean mustCreateMedia() {
        return createMedia;
    }

    public int getNbCopies() {
        return nbCopies;
    }

    public Vector getResultingElements() {
        // Returns the live Vector, which a later splitMedium clears in place.
        return resultingElements;
    }

    public Vector getResultingElementsID() {
        // Keeps the shape of getResultingElements, with each element replaced by its id. For
        // example, two media of 3 and 1 elements give two Vectors of 3 and 1 ids.
        Vector result = new Vector();
        for (int i = 0; i < resultingElements.size(); i++) {
            Vector subResult = new Vector();
            Vector medium = (Vector) resultingElements.elementAt(i);
            for (int j = 0; j < medium.size(); j++) {
                subResult.addElement(((basicElHeader) medium.elementAt(j)).getId());
            }
            result.addElement(subResult);
        }
        return result;
    }


    protected boolean validateInput() throws Exception {
        // "Now" path: creates the medium with printing directly, so the number of copies is read
        // from the combo.
        return createMedia(true);
    }

    //-------------------------------------------------------------listeners
    private class MyItemListener implements ItemListener {
        /**
         * A radio change fires a deselect for the old radio and a select for the new one. Only the
         * select event from a radio in queueLayouts re-estimates, so the estimate runs once per
         * change.
         */
        public void itemStateChanged(ItemEvent e) {
            if (queueLayouts != null) {
                for (int i = 0; i < queueLayouts.size(); i++) {
                    triple t = (triple) queueLayouts.elementAt(i);
                    if (e.getSource() == t.getThird() && ((JRadioButton) e.getSource()).isSelected())
                        updateMediaSize();
                }
            }
        }
    }

    //--------------------------------------------------DATA MANAGEMENT

    private void splitElements(List elementsToSplit) {
        // Groups the elements by patient and by study.
        patients = new PatientObjects();
        // patients is replaced, not appended to, so a second call after filtering starts from
        // empty groups. Each element is placed under a patient and then under a study of that
        // patient.
        for (Object object : elementsToSplit) {
            basicElHeader bel = (basicElHeader) object;
            ElMM elmm = null;
            if (bel instanceof ElMM) {
                elmm = (ElMM) bel;
                // Set only while still null, so it keeps the first ordering physician met. A later
                // regrouping does not reset it.
                if (referring == null) referring = elmm.getOrderingPhysician();
            }
            Patient patient = null;
            // Elements that are not ElMM pass null here, which getPatientObject maps to a
            // placeholder patient.
            if (elmm != null) patient = elmm.getPatient();

            PatientObject po = patients.getPatientObject(patient);
            StudyObject so = po.getStudyObject(bel);
            so.addElement(bel);
        }
    }

    //------------------------------------------------------------- private classes
    private class PatientObjects extends Vector<PatientObject> {

        public PatientObject getPatientObject(Patient patient) {
            // Matches patients by name only. Two patients with equal names share a group, and
            // every missing or unnamed patient falls into one placeholder group with an empty
            // name.
            if (patient == null || patient.getName() == null) {
                patient = new Patient("", new PersonIdentifiers(), null);
            }
            String patientName = patient.getName();
            for (int i = 0; i < size(); i++) {
                // Calls the overloaded equals(String) of PatientObject, not Object.equals.
                if (elementAt(i).equals(patientName)) return elementAt(i);
            }
            // New groups are appended, so groups keep the order in which their patients first
            // appear.
            PatientObject pat = new PatientObject(patient);
            addElement(pat);
            return pat;
        }

        private PatientObject getPatientObjectAt(int i) {
            return elementAt(i);
        }

        /**
         * For example, one patient with two studies and three elements gives "1 patient", the
         * name, "2 studies", one line per study and "3 series". With several patients the
         * per-study lines are left out.
         */
        public String getSummary() {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            int nbPatients = size();
            if (nbPatients > 1) sb.append(nbPatients).append(" ").append(Language.translate("patients")).append("\n");
            else sb.append("1 ").append(Language.translate("patient")).append("\n");
            for (i = 0; i < nbPatients; i++)
                sb.append("  - ").append(getPatientObjectAt(i).getPatient().getFormattedName()).append(" \n");
            int nbStudies = 0;
            for (i = 0; i < nbPatients; i++) nbStudies += getPatientObjectAt(i).getNbStudies();
            if (nbStudies > 1) sb.append(nbStudies).append(" ").append(Language.translate("studies")).append("\n");
            else sb.append("1 ").append(Language.translate("study")).append("\n");
            if (nbPatients == 1) sb.append(getPatientObjectAt(0).getStudiesSummary());
            int nbSeries = 0;
            for (i = 0; i < nbPatients; i++) nbSeries += getPatientObjectAt(i).getNbSeries();
            // Each element counts as one series; see StudyObject.getNbSeries.
            if (nbSeries > 1) sb.append(nbSeries).append(" ").append(Language.translate("series"));
            else sb.append("1 ").append(Language.translate("series"));
            return sb.toString();
        }

    }

    //--------------------------------------------------------------//
    private class PatientObject {
        private Patient patient = null;
        private Vector studies = new Vector();

        //-------------------------------------------
        public PatientObject(Patient thePatient) {
            patient = thePatient;
        }

        /**
         * An overload taking a name, used only for lookup. It does not override Object.equals, so
         * Vector methods such as contains do not use it.
         */
        public boolean equals(String patientName) {
            if (patient == null || patientName == null) return false;
            return patient.getName().equals(patientName);
        }

        /**
         * Returns the first study of this patient that accepts bel by StudyObject.equals, or else
         * a new study seeded with bel. The caller then adds bel again, and the duplicate check in
         * addElement ignores it.
         */
        public StudyObject getStudyObject(basicElHeader bel) {
            if (bel == null) return null;
            for (int i = 0; i < studies.size(); i++) {
                if (((StudyObject) studies.elementAt(i)).equals(bel)) return (StudyObject) studies.elementAt(i);
            }
            StudyObject so = new StudyObject(bel);
            studies.addElement(so);
            return so;
        }

        public Patient getPatient() {
            return patient;
        }

        public int getNbStudies() {
            return studies.size();
        }

        public int getNbSeries() {
            int nbSeries = 0;
            // Sums the element counts of all studies.
            for (int i = 0; i < studies.size(); i++) nbSeries += ((StudyObject) studies.elementAt(i)).getNbSeries();
            return nbSeries;
        }

        public String getStudiesSummary() {
            StringBuffer sb = new StringBuffer();
            int i = 0;

            for (i = 0; i < studies.size(); i++) {
                sb.append("  - ").append(((StudyObject) studies.elementAt(i)).getStudySummary()).append(" \n");
            }
            return sb.toString();
        }

        /**
         * Merges the element lists of the studies in study order, without duplicates.
         */
        public Vector getAllMyElements() {
            Vector result = new Vector();
            for (int i = 0; i < studies.size(); i++) {
                VectorUtilities.addUniqueElements(result, ((StudyObject) studies.elementAt(i)).getAllMyElements());
            }
            return result;
        }

        public List getStudies() {
            return studies;
        }
    }

    //--------------------------------------------------------------//
    private static class StudyObject {
        /**
         * Set from the first element if that element is an ElMM; it stays null for a group started
         * by a non-ElMM element.
         */
        private ElMM.StudyIdentifier studyIdentifier = null;
        private String examDescr = null;
        private Vector bels = null;

        //-------------------------------------------
        public StudyObject(basicElHeader bel) {
            bels = new Vector();
            addElement(bel);
        }

        /**
         * A group without an identifier accepts only non-ElMM elements. A group with an identifier
         * compares it with one built from bel.
         */
        public boolean equals(basicElHeader bel) {
            if (studyIdentifier == null) {
                if (bel != null && bel instanceof ElMM) return false;
                else return true;
            }
            return studyIdentifier.equals(new ElMM.StudyIdentifier((ElMM) bel));
        }

        public void addElement(basicElHeader bel) {
            // Only the first element added decides the identifier and the description; later
            // elements are simply appended.
            if (studyIdentifier == null) {
                if (bel instanceof ElMM) {
                    studyIdentifier = new ElMM.StudyIdentifier((ElMM) bel);
                    examDescr = ((ElMM) bel).getStudyDescription();
                    if (examDescr == null && (bel instanceof El2D))
                        examDescr = bel.getExamType();   // without a study description, 2D elements fall back on the exam type

                } else {
                    studyIdentifier = null;
                    examDescr = "";
                }
            }
            // Ignores duplicates, which matters because the constructor adds the seed element and
            // splitElements then adds it again.
            if (!bels.contains(bel)) bels.addElement(bel);
        }

        /**
         * For example, exam index "123" with description "CT" gives "123 - CT". A null or empty
         * description leaves just the index.
         */
        public String getStudySummary() {
            String s = "";
            if (studyIdentifier != null) s += studyIdentifier.getExamIndex();
            if ((examDescr != null) && (!examDescr.isEmpty()))
                s += " - " + examDescr;
            return s;
        }

        public int getNbSeries() {
            return bels.size();
        }

        public Vector getAllMyElements() {
            return bels;
        }
    }

    /////////////*********** DESCRIPTION PANEL METHODS

    //-------------------------------------------------------
    private JPanel makeDescriptionPanel() {
        JPanel dp = new JPanel(new GridLayout(1, 0));
        mediumDescription = new JTextArea();
        mediumDescription.setText(patients.getSummary());
        mediumDescription.setEditable(false);
        mediumDescription.setCaretPosition(0);
        // Uses the dialog's background so the read-only text appears as part of the dialog rather
        // than as an input field.
        mediumDescription.setBackground(getBackground());
        dp.add(mediumDescription);
        return dp;
    }

    ////----------- SIZE MANAGEMENT

    private JLabel mediaSizeLabel;
    private JProgressBar mediaSizePB;
    private Color mediaSizePB_NormalColor;
    private List allElements;
    private Doctor referring;
    private JComboBox tmpComboBox;


    private void updateMediaSize() {
        // Resets the estimate to 0 and the maximum to unknown before asking the selected layout's
        // estimator. With no selected layout, the bar keeps its last display, and createMedia
        // skips the size check.
        LayoutLight ll = getSelectedLayoutLight();
        estimatedMediaSize = 0L;
        maxMediaSize = -1L;
        if (ll != null) {
            LayoutSizeEstimation lse = ll.getLayoutSizeEstimationObject();
            // Restores the normal colour first, so a layout that fits clears the red left by a
            // previous oversized one.
            mediaSizePB.setForeground(mediaSizePB_NormalColor);
            if (lse != null) {
                estimatedMediaSize = lse.estimateMediumSize(elements);
                // An estimate of -1 disables the bar and leaves maxMediaSize at -1, so createMedia
                // skips the size check.
                if (estimatedMediaSize == -1L) mediaSizePB.setEnabled(false);
                else {
                    if (estimatedMediaSize > lse.getMaxMediumSize()) mediaSizePB.setForeground(Color.red);
                    maxMediaSize = lse.getMaxMediumSize();
                    // Sets the bar maximum in whole MB; for example, 734003200 bytes gives 700.
                    mediaSizePB.setMaximum((int) (maxMediaSize / 1024L / 1024L));
                    mediaSizePB.setEnabled(true);
                    mediaSizeLabel.setEnabled(true);
                }
            } else {
                mediaSizePB.setEnabled(false);
                mediaSizeLabel.setEnabled(false);
            }
            // Two integer divisions by 1024 give whole MB; for example, 524288000 bytes shows 500
            // MB. An estimate of -1 shows 0 MB.
            mediaSizePB.setValue(Math.round(estimatedMediaSize / 1024L / 1024L));
            mediaSizePB.setString(Math.round(estimatedMediaSize / 1024L / 1024L) + " MB");
        }
    }

    /**
     * Maps the selected radio back to its LayoutLight by layout name within the current
     * publisher's list. Returns null when no radio is selected or no layout has that name.
     */
    private LayoutLight getSelectedLayoutLight() {
        String layoutName = null;
        for (int i = 0; i < queueLayouts.size(); i++) {
            triple t = (triple) queueLayouts.elementAt(i);
            if (((JRadioButton) t.getThird()).isSelected()) {
                layoutName = (String) t.getSecond();
                break;
            }
        }
        if (layoutName == null) return null;

        List<LayoutLight> layouts = getSelectedTmpParameters().getLayouts();
        for (LayoutLight ll : layouts) {
            if (ll.getName().equals(layoutName)) return ll;
        }
        return null;
    }

    // ---------------------------------------------- one method to split the medium

    // returns true if the medium could be split into media. false otherwise.
    private boolean splitMedium(boolean skipSeriesTooBigforTheMedium) {
        // Tries three levels in order (patients, studies, then single elements) and returns at the
        // first level that fits. It fills resultingElements with one Vector per medium, packing
        // first-fit: each item goes into the first medium where it still fits, or else opens a new
        // one.
        resultingElements.removeAllElements();
        // Each element ends up on at most one medium, so room for elements.size() media is enough
        // at every level.
        long[] mediaSizes = new long[elements.size()];
        for (int i = 0; i < mediaSizes.length; i++) mediaSizes[i] = 0L;
        // first, let's try to split at the patient level

        LayoutLight ll = getSelectedLayoutLight();
        LayoutSizeEstimation lse = ll.getLayoutSizeEstimationObject();
        // Packs to 95% of the layout maximum, keeping a 5% margin; for example, a 700 MB maximum
        // allows 665 MB.
        long maxSize = (long) (lse.getMaxMediumSize() * 0.95);
        // Each single estimate includes the fixed files once. When an item joins a non-empty
        // medium this amount is subtracted, so the fixed files are counted only once per medium.
        long fixedFileSize = lse.getFixedFilesSize();
        if (patients.size() > 1) {
            long[] patientSize = new long[patients.size()];
            boolean stopSplittingPatients = false;
            // Any patient larger than the limit on their own makes the patient level impossible.
            // The loop stops early and the study level is tried next.
            for (int i = 0; !stopSplittingPatients && i < patientSize.length; i++) {
                patientSize[i] = lse.estimateMediumSize(patients.elementAt(i).getAllMyElements());
                if (patientSize[i] > maxSize) stopSplittingPatients = true;
            }
            if (!stopSplittingPatients) {
                for (int i = 0; i < patientSize.length; i++) {
                    boolean included = false;
                    int mediumI = 0;
                    while (!included) {

                        // Worked example with a 665 MB limit and 50 MB of fixed files, for
                        // patients of 400, 300 and 200 MB. The 400 goes onto medium 0. The 300
                        // joins it because 400+300-50=650 is below 665. The 200 would give 850
                        // there, so it opens medium 1 at 200.
                        if (mediaSizes[mediumI] + patientSize[i] - (mediaSizes[mediumI] > 0 ? fixedFileSize : 0) < maxSize) {
                            mediaSizes[mediumI] += (patientSize[i] - (mediaSizes[mediumI] > 0 ? fixedFileSize : 0));
                            Vector medium = null;
                            if (mediumI < resultingElements.size()) {
                                medium = (Vector) resultingElements.elementAt(mediumI);
                            } else {
                                medium = new Vector();
                                resultingElements.addElement(medium);
                            }
                            // Adds the patient's whole element list, skipping any element already
                            // on this medium.
                            VectorUtilities.addUniqueElements(medium, patients.elementAt(i).getAllMyElements());
                            included = true;
                            System_Out_Display.addSaveMsg("NewMedia.splitMedium: patient [" + patients.elementAt(i).getPatient().getName() + "] added to medium " + mediumI + " ==> new mediumI size = " + mediaSizes[mediumI]);
                        }

                        mediumI++;
                    }
                }
                System_Out_Display.addSaveMsg("NewMedia.splitMedium: Medium was too big: splitted into " + resultingElements.size() + " media");
                return true;
            }
        }
        System_Out_Display.addSaveMsg("NewMedia.splitMedium: impossible to split at the patient level");
        // could not find some way to split at the patient level... let's try with the studies.
        resultingElements.removeAllElements();
        for (int i = 0; i < mediaSizes.length; i++) mediaSizes[i] = 0L;
        Vector studies = new Vector();
        // Collects the studies of all patients, in patient order.
        for (int i = 0; i < patients.size(); i++) VectorUtilities.addUniqueElements(studies, patients.elementAt(i).getStudies());

        // Only tried with at least two studies, since a single study cannot be divided at this
        // level.
        if (studies.size() > 1) {
            long[] studiesSize = new long[studies.size()];
            boolean stopSplittingStudies = false;
            for (int i = 0; !stopSplittingStudies && i < studiesSize.length; i++) {
                studiesSize[i] = lse.estimateMediumSize(((StudyObject) studies.elementAt(i)).getAllMyElements());
                if (studiesSize[i] > maxSize) stopSplittingStudies = true;
            }
            if (!stopSplittingStudies) {
                for (int i = 0; i < studiesSize.length; i++) {
                    boolean included = false;
                    int mediumI = 0;
                    while (!included) {
                        if (mediaSizes[mediumI] + studiesSize[i] - (mediaSizes[mediumI] > 0 ? fixedFileSize : 0) < maxSize) {
                            mediaSizes[mediumI] += (studiesSize[i] - (mediaSizes[mediumI] > 0 ? fixedFileSize : 0));
                            Vector medium = null;
                            if (mediumI < resultingElements.size()) {
                                medium = (Vector) resultingElements.elementAt(mediumI);
                            } else {
                                medium = new Vector();
                                resultingElements.addElement(medium);
                            }
                            VectorUtilities.addUniqueElements(medium, ((StudyObject) studies.elementAt(i)).getAllMyElements());
                            included = true;
                            System_Out_Display.addSaveMsg("NewMedia.splitMedium: study [" + ((StudyObject) studies.elementAt(i)).getStudySummary() + "] added to medium " + mediumI + " ==> new mediumI size = " + mediaSizes[mediumI]);
                        }

                        mediumI++;
                    }
                }
                System_Out_Display.addSaveMsg("NewMedia.splitMedium: Medium was too big: splitted into " + resultingElements.size() + " media");
                return true;
            }
        }
        System_Out_Display.addSaveMsg("NewMedia.splitMedium: impossible to split at the study level");
        // could not find some way to split at the study level... let's try with the elements.
        resultingElements.removeAllElements();
        for (int i = 0; i < mediaSizes.length; i++) mediaSizes[i] = 0L;
        // Element level: each element is estimated on its own, as a one-element list.
        if (elements.size() > 1) {
            boolean someElementsHaveBeenRemoved = false;
            long[] elementSize = new long[elements.size()];
            boolean stopSplittingElements = false;
            for (int i = 0; !stopSplittingElements && i < elementSize.length; i++) {
                Vector v = new Vector();
                v.addElement(elements.elementAt(i));
                elementSize[i] = lse.estimateMediumSize(v);
                // An element too big on its own either stops this level or, when skipping is
                // allowed, is marked with size -1 and left off every medium.
                if (elementSize[i] > maxSize) {
                    if (skipSeriesTooBigforTheMedium) {
                        elementSize[i] = -1L;
                        someElementsHaveBeenRemoved = true;
                    } else stopSplittingElements = true;
                }
            }
            if (!stopSplittingElements) {
                for (int i = 0; i < elementSize.length; i++) {
                    boolean included = false;
                    // Elements marked -1 are never placed.
                    if (elementSize[i] != -1L) {

                        int mediumI = 0;
                        while (!included) {
                            if (mediaSizes[mediumI] + elementSize[i] - (mediaSizes[mediumI] > 0 ? fixedFileSize : 0) < maxSize) {
                                mediaSizes[mediumI] += (elementSize[i] - (mediaSizes[mediumI] > 0 ? fixedFileSize : 0));
                                Vector medium = null;
                                if (mediumI < resultingElements.size()) {
                                    medium = (Vector) resultingElements.elementAt(mediumI);
                                } else {
                                    medium = new Vector();
                                    resultingElements.addElement(medium);
                                }
                                // Elements are added one at a time, keeping their order from
                                // elements within each medium.
                                medium.addElement(elements.elementAt(i));
                                included = true;
                                System_Out_Display.addSaveMsg("NewMedia.splitMedium: element [" + ((basicElHeader) elements.elementAt(i)).getId() + "] added to medium " + mediumI + " ==> new mediumI size = " + mediaSizes[mediumI]);
                            }

                            mediumI++;
                        }
                    }
                }
                // When series were dropped, the user is shown the list and must confirm with "OK"
                // (index 0) for the split to count.
                if (someElementsHaveBeenRemoved) {

                    // some elements could not be included into this medium: the media are printed without these series.

                    String message =
                            Language.translate("Medium correctly split but some series could not fit on one medium.") + "\n" + Language.translate("These series have been removed") + ":\n";
                    boolean atLeastOneElementWillBeBurned = false;
                    for (int i = 0; i < elementSize.length; i++) {
                        if (elementSize[i] == -1L) {
                            basicElHeader element = (basicElHeader) elements.elementAt(i);
                            // Each dropped series is described by patient name and acquisition
                            // date for an ElMM, by modality and exam index for an El2D, and then
                            // by its description.
                            if (element instanceof ElMM) {
                                ElMM elmm = (ElMM) element;
                                if (elmm.getPatient() != null) message += elmm.getPatient().getName() + " - ";
                                message += elmm.getAcquisitionDateAsDicomString() + " - ";
                            }
                            if (element instanceof El2D) {
                                El2D el2d = (El2D) element;
                                message += el2d.getModality() + " - " + el2d.getExamIndex() + " - ";
                            }
                            message += element.getDescription();
                        } else {
                            atLeastOneElementWillBeBurned = true;
                        }
                    }
                    // If every element was too big, nothing can be burned and the split fails.
                    if (!atLeastOneElementWillBeBurned) {
                        LorratecDialog.dialog(Language.translate("Split medium"), Language.translate("Impossible to split medium: no series fit into the medium."),
                                Language.translate("OK"), null, owner, LorratecDialog.ICON_ERROR);
                        System_Out_Display.addSaveMsg("Impossible to split medium: no series fit into the medium.");
                        return false;
                    }
                    System_Out_Display.addSaveMsg(message);
                    return (LorratecDialog.dialog(Language.translate("Split medium"), message,
                            Language.translate("OK"), Language.translate("Cancel"), owner, LorratecDialog.ICON_QUESTION) == 0);

                }
                System_Out_Display.addSaveMsg("NewMedia.splitMedium: Medium was too big: splitted into " + resultingElements.size() + " media");
                return true;
            }
        }
        // Reached when every level was impossible, or when no level had at least two items to
        // split.
        System_Out_Display.addSaveError("NewMedia.splitMedium: impossible to split");
        return false;
    }


    private void setButtonsLabel() {
        // "Now" is the OK button, which prints with copies; "Later" is the create button, which
        // only creates the medium.
        getOkButton().setText(Language.translate("Now"));
        buttonCreate.setText(Language.translate("Later"));
    }

    public AnonymousInfo getAnonymizationInfo() {
        return anonymizationInfo;
    }


    /**
     * Starts again from allElements on every change, so turning anonymization off restores all
     * elements. With anonymization on, elements whose id is in the given list are removed, and so
     * are null elements and elements without an id.
     */
    @Override
    public void anonymizeStatusChanged(AnonymousInfo newAnonymizationInfo, final List<String> elementIdsToRemoveFromTheAnonymizedMedium) {
        anonymizationInfo = newAnonymizationInfo;
        elements = new Vector(allElements);
        if (newAnonymizationInfo == null) {
            mediumDescription.setForeground(Color.black);
            mediumDescription.setText(patients.getSummary());

        } else {
            if (elementIdsToRemoveFromTheAnonymizedMedium != null)
                VectorUtilities.removeIf(elements, new Condition<basicElHeader>() {
                    @Override
                    public boolean test(basicElHeader object) {
                        if (object == null) return true;
                        for (String elementId : elementIdsToRemoveFromTheAnonymizedMedium) {
                            if (object.getId() == null || object.getId().equals(elementId)) return true;
                        }
                        return false;
                    }
                });
        }
        // Regrouping from the filtered list keeps the summary, and the groups that splitMedium
        // uses, in line with the elements that remain.
        splitElements(elements);
        String text = patients.getSummary();
        if (anonymizationInfo != null) {
            text += "\n\n";
            // Shows the new name, the primary identifier value and the accession number, each on
            // its own indented line.
            final String toString = "\n   " + anonymizationInfo.getPatientName() + "\n   " + anonymizationInfo.getPrimaryIdentifier().getValue() + "\n   " + anonymizationInfo.getAccessionNumber();
            // The wording is "ANONYMIZED" when all non-anonymous information is to be removed, and
            // "RENAMED" otherwise.
            if (anonymizationInfo.mustRemoveAllNonAnonymousInfo())
                text += StringUtilities.formatMessage(Language.translate("ANONYMIZED TO {0}"), new String[]{toString});
            else
                text += StringUtilities.formatMessage(Language.translate("RENAMED TO {0}"), new String[]{toString});
            mediumDescription.setForeground(Color.red);

            // The medium name follows the anonymized patient only if the user left it equal,
            // ignoring case, to the real name in raw or formatted form. A custom name is kept, and
            // the new name has its accents stripped.
            if (mediaNameText.getText().equalsIgnoreCase(patientBeforeAnonym.getName()) ||
                    mediaNameText.getText().equalsIgnoreCase(patientBeforeAnonym.getFormattedName()))
                mediaNameText.setText(WorklistProvider.supressAccent(anonymizationInfo.getPatientName()));


        }
        mediumDescription.setText(text);
    }


    private GetTMPParametersMessage.TMPParameter getSelectedTmpParameters() {
        // The layout panel, the size lookups and getTmpAddress all depend on this current combo
        // item.
        return (GetTMPParametersMessage.TMPParameter) tmpComboBox.getSelectedItem();
    }

    public String getTmpAddress() {
        // Address of the publisher currently selected in the combo.
        return getSelectedTmpParameters().getTmpAddress();
    }

}
