package lorratec.entity.tmr;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.AbstractFrame;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.TinyButton;
import lorratec.awt.TipTextAreaVR;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.ReportDoctor;
import lorratec.db.basicElHeader;
import lorratec.fullReport.gui.FullReportListInputField;
import lorratec.fullReport.gui.ISetReportTextInterface;
import lorratec.fullReport.gui.ManageFullReportTemplatesAction;
import lorratec.fullReport.report.FullReportBuilder;
import lorratec.fullReport.templates.FullReportTemplate;
import lorratec.generic.thisLorratecApplication;
import lorratec.notes.Note;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.gui.FavoriteLabelsSelectorPanel;
import lorratec.om.pathology.PathologyComponent;
import lorratec.om.pathology.PathologyInformation;
import lorratec.util.HtmlUtilities;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * The dialog to report a study.
 *
 */
public class ReportDialog extends AbstractDialogOld implements ISetReportTextInterface {
    private static final String DEFAULT_DIALOG_ID = "Report";

    /**
     * Build the dialog for the given docs
     *
     * @param newStatus              the new status of the report (= the button to report, review, typed, etc.. as defined in basicElHeader)
     * @param docMMs                 the docMM to report(can be a patient, an exam, a serie)
     * @param hasExitOnlyButton      Show a button 'Report & Exit' instead of 'Report' & another button 'Exit only' (non report action, can be
     *                               reported later in the patient manager)
     * @param fullOrReportMode       REPORT_COMMENT: comment = confirmation of the action to report, full report Full_REPORT: the report is
     *                               entered in a text area.
     * @return a reportdialog for the study/series or null if the report cannot be built for this study
     */
    public static ReportDialog buildReportDialog(
            int newStatus,
            List<DocMM> docMMs,
            boolean hasExitOnlyButton,
            MODE fullOrReportMode) {

        BrowserPatientList bpl = new BrowserPatientList();
        bpl.fillFromDocMMs(docMMs, /*optional*/ null);
        // Statuses 1 and 2 may span several patients. Any other status needs one patient unless
        // the multiStudyReportPermission property allows it.
        if (bpl.getNumberOfObjects() > 1 && newStatus != 1
                && newStatus != 2
                && !isMultiStudyReportAllowed()) {
            LorratecDialog.dialog(Language.translate("Opening denied"),
                    Language.translate("All selected studies have to belong to the same patient"),
                    Language.translate("OK"), null, null, LorratecDialog.ICON_WARNING);
            return null;
        } else {
            return new ReportDialog(newStatus, docMMs, hasExitOnlyButton, fullOrReportMode);
        }
    }

    /**
     * Callback method for the dialog to specify an action performed after the OK button. This is useful if something else than a database
     * change is necessary, and a potential error may happen that has to be shown to the user. Implement performCallbackOperation and call
     * getErrorMessage to know if the action succeeded.
     *
     */
    public abstract class Callback {
        ReportDialog callerDialog = null;

        /**
         * called from the ReportDialog input validation
         *
         * @param dialog the calling dialog
         */
        public void setCaller(ReportDialog dialog) {
            callerDialog = dialog;
        }

        /**
         * Implement this method with the operation to perform (must store the error message). This method is called after the other
         * verifications of the input are made.
         *
         */
        public abstract void performCallbackOperation();

        /**
         * @return the error message, or null if the operation succeeded
         */
        public abstract String getErrorMessage();
    }

    ;

    public static int RESULT_REPORTANDEXIT = ReportDialog.RESULT_OK;
    private static int RESULT_EXITONLY = ReportDialog.FIRST_USER_RESULT_CODE + 1;

    public enum MODE {
        REPORT_COMMENT, FULL_REPORT
    }

    ;

    private static final int COMMENT_MAX_SIZE = 4096;

    private String dialogId = DEFAULT_DIALOG_ID;
    private Callback callback = null;
    private int newStatus;
    private boolean hasExitOnlyButton = false;
    private List<DocMM> docMMs;
    private boolean isThereMoreThanOneStudy = false; // we may still report at the series level if this is the only one study
    private String comment = null; // initialized within build
    private String reportText = null;// set when validating the input
    private ReportDoctor doctor;
    private PathologyInformation pathologyInformation;
    private JLabel documentInfoLabel = new JLabel();
    private JLabel doctorLabel = new JLabel();
    private JComboBox doctorCombo = new JComboBox();
    private JTextArea commentTextTA = new JTextArea(5, 50);
    private TipTextAreaVR reportTextTA = new TipTextAreaVR(10, 80);// for full report
    private PathologyComponent pathologyComponent = null;
    private LabelList labelList = null;
    private FavoriteLabelsSelectorPanel labelListSelectionComponent = new FavoriteLabelsSelectorPanel(this, true);
    private MODE fullOrCommentReportMode = MODE.REPORT_COMMENT;
    private FullReportListInputField fullReportListInputField = null;
    private JButton templateManagerButton = null;// button to run the FullReport template manager
    private ElMM.StudyIdentifier uniqueStudyIdentifier = null;
    private boolean commentHasChanged = false;

    /**
     * Build a dialog for the given docs
     *
     * @param newStatus         the new status of the report (= the button to report, review, typed, etc.. as defined in basicElHeader)
     * @param docMMs            the docMM to report(can be a patient, an exam, a serie)
     * @param hasExitOnlyButton Show a button 'Report & Exit' instead of 'Report' & another button 'Exit only' (non report action, can be
     *                          reported later in the patient manager)
     * @param fullOrReportMode  REPORT_COMMENT: comment = confirmation of the action to report, full report Full_REPORT: the report is
     *                          entered in a text area.
     */
    private ReportDialog(
            int newStatus,
            List<DocMM> docMMs,
            boolean hasExitOnlyButton,
            MODE fullOrReportMode) {

        super((Frame) null, Language.translate("Confirm"));
        setSaveDialogPosition(true);
        this.newStatus = newStatus;
        this.docMMs = docMMs;
        this.hasExitOnlyButton = hasExitOnlyButton;
        fullOrCommentReportMode = fullOrReportMode;
        BrowserPatientList bpl = new BrowserPatientList();
        bpl.fillFromDocMMs(docMMs, /*optional*/ null);
        // This counts as more than one study when there are several patients, or when the first
        // and only patient holds more than one entry.
        isThereMoreThanOneStudy = bpl.getData().size() > 1
                || (!bpl.getData().isEmpty() && bpl.getData().get(0).getData().size() > 1);
        // The "Report & Exit" label requires both the exit-only option and status 4 or more. The
        // same condition adds the Exit Only button in addButtonsBetweenOKCancel.
        if (hasExitOnlyButton && newStatus >= 4)
            setOkButtonName(Language.translate("Report & Exit"));
        else if (fullOrCommentReportMode == MODE.FULL_REPORT)
            setOkButtonName(Language.translate("Save Report"));

        buildMainPane();
        String title = BorneGUI.getDocsDescription(docMMs, /* withTime */ true, 0);
        if (fullOrReportMode == MODE.FULL_REPORT)
            title = Language.translate("Full report") + ": " + title;
        else if (fullOrReportMode == MODE.REPORT_COMMENT)
            title = Language.translate("Confirm") + ": " + title;
        setTitle(HtmlUtilities.getInstance().removeAllFormatting(title));
        // The null check comes after buildMainPane and getDocsDescription have already used
        // docMMs. The status check only lets 2 through 7 reach build.
        if (docMMs == null)
            throw new IllegalArgumentException("docMMs");
        if (newStatus != 2 && newStatus != 6 && newStatus != 3
                && newStatus != 4 && newStatus != 7 && newStatus != 5)
            throw new IllegalArgumentException("dialogType");

        if (fullOrReportMode == MODE.FULL_REPORT)
            uniqueStudyIdentifier = DocMMHelper.getUniqueStudyIdentifier(docMMs); // can be null

        build();
    }

    /**
     * Finish the dialog layout
     */
    private void build() {
        String description = BorneGUI.getDocsDescription(docMMs, /* withTime */ true, newStatus);
        String questionString;
        if (fullOrCommentReportMode == MODE.REPORT_COMMENT) {
            switch (newStatus) {
                case 2:// Assign
                    questionString = Language.translate("Do you want to assign the studies for report?");
                    setModal(false);
                    break;
                case 3:// start reporting
                    questionString = Language.translate("Do you want to start reporting for the studies?");
                    break;
                case 5:// Typed in RIS
                    questionString = Language.translate("Is the report for the studies finished & typed in the RIS ?");
                    break;
                default:
                    questionString = Language.translate("Is the report for the studies finished?");
                    setModal(false);
                    break;
            }
        } else {
            setModal(false);
            questionString = Language.translate("Enter the full report for this study");
        }

        JLabel questionLabel = new JLabel(questionString);
        documentInfoLabel.setText("<html><H2>" + description + "</H2></html>");
        if (ReportDoctorList.useCurrentUserAsReportDoctor() && newStatus != 2) { // not Assign
            // authoring doctor = current user
            doctorCombo.setVisible(false);
            doctorLabel.setVisible(false);
        } else {
            // authoring doctor is not the current user, build the combo
            ReportDoctor defaultDoctor = ReportDoctorList.getInstance().getDefaultReportDoctor();
            String doctorLabelString = Language.translate("Doctor");
            if (newStatus == 2) {
                doctorLabelString = Language.translate("Assign to");
            }

            doctorLabel.setText(doctorLabelString);
            doctorCombo.setModel(ReportDoctorList.getInstance().getComboBoxModel());

            if (defaultDoctor != null)
                doctorCombo.setSelectedItem(defaultDoctor);
        }

        commentTextTA.setLineWrap(true);
        commentTextTA.setWrapStyleWord(true);
        commentTextTA.setBorder(BorderFactory.createLoweredBevelBorder());
        commentTextTA.setDocument(new CommentDocument());
        JScrollPane commentScrollPane = new JScrollPane(commentTextTA, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        commentScrollPane.setBorder(BorderFactory.createTitledBorder(Language.translate("Comment")));
        // preferred size is used to get the size of the dialog
        commentScrollPane.setPreferredSize(new Dimension(300, 200));
        commentScrollPane.setMinimumSize(commentScrollPane.getPreferredSize());
        reportTextTA.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                // not triggered since the tab has been consumed in keyPressed
            }

            public void keyPressed(KeyEvent e) {
                // TAB is consumed on key press so that the text area does not insert it and focus
                // moves to the template field. That field exists only in full report mode, so this
                // listener assumes FULL_REPORT.
                if (e.getKeyChar() == '\t') {
                    // Consume TAB
                    e.consume();
                    // Show choice of other reports
                    fullReportListInputField.requestFocus();
                }
            }
        });
        reportTextTA.setTip(Language.translate("Enter the text of the report in this text area.") + "\n"
                + Language.translate("Use the \"Select the report template to use and press ENTER\" zone to choose a template") + "\n"
                + Language.translate("Press TAB to insert at the current position the text of another template"));
        reportTextTA.setLineWrap(true);
        reportTextTA.setWrapStyleWord(true);

        JScrollPane reportTextScrollPane = new JScrollPane(reportTextTA, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        reportTextScrollPane.setBorder(BorderFactory.createCompoundBorder(// text + padding
                BorderFactory.createTitledBorder(Language.translate("Report content")),// outline
                BorderFactory.createEmptyBorder(0, 5, 3, 5)));// spacing around text to have a cleaner appearance
        // preferred size is used to get the size of the dialog
        reportTextScrollPane.setPreferredSize(new Dimension(300, 200));
        reportTextScrollPane.setMinimumSize(reportTextScrollPane.getPreferredSize());

        for (DocMM doc : docMMs) {
            basicElHeader elt = doc.getFirstElement();
            String c = elt.getReportComment();// may be null if there is no prior report or no comment
            // A single distinct non-empty prior comment is prefilled. Two different ones leave the
            // field empty, and null or empty comments are ignored.
            if (c != null && !"".equals(c)) {
                if (comment == null)
                    comment = c;
                else {
                    if (!comment.equals(c)) {
                        comment = "";// more than one different comment in this document
                        break;
                    }
                }
            }
        }
        commentTextTA.setText(comment);
        if (newStatus >= 4) {
            pathologyComponent = PathologyComponent.buildPathologyComponent(this);
            if (pathologyComponent != null) {
                // if we have a pathology component, we initialize it with the current
                // pathology.
                // pathologyInformation will contain the result from the dialog (or the
                // currently loaded if the user presses cancel).
                // it may also be null if the user erases the currently entered
                // information.

                List<PathologyInformation> pathologies = VectorUtilities.collect(docMMs,
                        new Operation<DocMM, PathologyInformation>() {
                            @Override
                            public PathologyInformation perform(DocMM doc) {
                                PathologyInformation pathology = doc.getFirstElement().getPathology();
                                if (pathology != null && !pathology.isEmpty())
                                    return pathology;
                                return null;
                            }
                        }
                );
                VectorUtilities.removeIfNull(pathologies);
                VectorUtilities.removeDoubleEntries(pathologies, new VectorUtilities.EqualComparator());
                // A pathology is preset only when every non-empty one agrees. None, or several
                // distinct ones, leaves the component empty.
                if (pathologies.size() == 1) {
                    // we have a single pathology for all studies
                    pathologyInformation = pathologies.get(0);
                } else {
                    pathologyInformation = null;
                }
                pathologyComponent.setPathology(pathologyInformation);
            }
        }
        // We only allow to change labels (favorites) in the "Finished" state.
        labelListSelectionComponent.setMaxWidth(600);
        labelListSelectionComponent
                .displayLabelList(ClientLabelManager.getInstance().getAvailableLabels()
                        .getUsableLabels(thisLorratecApplication.getCurrentUserInstance()));
        if (newStatus >= 4) {
            labelList = new LabelList();// will contain the labels in the "Finished" state
            for (DocMM doc : docMMs) {
                ElMM elt = (ElMM) doc.getFirstElement();
                labelList.addAll(elt.getLabels());
            }
            labelListSelectionComponent.preselectLabels(labelList);
        }
        JPanel panel = getMainPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagLayout gridBagLayout = new GridBagLayout();
        panel.setLayout(gridBagLayout);

        GBC gbc = null;
        // line 1
        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel topLabelsPanel = new JPanel();
        topLabelsPanel.setLayout(new BoxLayout(topLabelsPanel, BoxLayout.Y_AXIS));
        topLabelsPanel.add(questionLabel);
        topLabelsPanel.add(documentInfoLabel);
        topPanel.add(topLabelsPanel, BorderLayout.CENTER);
        if (fullOrCommentReportMode == MODE.FULL_REPORT) {
            JLabel logo = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("Report_128.gif", 64));
            topPanel.add(logo, BorderLayout.EAST);
        }

        gbc = new GBC(1, 1).setAnchor(GBC.LINE_START).setWeight(0.0, 0.0).setFill(GBC.HORIZONTAL).setSpan(2, 1);
        panel.add(topPanel, gbc);

        // line 2
        gbc = new GBC(1, 2).setAnchor(GBC.LINE_START).setWeight(0.0, 0.0).setSpan(1, 1);
        JPanel doctorPanel = new JPanel();
        doctorPanel.add(doctorLabel);
        doctorPanel.add(doctorCombo);
        panel.add(doctorPanel, gbc);

        // line 3 in full report mode
        if (fullOrCommentReportMode == MODE.FULL_REPORT) {

            JPanel templateChooserPanel = new JPanel();
            templateChooserPanel.setLayout(new BoxLayout(templateChooserPanel, BoxLayout.X_AXIS));

            // Show the templates
            fullReportListInputField = new FullReportListInputField(this, this, FullReportListInputField.Mode.ENTER_REPORT);
            templateChooserPanel.add(fullReportListInputField);

            // Template manager button
            templateManagerButton = new TinyButton(
                    ImageIconManager.getInstance().retrieveIconFromName("ManageFullReportTemplates.png"));
            templateManagerButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ManageFullReportTemplatesAction action = new ManageFullReportTemplatesAction(ReportDialog.this, ReportDialog.this);
                    action.actionPerformed(null);// null event for a callback
                }
            });
            templateChooserPanel.add(templateManagerButton);
            // next to the doctor panel on line 2
            gbc = new GBC(2, 2).setAnchor(GBC.LINE_END).setWeight(1.0, 0.0).setFill(GBC.HORIZONTAL).setSpan(1, 1).setInsets(0, 50,
                    0, 0);
            panel.add(templateChooserPanel, gbc);

            gbc = new GBC(1, 3).setAnchor(GBC.LINE_START).setFill(GBC.BOTH).setWeight(1.0, 1.0).setSpan(2, 1);
            panel.add(reportTextScrollPane, gbc);
        }
        // line 3 in comment report mode
        else {
            // comment
            if (newStatus != 3 && (newStatus != 4 || !isThereMoreThanOneStudy)) {
                gbc = new GBC(1, 3).setAnchor(GBC.LINE_START).setFill(GBC.BOTH).setWeight(1.0, 1.0).setSpan(2, 1);
                panel.add(commentScrollPane, gbc);
            }
        }

        // line 4
        if (pathologyComponent != null && (newStatus != 4 || !isThereMoreThanOneStudy)) {

            gbc = new GBC(1, 4).setAnchor(GBC.LINE_START).setFill(GBC.HORIZONTAL).setWeight(1.0, 0.0).setSpan(2, 1);
            panel.add(pathologyComponent, gbc);
        }

        // line 5
        if (newStatus >= 4 && (newStatus != 4 || !isThereMoreThanOneStudy)) {
            gbc = new GBC(1, 5).setAnchor(GBC.PAGE_END).setFill(GBC.BOTH).setWeight(1.0, 0.0).setSpan(2, 1).setInsets(10, 5, 10, 5);
            panel.add(labelListSelectionComponent, gbc);
        }

        // We set the focus. Be careful when changing the tab order, some special
        // cases exist below.
        if (fullOrCommentReportMode == MODE.REPORT_COMMENT && newStatus >= 4 && commentTextTA.isVisible())
            commentTextTA.requestFocus();
        else if (fullOrCommentReportMode == MODE.FULL_REPORT)
            fullReportListInputField.requestFocus();
        else {
            // Default root is the Ok button
            getOkButton().requestFocus();
        }

        // Make Ctrl+Enter, Shift+Enter, Alt+Enter, Ctrl+Backspace activate Ok & exit
        if (getContentPane() instanceof JComponent) {
            JComponent contentComponent = (JComponent) getContentPane();
            InputMap inputMap = contentComponent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK), "onOK");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), "onOK");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_MASK), "onOK");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK), "onOK");
            Action okAction = new AbstractAction("onOK") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ReportDialog.this.onOk();
                }
            };
            contentComponent.getActionMap().put("onOK", okAction);
        }

        // there is a cancel button everywhere
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    public void resize() {
        // pack may not have work unless forced to make all objects appears (using
        // height = 1 in gridbaglayout)
        Dimension previousSize = getSize();
        pack();
        Dimension componentSize = getSize();// recompute the size
        // use default size only the first time ...
        AbstractFrame.restoreBoundsFromPreferences(this, getClass(),
                thisLorratecApplication.getProperties("lorratecName") + newStatus);
        // The dialog takes the largest of the earlier size, the packed size and the restored saved
        // size, so restoring never shrinks it below the packed content.
        int width = Math.max(previousSize.width, Math.max(componentSize.width, this.getSize().width));
        int height = Math.max(previousSize.height, Math.max(componentSize.height, this.getSize().height));
        setSize(width, height);
    }

    public void setCallbackMethod(Callback callback) {
        this.callback = callback;
    }

    /**
     * Called when the user presses on the "Exit only" button
     */
    private void onExitOnly() {
        setResultCode(RESULT_EXITONLY);
        ReportHandler.closeViewersAndPreviewersAfterReportDone(docMMs);
        closeDialog();
    }

    @Override
    protected void addButtonsBetweenOKCancel(JPanel buttonsPanel) {
        if (hasExitOnlyButton && newStatus >= 4) {
            JButton exitOnlyButton = new JButton(Language.translate("Exit Only"));
            exitOnlyButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ReportDialog.this.onExitOnly();
                }
            });
            buttonsPanel.add(exitOnlyButton);
        }
    }

    // reimplement the base dialog
    @Override
    protected boolean validateInput() throws Exception // returns whether valid or
    // not
    {
        // A hidden combo means the current user authors the report, so the default report doctor
        // is used instead.
        if (doctorCombo.isVisible())
            doctor = (ReportDoctor) doctorCombo.getSelectedItem();
            // Assign or Authoring by someone else -> doctor is not user name but from
            // combo
        else
            doctor = ReportDoctorList.getInstance().getDefaultReportDoctor();

        if (doctor == null) {
            LorratecDialog.errorDialog(this, Language.translate("Invalid report doctor"),
                    Language.translate("The doctor name is not correct"));
            return false;
        }

        if (fullOrCommentReportMode == MODE.FULL_REPORT)
            reportText = reportTextTA.getText();
        else if (newStatus != 3) {
            // The trimmed text is compared without case to the untrimmed initial comment. When
            // comment is null, equalsIgnoreCase returns false, so any entry, even an empty one,
            // counts as changed.
            commentHasChanged = !(commentTextTA.getText().trim().equalsIgnoreCase(comment));
            comment = commentTextTA.getText();
        }

        // remember the selected doctor as default, except when assigning
        if (newStatus != 2 && doctorCombo.isVisible())
            ReportDoctorList.getInstance().setDefaultReportDoctor(doctor);

        if (newStatus == 4 || newStatus == 5) {
            LabelList selectedLabels = labelListSelectionComponent.getSelectedLabels();
            // Only the labels newly selected beyond the preselection are kept, so labelList ends
            // up holding additions, not the full selection. Labels that were deselected are not
            // reported. labelList is built in build only when newStatus >= 4, so statuses 4 and 5
            // always have it.
            List<Label> labelsToAdd = (List<Label>) CollectionUtils.subtract(selectedLabels,
                    labelListSelectionComponent.getPreselectedLabels());
            labelList.clear();
            labelList.addAll(labelsToAdd);
        }
        if (pathologyComponent != null) {
            if (!pathologyComponent.validateInput()) {
                LorratecDialog.errorDialog(this, Language.translate("Invalid pathology code"),
                        Language.translate("You have entered an invalid pathology code"));
                return false;
            }
            pathologyInformation = pathologyComponent.getPathologyInformation(); // may be null, or for empty object to
            // correctly erase an entry
        }

        // setCaller is called before performCallbackOperation, and the error message is read only
        // afterwards.
        if (callback != null) { // the getErrorMessage() method is
            // never called before performCallbackOperation()
            callback.setCaller(this);
            callback.performCallbackOperation();
            if (callback.getErrorMessage() != null) {
                LorratecDialog errorDialog = new LorratecDialog(Language.translate("Impossible to send the report"),
                        callback.getErrorMessage() + "\n"
                                + Language.translate("Save the text of your report and retry later, or cancel"), this,
                        Dialog.ModalityType.APPLICATION_MODAL);
                errorDialog.setButtons(Language.translate("Save"), Language.translate("Cancel"));
                errorDialog.setVisible(true);
                // Result 0 is the Save button. Validation still goes on to return normally after
                // the save, whatever was chosen.
                if (errorDialog.getResult() == 0) {
                    // restore this open dialog and show the save as box
                    this.toFront();
                    FullReportBuilder reportBuilder = new FullReportBuilder(getReportText(), /* modality */ null,
                            /* line segment */null, null);
                    reportBuilder.saveReportTextAsAFile(this);
                }
            }
        }
        // In full report mode this always returns false, even when the callback succeeds, so the
        // base dialog does not close through the OK path here.
        return fullOrCommentReportMode != MODE.FULL_REPORT;
    }

    public String getComment() {
        // returns null for the finished case when there is more than one study
        if (newStatus == 4 && isThereMoreThanOneStudy)
            return null;
        return comment;
    }

    public String getReportText() {
        // returns null for the finished case when there is more than one study
        if (newStatus == 4 && isThereMoreThanOneStudy)
            return null;
        return reportText;
    }

    public ReportDoctor getDoctor() {
        return doctor;
    }

    public LabelList getLabelList() {
        // returns null for the finished case when there is more than one study
        if (newStatus == 4 && isThereMoreThanOneStudy)
            return null;
        return labelList;
    }

    public PathologyInformation getPathology() {
        return pathologyInformation;// it may be null if the pathology has been
        // completely erased
    }

    @Override
    protected void closeDialog() {
        if (fullOrCommentReportMode == MODE.FULL_REPORT) {
            // A full report dialog is unregistered from ReportHandler before the base close runs.
            ReportHandler.removeFullReportDialog(this);
        }
        // The shared doctor model is swapped out on close so that this combo no longer holds it.
        doctorCombo.setModel(new DefaultComboBoxModel());
        super.closeDialog();
    }

    @SuppressWarnings("serial")
    private class CommentDocument extends PlainDocument {
        public CommentDocument() {
        }

        //filters the string to 4096 characters
        @Override
        public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException {
            if (text == null)
                return;

            // maxChar reached
            if (getLength() >= COMMENT_MAX_SIZE) {
                Toolkit.getDefaultToolkit().beep();
                LorratecDialog.infoDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Warning"),
                        Language.translate("The maximum number of characters is limited to 4096"));
            } else {
                // spaceLeft is clamped to the inserted length. For example, with 4090 characters
                // present and a 10 character paste, spaceLeft is 6 and only the first 6 characters
                // are kept, without a warning.
                int spaceLeft = COMMENT_MAX_SIZE - getLength();
                if (spaceLeft > text.length()) {
                    spaceLeft = text.length();
                }
                // Only a single newline typed into an empty document triggers validation. It is
                // deferred with invokeLater so that onOk runs after the document edit finishes,
                // not inside insertString.
                if (getLength() == 0 && "\n".equals(text)) {
                    // Enter in an empty comment validates the dialog
                    text = "";
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ReportDialog.this.onOk();
                        }
                    });
                } else {
                    super.insertString(offs, text.substring(0, spaceLeft), attributes);
                }
            }
        }
    }

    private static boolean someDocsAreTooOld(List<DocMM> docs, int newReportStatus, int reportDaysLimit) {
        boolean tooOldDoc = false;
        if (docs == null)
            return false;
        // A negative limit disables the age check.
        if (reportDaysLimit < 0)
            return false; // negative value means indefinite number of days.
        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.add(Calendar.DAY_OF_YEAR, -reportDaysLimit);
        for (DocMM doc : docs) {
            for (basicElHeader bel : doc.getElementsVector()) {
                if (bel instanceof ElMM) {
                    ElMM elmm = (ElMM) bel;
                    // The acquisition date is compared to now minus reportDaysLimit days. With the
                    // default of 10, a series acquired 11 days ago is too old. Despite the
                    // variable name, the span is whatever limit is passed in.
                    if (tenDaysAgo.after(elmm.getAcquisitionDate())) {
                        // Age alone gives no warning. Only target statuses of 4 or more set the
                        // flag, but the loop still scans every element.
                        if (newReportStatus >= 4)
                            tooOldDoc = true;// these are only appropriate for "Finished" states
                    }
                }
            }
        }
        return tooOldDoc;
    }

    private static String someDocsHaveAlreadyAReport(List<DocMM> docs) {
        for (DocMM doc : docs) {
            // The first doc whose first element has status 4 or more and a non-empty comment
            // supplies the quoted text. Other docs are not checked.
            if (doc.getFirstElement().getReportStatus() >= 4 && StringUtils.isNotEmpty(doc.getFirstElement().getReportComment()))
                return doc.getFirstElement().getReportComment();
        }
        return null;
    }

    /**
     * Generates a warning message for a change in report status of a list of docs.
     *
     * @param docs            the studies or series to classify
     * @param newReportStatus the target status
     * @return a warning, or null if no warning is applicable.
     */
    public static String computeWarningMessageBeforeChangingReport(List<DocMM> docs, int newReportStatus) {
        String messageTooOld = null;
        int reportDaysLimit = thisLorratecApplication.getIntProperty("reportDaysLimit", 10);
        if (someDocsAreTooOld(docs, newReportStatus, reportDaysLimit)
                && !thisLorratecApplication.getBooleanProperty("demoMode", false)) {
            messageTooOld = Language.translateMessage("Some series are older than {0} days.", reportDaysLimit);
        }

        String messageAlreadyReported = null;
        String oldReportComment = someDocsHaveAlreadyAReport(docs);
        if (oldReportComment != null) {
            messageAlreadyReported = Language.translate("Some series have already a report status attached.") + "(\""
                    + StringUtils.left(oldReportComment, 50) + (oldReportComment.length() > 50 ? " ..." : "") + "\")";
        }

        if (messageTooOld == null && messageAlreadyReported == null)
            return null;

        // The two warnings are joined by a newline only when both exist, and the confirmation
        // question always follows a blank line.
        return (messageTooOld != null ? messageTooOld : "") + (messageAlreadyReported != null
                ? (messageTooOld != null ? "\n" + messageAlreadyReported : messageAlreadyReported) : "") + "\n\n"
                + Language.translate("Are you sure that you want to change the report status ?");
    }

    private static boolean docsMultipleStudies(List<DocMM> docs) {
        // A single doc, an empty list or null never counts as multiple studies.
        if (docs != null && !docs.isEmpty() && docs.size() > 1) {
            ElMM.StudyIdentifier previousStudyIdentifier = null;
            for (DocMM docMM : docs) {
                basicElHeader elMM = docMM.getFirstElement();
                if (elMM instanceof ElMM) {
                    ElMM.StudyIdentifier studyIdentifier = ((ElMM) elMM).getStudyIdentifier();
                    // The first ElMM only seeds the comparison. Any later study identifier that
                    // differs means multiple studies. Elements that are not ElMM are skipped.
                    if (previousStudyIdentifier != null && !previousStudyIdentifier.equals(studyIdentifier)) {
                        return true;
                    }
                    previousStudyIdentifier = studyIdentifier;
                }
            }
        }

        return false;
    }

    /**
     * Generates a warning message for a report of multiple studies (impossible to report).
     *
     * @param docs the studies or series to classify
     * @return a warning if there are multiple studies, null if no warning is applicable.
     */
    public static String computeWarningMessageIfMultipleStudies(List<DocMM> docs) {
        if (docsMultipleStudies(docs))
            return Language.translate("Multiple studies are selected.") + "\n"
                    + Language.translate("Please enter a full report for only one study");
        else
            return null;
    }

    @Override
    public void setFullReportText(FullReportTemplate template) {
        if (template == null) {
            reportTextTA.setText("");
        } else {
            int caretPos = reportTextTA.getCaretPosition();
            // The template text is spliced in at the caret. The caret is then moved to its end,
            // capped at the new text length.
            reportTextTA.setText(reportTextTA.getText().substring(0, caretPos) + template.getReportText()
                    + reportTextTA.getText().substring(caretPos));
            // Set caret where the text was inserted
            reportTextTA.setCaretPosition(Math.min(reportTextTA.getText().length(), caretPos + template.getReportText().length()));
        }
        reportTextTA.requestFocus();
    }

    @Override
    protected void cancel() {
        // When the user confirms, super.cancel() runs twice: once in the else branch and again
        // after this if.
        if (fullOrCommentReportMode == MODE.FULL_REPORT && !reportTextTA.getText().isEmpty()) {
            if (!LorratecDialog.okCancelDialog(Language.translate("Exit report window ?"), Language
                    .translate("Do you want to exit this window and cancel the currently reported text ?"), this,
                    LorratecDialog.ICON_QUESTION))
                return;
            else
                super.cancel();
        }
        super.cancel();
    }

    public ElMM.StudyIdentifier getUniqueAccessionNumber() {
        return uniqueStudyIdentifier;
    }

    // Use this method to give back focus to this dialog if another dialog
    // takes back the focus.
    public void backToFocus() {
        requestFocus();
        if (reportTextTA != null)
            reportTextTA.requestFocus();
    }

    @Override
    public String getDialogId() {
        return dialogId;
    }

    @Override
    public void dispose() {
        // keep the reportdialog's position and size
        AbstractFrame.saveBoundsInpreferences(this, this.getClass(),
                thisLorratecApplication.getProperties("lorratecName") + newStatus);
        super.dispose();
    }

    public void setDialogId(String id) {
        // A null id falls back to DEFAULT_DIALOG_ID, so getDialogId never returns null.
        dialogId = id != null ? id : DEFAULT_DIALOG_ID;
    }

    private static boolean isMultiStudyReportAllowed() {
        boolean multiStudyReportPermission = thisLorratecApplication.getBooleanProperty("multiStudyReportPermission", false);
        return multiStudyReportPermission;
    }

    public boolean hasCommentChanged() {
        return commentHasChanged;
    }

    /**
     * Checking if the comment already existed in the list of notes of the studies
     *
     * @param notes list of notes which should be attached to the studies
     * @return true if no note has the same content as the comment
     */
    public boolean checkCommentExisted(List<Note> notes) {
        // Throws if comment is null, so call only after a comment has been set, for example by
        // validateInput in comment mode. Matching ignores case and trims only the comment, so a
        // note "  Done" does not match a comment "done".
        return notes.stream().noneMatch(note -> note.getContent().equalsIgnoreCase(comment.trim()));
    }
}
