/*
 * Collects DICOM print settings for the first study shown in an image window: printer, slice
 * range, copies, layout grid and orientation, density, printed image size and, through a subclass
 * hook, a lightbox. buildGui builds the panels and wires the listeners. A printer change rebuilds
 * the image size choices. A range or row/column change refreshes the film count in the title. A
 * layout preset change pushes its rows, columns and orientation into the fields. validateInput
 * copies the fields into the shared DicomPrintOptions and refills the slice list that getOptions
 * and getSlicesToPrint expose, and the Preview button runs it before opening the preview.
 */
package lorratec.om.image.dicomprint.ui.component;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.awt.AbstractFormDialog;
import lorratec.awt.WholeNumberField;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ClientSessionManager;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomImageAndParamList;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.Info;
import lorratec.om.image.PresetsDialog;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.DicomPrintOptions;
import lorratec.om.image.dicomprint.DicomPrinterInfo;
import lorratec.om.image.dicomprint.DicomPrinterPresetManager;
import lorratec.om.image.dicomprint.enums.PrintedImageSize;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutPresetManager;
import lorratec.om.image.dicomprint.utils.DicomPrintUtils;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Controler;
import lorratec.util.Language;
import lorratec.util.LorratecCheckBoxDialog;
import lorratec.util.LorratecDialog;

/**
 * Plugs into AbstractFormDialog by overriding validateInput, onOk and addButtonsAfterOKCancel.
 * createLightboxPanel and addImageSizePossibilities are empty hooks that subclasses can fill.
 */
public class DicomPrintDialog extends AbstractFormDialog {

    private static final long serialVersionUID = 717053974449383232L;

    /**
     * logger
     */
    private static final Logger DICOM_PRINT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_PRINT);

    /**
     * Property key that controls the true size warning. It is read with a default of true, so the
     * warning shows until the user ticks "Do not show this message again", which stores false and
     * saves the parameter.
     */
    public static final String DISPLAY_DICOM_PRINT_WARNING = "displayDicomPrintWarning";

    /**
     * Single options object for the dialog. The constructor seeds its layout from the window
     * matrix, validateInput overwrites its fields on every call, and getOptions hands it to
     * callers.
     */
    private DicomPrintOptions options = new DicomPrintOptions();

    private DicomPrinterPresetManager printerPresetMgr =
            DicomPrinterPresetManager.getPresetManager();
    private DicomPrintLayoutPresetManager layoutPresetMgr =
            DicomPrintLayoutPresetManager.getPresetManager();

    // Slices to print
    private List<Integer> slices = new Vector<Integer>();


    /**
     * Study to print
     */
    private DisplayedStudy study;
    /**
     * Supplies the selection and display counts, the displayed images, the window parameters and
     * the last clicked slice. The constructor also stores the same object as controler and
     * referenceFrame.
     */
    private ImageWindow imageWindow;
    
    private Controler controler;

    private Frame referenceFrame;
    
    private JComboBox printerCombo;
    private JLabel commentText;
    private WholeNumberField rowText, colText;
    private WholeNumberField copiesText;
    private ButtonGroup rangeGroup;
    private JRadioButton selectedButton;
    private JRadioButton allButton;
    private JRadioButton displayedButton;
    private ButtonGroup orientationGroup;
    private JRadioButton landscapeButton, portraitButton;
    private JComboBox layoutCombo;
    private WholeNumberField minimumDensityText, maximumDensityText;
    private JComboBox imageSizeCombo;
    private JComboBox lightboxCombo;

    /**
     * These counts are captured once in the constructor and never refreshed while the dialog is
     * open. recomputePagesCount uses them, so they must be set before buildGui runs.
     */
    private int selectedCount;
    private int displayedCount;
    private int imagesCount;

    /**
     * Kept in a field so onClose can remove exactly this listener before it swaps the printer
     * combo's model.
     */
    private ItemListener printerItemListener;

    /**
     * Constructeur principal
     * 
     * @param imageWindow
     */
    public DicomPrintDialog(ImageWindow imageWindow) {
        // get(0) throws if the window shows no study, so the dialog needs at least one displayed
        // study.
        super(imageWindow,Language.translate("DICOM Print"));
        this.study = imageWindow.getDisplayedStudies().get(0);
        this.imageWindow = imageWindow;
        this.controler = imageWindow;
        referenceFrame = imageWindow;
        // The initial layout takes the matrix height as rows and the width as columns, with
        // portrait false. The orientation buttons therefore start on Landscape until
        // onPresetLayoutChanged applies the selected preset.
        this.options.setLayout(new DicomPrintLayoutInfo(
                imageWindow.getImageWindowParam().getMatrixDimension().height,
                imageWindow.getImageWindowParam().getMatrixDimension().width,
                false));
        
        selectedCount = imageWindow.getSelectedCount();
        displayedCount = imageWindow.getDisplayedImages().size();
        imagesCount = (study.getDicomStudy().getNbSlices());

        // Must run after the counts are set, because buildGui preselects the range buttons from
        // selectedCount and computes the film count from all three counts.
        buildGui();
    }

    /**
     * Build dialog UI
     */
    private void buildGui() {
        buildMainPane();

        Container contentPane = getContentPane();

        JPanel panel = new JPanel();
        contentPane.add(panel);
        // The outer panel stacks the printer, range, copies, layout, density, optional lightbox
        // and image size sections vertically.
        panel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
        LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);

        JPanel printerPanel = new JPanel();
        panel.add(printerPanel);
        printerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        printerPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), Language.translate("Printer")));
        
        GridBagLayout gridBagLayout = new GridBagLayout();
        printerPanel.setLayout(gridBagLayout);
        GridBagConstraints constraint = new GridBagConstraints();
        // One mutable constraints object is reused for every cell. Each add resets gridx, gridy,
        // weightx, anchor, fill and gridwidth, since GridBagLayout.setConstraints stores a copy
        // and stale values would otherwise carry over to the next component.
        constraint.insets = new Insets(5, 5, 5, 5);
        constraint.ipadx = 5;
        constraint.ipady = 5;
        constraint.weighty = 0;

        // Printer name label
        JLabel nameLabel = new JLabel(Language.translate("Name")+":");
        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.weightx = 0;
        constraint.anchor = GridBagConstraints.NORTHWEST;
        constraint.fill = GridBagConstraints.NONE;
        constraint.gridwidth = 1;
        gridBagLayout.setConstraints(nameLabel, constraint);
        printerPanel.add(nameLabel);

        JLabel commentLabel = new JLabel(Language.translate("Comment")+":");
        constraint.gridx = 0;
        constraint.gridy = 1;
        constraint.weightx = 0;
        constraint.anchor = GridBagConstraints.NORTHWEST;
        constraint.fill = GridBagConstraints.NONE;
        constraint.gridwidth = 1;
        gridBagLayout.setConstraints(commentLabel, constraint);
        printerPanel.add(commentLabel);

        // Printer
        ComboBoxModel model = printerPresetMgr.getComboBoxModel();
        // The printer combo shows the preset manager's own model. A JComboBox item listener fires
        // for both the deselected and the selected item, so onPrinterChanged can run twice for a
        // single user choice.
        printerCombo = new JComboBox(model);
        printerItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onPrinterChanged();
            }
        };
        printerCombo.addItemListener(printerItemListener);
        printerCombo.setRenderer(printerPresetMgr.getCellRenderer());
        Dimension printerSize = printerCombo.getPreferredSize();
        // Fixes the width at 200 pixels and keeps the preferred height, so long printer names do
        // not widen the dialog.
        printerCombo.setPreferredSize(new Dimension(200, printerSize.height));
        constraint.gridx = 1;
        constraint.gridy = 0;
        constraint.anchor = GridBagConstraints.NORTHWEST;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.weightx = 1;
        constraint.gridwidth = 1;
        gridBagLayout.setConstraints(printerCombo, constraint);
        printerPanel.add(printerCombo);
        
        // Printer's description
        commentText = new JLabel("");
        constraint.gridx = 1;
        constraint.gridy = 1;
        constraint.anchor = GridBagConstraints.NORTHWEST;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.weightx = 1;
        // REMAINDER lets the description span the rest of the row under the combo and the Printers
        // button.
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        gridBagLayout.setConstraints(commentText, constraint);
        printerPanel.add(commentText);

        JButton printerButton = new JButton(Language.translate("Printers")+"...");
        constraint.gridx = 2;
        constraint.gridy = 0;
        constraint.anchor = GridBagConstraints.NORTHWEST;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.weightx = 0;
        constraint.gridwidth = 1;
        gridBagLayout.setConstraints(printerButton, constraint);
        printerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openPrintersDialog();
            }
        });
        printerPanel.add(printerButton);

        // Range
        JPanel rangePanel = new JPanel();
        panel.add(rangePanel);
        rangePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rangePanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), Language.translate("Print range")));
        rangePanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        rangeGroup = new ButtonGroup();
        allButton = new JRadioButton(Language.translate("All"));
        rangeGroup.add(allButton);
        rangePanel.add(allButton);
        // Preselection rule: with no selected images, All is chosen and Selected is disabled.
        // Otherwise Selected is chosen and shows its count. Displayed is never preselected.
        allButton.setSelected(selectedCount == 0);

        selectedButton = new JRadioButton(
                Language.translate("Selected")+" ("+selectedCount+")");
        rangeGroup.add(selectedButton);
        rangePanel.add(selectedButton);
        selectedButton.setEnabled(selectedCount != 0);
        selectedButton.setSelected(selectedCount != 0);

        displayedButton = new JRadioButton(Language.translate("Displayed"));
        rangeGroup.add(displayedButton);
        rangePanel.add(displayedButton);
        displayedButton.setEnabled(imageWindow != null);

        // One shared listener refreshes the film count whenever any of the three range buttons is
        // clicked.
        ActionListener pageCountListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                recomputePagesCount();
            }
        };
        allButton.addActionListener(pageCountListener);
        selectedButton.addActionListener(pageCountListener);
        displayedButton.addActionListener(pageCountListener);

        // Copies
        JPanel copiesPanel = new JPanel();
        panel.add(copiesPanel);
        copiesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        copiesPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), Language.translate("Copies")));
        copiesPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        JLabel copiesLabel = new JLabel(Language.translate("Number of copies")+":");
        copiesPanel.add(copiesLabel);

        copiesText = new WholeNumberField(1, 4);
        copiesPanel.add(copiesText);

        // Layout
        JPanel layoutPanel = new JPanel();
        panel.add(layoutPanel);
        layoutPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        layoutPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), Language.translate("Layout")));
        layoutPanel.setLayout(new BoxLayout(layoutPanel, BoxLayout.Y_AXIS));

        JPanel presetLayoutPanel = new JPanel();
        presetLayoutPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        layoutPanel.add(presetLayoutPanel);
        JLabel presetLayoutLabel = new JLabel(Language.translate("Presets")+":");
        presetLayoutPanel.add(presetLayoutLabel);
        // The combo is filled from the full preset list rather than the manager's model. Only its
        // initial selection is copied from that model, so the selection here does not drive the
        // manager's model.
        layoutCombo = new JComboBox(layoutPresetMgr.getAllPreset());
        layoutCombo.setSelectedItem(layoutPresetMgr.getComboBoxModel().getSelectedItem());
        layoutCombo.setRenderer(layoutPresetMgr.getCellRenderer());
        Dimension layoutSize = layoutCombo.getPreferredSize();
        layoutCombo.setPreferredSize(new Dimension(200, layoutSize.height));
        presetLayoutPanel.add(layoutCombo);
        JButton layoutsButton = new JButton(Language.translate("Layouts")+"...");
        layoutsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openLayoutsDialog();
            }
        });
        presetLayoutPanel.add(layoutsButton);

        JPanel orientationPanel = new JPanel();
        layoutPanel.add(orientationPanel);
        orientationPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        JLabel orientationLabel = new JLabel(Language.translate("Orientation")+":");
        orientationPanel.add(orientationLabel);

        orientationGroup = new ButtonGroup();
        portraitButton = new JRadioButton(Language.translate("Portrait"));
        orientationGroup.add(portraitButton);
        orientationPanel.add(portraitButton);
        // Reflects the constructor's layout, whose portrait flag is false, so Landscape starts
        // selected.
        portraitButton.setSelected(options.isLayoutPortrait());

        landscapeButton = new JRadioButton(Language.translate("Landscape"));
        orientationGroup.add(landscapeButton);
        orientationPanel.add(landscapeButton);
        landscapeButton.setSelected(!options.isLayoutPortrait());

        JPanel matrixPanel = new JPanel();
        layoutPanel.add(matrixPanel);
        matrixPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        JLabel rowLabel = new JLabel(Language.translate("Row")+":");
        matrixPanel.add(rowLabel);
        rowText = new WholeNumberField(options.getLayoutRows(), 3);
        matrixPanel.add(rowText);

        JLabel colLabel = new JLabel(Language.translate("Col")+":");
        matrixPanel.add(colLabel);
        colText = new WholeNumberField(options.getLayoutColumns(), 3);
        matrixPanel.add(colText);

        // Recomputes the film count on every key release, so the title follows the row and column
        // values as the user types.
        KeyListener keyListener = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                recomputePagesCount();
            }
        };
        rowText.addKeyListener(keyListener);
        colText.addKeyListener(keyListener);

        // Density
        JPanel densityPanel = new JPanel();
        panel.add(densityPanel);
        densityPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        densityPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), Language.translate("Density")));
        densityPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        JLabel minDensityLabel = new JLabel(Language.translate("Minimum Density")+":");
        densityPanel.add(minDensityLabel);
        // Both density fields are applied by validateInput only when their text is non-empty. An
        // empty field leaves the option's existing value unchanged.
        minimumDensityText = new WholeNumberField(5);
        densityPanel.add(minimumDensityText);

        JLabel maxDensityLabel = new JLabel(Language.translate("Maximum Density")+":");
        densityPanel.add(maxDensityLabel);
        maximumDensityText = new WholeNumberField(5);
        densityPanel.add(maximumDensityText);

        // Create the lightbox ID combo if needed
        createLightboxPanel(panel);

        // Panel de taille d'impression
        final JPanel imageSizePanel = new JPanel();
        // The titled outer panel holds a flow row with the image size label and combo.
        final JPanel imageSizeWarningPanel = new JPanel();
        panel.add(imageSizeWarningPanel);
        imageSizeWarningPanel.add(imageSizePanel);
        imageSizeWarningPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        imageSizeWarningPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), Language.translate("Image size")));
        imageSizeWarningPanel.setLayout(new BoxLayout(imageSizeWarningPanel, BoxLayout.Y_AXIS));
        imageSizePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        imageSizePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel imageSizeLabel = new JLabel(Language.translate("Printed image size")+":");
        imageSizePanel.add(imageSizeLabel);
        // The cast holds because getImageSizePossibilities builds its list as a Vector.
        imageSizeCombo = new JComboBox((Vector<PrintedImageSize>)getImageSizePossibilities());
        imageSizePanel.add(imageSizeCombo);
        // Any size other than DEFAULT forces a 1x1 grid and disables the manual layout controls.
        // Orientation is then taken from the study's first image, whatever range is chosen. For
        // example, an image 3000 wide and 2000 high selects Landscape, while a square image
        // selects Portrait.
        imageSizeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PrintedImageSize size = (PrintedImageSize) imageSizeCombo.getSelectedItem();
                rowText.setEnabled(size == PrintedImageSize.DEFAULT);
                colText.setEnabled(size == PrintedImageSize.DEFAULT);
                layoutCombo.setEnabled(size == PrintedImageSize.DEFAULT);
                if (size != PrintedImageSize.DEFAULT) {
                    rowText.setText("1");
                    colText.setText("1");
                    
                    // take the layout of the first dicom image
                    dicomImage image = study.getDicomStudy().getDicomImage(0);
                    if(image.getWidth() > image.getHeight()) {
                        landscapeButton.setSelected(true);
                    } else {
                        portraitButton.setSelected(true);
                    }
                    
                    
                }
                
                // True size mode switches the range to Displayed, so only the images shown in the
                // window are printed.
                if (size == PrintedImageSize.TRUE_SIZE) {
                    
                    displayedButton.setSelected(true);  // display only the active image in 'True size' print mode
                    
                    boolean trueSizeWarning = thisLorratecApplication.getBooleanProperty(
                            DISPLAY_DICOM_PRINT_WARNING, true);
                    // The warning shows on every TRUE_SIZE selection until the box is ticked.
                    if (trueSizeWarning) { // on representera plus le warning si l'on a tout cocher
                        LorratecCheckBoxDialog dialog = new LorratecCheckBoxDialog(
                                Language.translate("Warning"),
                                Language.translate("Please make sure that the configuration and the settings of DICOM printer are perfectly valid and compatible with Lorratec software.")+"\n"
                                    +Language.translate("If not, the images and the measurements could be incorrect on the printed document.")+"\n"
                                    +Language.translate("In case of doubt, please contact the support."),
                                Language.translate("Do not show this message again"),
                                referenceFrame,
                                LorratecDialog.ICON_WARNING);
                        dialog.setVisible(true);
                        // Ticking the box does four things: it stores false for the property,
                        // writes the user's login and name to the log and the access log table,
                        // records a true size printing audit event for the first image's series,
                        // and saves the user parameter.
                        if (dialog.isCheckBoxChecked()) {
                            thisLorratecApplication.setBooleanProperty(DISPLAY_DICOM_PRINT_WARNING, false);
                            // log access
                            final UserInstance currentUserInstance = thisLorratecApplication.getCurrentUserInstance();
                            DICOM_PRINT_LOGGER.info("The user '" + currentUserInstance.getLogin() + "'" + " (" + currentUserInstance.getName() + ") has accepted the True Size Printing conditions.");
                            DMManager.getBrowserDMManager().getMomo().logIntoAccessLogTable("The user '" + currentUserInstance.getLogin() + "'" + " (" + currentUserInstance.getName() + ") has accepted the True Size Printing conditions.");
                            // Audit failures are only logged, so the acceptance is still saved
                            // even when the audit element cannot be built.
                            try {
                                // audit True size printing
                                AuditorBuilder auditorBuilder = AuditorBuilderHelper
                                        .generateClientSideBuilder(ClientSessionManager.getCurrentSession(), study.getDicomStudy())
                                        .withSerieInstance(StringUtils.trim(study.getDicomStudy().getDicomImage(0).getSeriesInstanceUID()), study.getDicomStudy().getDmRef().getId())
                                        .withAuditorEventType(AuditorEventType.AUDIT_TRUE_SIZE_PRINTING);
                                Auditor.audit(auditorBuilder);
                            } catch (Exception ex) {
                                DICOM_PRINT_LOGGER.error("Impossible to construct the audit element", ex);
                            }
                            thisLorratecApplication.saveThisUserParameter(
                                    thisLorratecApplication.getReferenceFrame(),
                                    DISPLAY_DICOM_PRINT_WARNING);
                        }
                    }
                }
                // Repacks because switching the image size can change which controls are enabled
                // and selected.
                pack();
            }
        });
        
        // In mammography mode the dialog tries to preselect REAL_SIZE. A non-editable JComboBox
        // ignores items that are not in its list, so this only takes effect when
        // addImageSizePossibilities added REAL_SIZE. When it does, the action listener above runs
        // and forces the 1x1 layout.
        if (imageWindow.getImageWindowParam().getMode() == ViewerMode.MAMMO) {
            //default = real size
            imageSizeCombo.setSelectedItem(PrintedImageSize.REAL_SIZE);
        }

        // Order matters. The image size list is rebuilt for the current printer, the film count is
        // computed, and then the selected preset overwrites rows, columns and orientation. The
        // layout listener is attached only afterwards, so this first call does not go through it.
        onPrinterChanged();
        recomputePagesCount();
        onPresetLayoutChanged();

        layoutCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPresetLayoutChanged();
            }
        });

        pack();
    }
    
    /**
     * Creates a lightbox panel; default does nothing
     */
    protected void createLightboxPanel(JPanel panel) {
    }

    /**
     * @return the study to print
     */
    public DisplayedStudy getStudy() {
        return study;
    }

    /**
     * @return the dialog image size combo box (may be null if hidden)
     */
    public JComboBox getImageSizeCombo() {
        return imageSizeCombo;
    }

    /**
     * @return the dialog lightbox ID combo box (may be null if hidden)
     */
    public JComboBox getLightboxCombo() {
        return lightboxCombo;
    }

    public void setLightboxCombo(JComboBox lightboxCombo) {
        // Subclasses call this from createLightboxPanel. While the field stays null, validateInput
        // skips the lightbox configuration.
        this.lightboxCombo = lightboxCombo;
    }

    /**
     * @return les valeurs du combo imagesize qui s'affichent
     */
    private List<PrintedImageSize> getImageSizePossibilities() {
        // Built as a Vector so callers can cast it for the combo constructors. DEFAULT is always
        // the first entry.
        List<PrintedImageSize> items = new Vector<PrintedImageSize>();
        items.add(PrintedImageSize.DEFAULT);
        // some tests to check if an option for true size printing could be enabled or not
        boolean trueSizeAllowed = thisLorratecApplication.getBooleanProperty("dicom.print.trueSizeAllowed", false);
        // TRUE_SIZE is offered only when all of these hold: the dicom.print.trueSizeAllowed
        // property is true (it defaults to false), the study's first image is in millimetres, a
        // printer is selected, and that printer's resolution in microns is greater than zero.
        if (trueSizeAllowed && study.getDicomStudy().getDicomImage(0).isInMillimeters) {
            // check if the selected printer is configured to support printing in true size - i.e the resolution in microns should be set
            DicomPrinterInfo printerInfo = (DicomPrinterInfo) printerCombo.getSelectedItem();
            if (printerInfo != null ){
                if (printerInfo.getResolutionInMicrons() > 0) {
                    items.add(PrintedImageSize.TRUE_SIZE);
                }
            }
        }

        // others option can be added by inheritance
        addImageSizePossibilities(items);

        return items;
    }

    /**
     * Add some options for image size in the combobox
     * @param items
     */
    protected void addImageSizePossibilities(List<PrintedImageSize> items) {        
    }

    /**
     * Recalcule le nombre de pages pour la fenêtre de dialogue
     */
    private void recomputePagesCount() {
        // The slice count follows the chosen range. If neither Selected nor All is chosen, the
        // displayed count is used.
        int numberOfSlicesToPrint;
        if (selectedButton.isSelected()) {
            numberOfSlicesToPrint = selectedCount;
        } else if (allButton.isSelected()) {
            numberOfSlicesToPrint = imagesCount;
        } else {
            numberOfSlicesToPrint = displayedCount;
        }
        int rows = rowText.getValue();
        int cols = colText.getValue();
        
        // Skipping zero rows or columns avoids a division by zero. In that case the title shows no
        // film count.
        if (rows != 0 && cols != 0) {
            // This is ceiling division. With 10 slices on a 2x3 grid, (10-1)/6+1 = 2 films. With 6
            // slices it gives exactly 1 film. With 0 slices, -1/6 truncates to 0, so the title
            // still shows 1 film.
            int pageCount = ( (numberOfSlicesToPrint - 1) / (rows * cols) + 1);

            setTitle(Language.translate("DICOM Print") + " : " 
                    + Language.translate("Number of films") + " : "+ pageCount);
        } else {
            setTitle(Language.translate("DICOM Print"));
        }
    }

    /**
     * @return the print options
     */
    public DicomPrintOptions getOptions() {
        return options;
    }
    
    /**
     * @return the selected printer
     */
    public DicomPrinterInfo getSelectedPrinter() {
        // Reads the selection from the combo's model, which is the same one onPrinterChanged and
        // validateInput use.
        return (DicomPrinterInfo) printerCombo.getModel().getSelectedItem();
    }

    /**
     * @return the list of selected slices to print
     */
    public List<Integer> getSlicesToPrint() {
        // The list stays empty until validateInput fills it, and every later call replaces its
        // contents.
        return slices;
    }


    /**
     * A missing printer is reported by throwing an Exception with a translated message. The method
     * returns false only when the user cancels the film size warning. The options and slice list
     * are already updated by then.
     */
    @Override
    /**
     * Check de la validité des paramètres fournis par l'utilisateur
     */
    public boolean validateInput() throws Exception {
        // Printer
        DicomPrinterInfo printerInfo = (DicomPrinterInfo) printerCombo.getSelectedItem();
        if (printerInfo == null) {
            throw new Exception(Language.translate("A printer must be selected"));
        }
        options.setPrinterInfo(printerInfo);

        // Layout
        DicomPrintLayoutInfo layout = (DicomPrintLayoutInfo) layoutCombo.getSelectedItem();

        // The chosen preset object is reused only if the rows, columns and orientation still match
        // it. Otherwise a new layout is built from the fields. For example, a 2x2 portrait preset
        // with rows edited to 3 becomes a new 3x2 portrait layout.
        if (layout.getColumns() == colText.getValue()
                && layout.getRows() == rowText.getValue()
                && layout.isPortrait() == portraitButton.isSelected()) {
            options.setLayout(layout);
        } else {
            options.setLayout(new DicomPrintLayoutInfo(
                    rowText.getValue(), colText.getValue(), portraitButton.isSelected()));
        }

        // Copies
        options.setCopies(copiesText.getValue());

        // Image window parameters and lightbox
        if (imageWindow != null) {
            // The window's current display parameters travel with the options. onPreview later
            // applies them to the study copy.
            options.setImageWindowParam(imageWindow.getImageWindowParam());
        }
        if (lightboxCombo != null) {
            // The lightbox is configured only when a subclass supplied the combo, and it uses the
            // combo's selected string.
            options.configureForLightbox((String) lightboxCombo.getSelectedItem());
        }

        // Density
        if (minimumDensityText.getText() != null
                && !minimumDensityText.getText().isEmpty()) {
            // getValue is read only when the text is non-empty, so an empty density field never
            // overwrites the option.
            options.setMinimumDensity(minimumDensityText.getValue());
        }
        if (maximumDensityText.getText() != null
                && !maximumDensityText.getText().isEmpty()) {
            options.setMaximumDensity(maximumDensityText.getValue());
        }
        if (imageSizeCombo != null) {
            options.setPrintedImageSize((PrintedImageSize)imageSizeCombo.getSelectedItem());
        }

        // Slices
        DicomImageAndParamList images;

        // This mirrors the range logic of recomputePagesCount. Displayed is honoured only with a
        // window present, and any other case falls back to every image of the study.
        boolean selected = selectedButton.isSelected();
        boolean displayed = displayedButton.isSelected();

        if (selected) {
            images = study.getSelectedDicomImageAndParams();
        } else if (displayed && imageWindow != null) {
            images = new DicomImageAndParamList();

            List<DisplayedImage> displayedImages = imageWindow.getDisplayedImages();
            for (DisplayedImage displayedImage : displayedImages) {
                images.add(displayedImage.getDicomImageAndParam());
            }
        } else {
            images = new DicomImageAndParamList();
            images.addAll(study.getDicomImageAndParams());
        }

        // Clearing first stops repeated validations, such as Preview after a failed attempt, from
        // piling up slices. Each entry is the image's own number, not its position in the list.
        slices.clear();
        dicomImage img;
        for (int i = 0; i < images.size(); i++) {
            img = images.get(i).getDicomImage();
            slices.add(Integer.valueOf(img.getNumber()));
        }
        
        // if one of the selected images is larger than the film size, ask the user to confirm
        boolean oneImageExceedsFilmSize = false;
        // Stops at the first image that would exceed the film in true size, so the |= behaves like
        // a plain assignment here.
        for (DicomImageAndParam imageAndParam : images) {
            oneImageExceedsFilmSize |= DicomPrintUtils.isPrintingInTrueSizeExceedingFilmSize(
                    options, imageAndParam.getDicomImage());
            if (oneImageExceedsFilmSize) {
                break;
            }
                   
        }
        // A single confirmation covers all oversized images. Choosing cancel returns false so the
        // caller does not go on to print or preview.
        if (oneImageExceedsFilmSize
           && !LorratecDialog.okCancelDialog(
                 Language.translate("Warning"),
                 Language.translate(
                         "One or more images are larger than the film size.")
                         + "\n"
                         + Language.translate("If the image size is higher than the film size, the software may not print the image correctly on the film and some information may be distorted or not accurately reproduced.")
                         + "\n"
                         + Language.translate("Are you sure you want to continue ?"),
                 referenceFrame,
                 LorratecDialog.ICON_WARNING))
        {
            return false;
        }

        return true;
    }
    
    /**
     * Ouvre le dialogue de configuration de l'imprimante
     */
    private void openPrintersDialog() {
        // The printer presets dialog works on the shared printer preset manager.
        PresetsDialog dlg = new PresetsDialog(
                (Frame)getOwner(),
                Language.translate("DICOM Printers"),
                DicomPrinterPresetManager.getPresetManager());
        dlg.setVisible(true);
    }
    
    /**
     * Ouvre le dialogue de configuration de la mise en page
     */
    private void openLayoutsDialog() {
        // After the layouts dialog returns from setVisible, the current selection is checked
        // against the manager's presets. If the user deleted the selected preset, the combo falls
        // back to the manager's default.
        PresetsDialog dlg = new PresetsDialog(
                (Frame)getOwner(),
                Language.translate("DICOM Print layouts"),
                DicomPrintLayoutPresetManager.getPresetManager());
        dlg.setVisible(true);
        
        // Revient au preset par défaut si le layout sélectionné n'existe plus
        Object selection = layoutCombo.getSelectedItem();
        List<Info> presets = DicomPrintLayoutPresetManager.getPresetManager().getAllPreset();
        if(!presets.contains(selection))
        {
            layoutCombo.setSelectedItem(DicomPrintLayoutPresetManager.getPresetManager().getDefaultPresetAsInfo());
        }
    }
    

    /**
     * Appelée lorsque l'imprimante change
     */
    private void onPrinterChanged() {
        // The description label is cleared when no printer is selected.
        DicomPrinterInfo info = getSelectedPrinter();
        if (info != null) {
            commentText.setText(info.getDescription());
        } else {
            commentText.setText("");
        }
        
        // mise à jour de la combo de taille d'impression
        Object size = imageSizeCombo.getSelectedItem();
        imageSizeCombo.setModel(new DefaultComboBoxModel<>((Vector<PrintedImageSize>)getImageSizePossibilities()));
        imageSizeCombo.setSelectedItem(size);
        
    }
    
    /**
     * Appelée lorsque le layout change
     */
    private void onPresetLayoutChanged() {
        // A null selection, for example after onClose empties the model, leaves the fields
        // untouched. Otherwise the preset's rows, columns and orientation are applied and the film
        // count is refreshed.
        DicomPrintLayoutInfo info = (DicomPrintLayoutInfo) layoutCombo.getSelectedItem();
        if (info != null) {
            rowText.setValue(info.getRows());
            colText.setValue(info.getColumns());
            landscapeButton.setSelected(!info.isPortrait());
            portraitButton.setSelected(info.isPortrait());
            recomputePagesCount();
        }
    }


    @Override
    protected void addButtonsAfterOKCancel(JPanel buttonsPanel) {
        // The Preview button is added to the panel before the superclass adds its own buttons.
        JButton previewButton = new JButton(Language.translate("Preview"));
        previewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPreview();
            }
        });
        buttonsPanel.add(previewButton);

        super.addButtonsAfterOKCancel(buttonsPanel);
    }
    
    private void onPreview() {
        // Preview runs the same validation as printing. After it succeeds, the dialog is closed
        // and its listeners released, then FilmerWindow previews the chosen slices with the
        // validated options.
        try {
            if (validateInput()) {
                dispose();
                onClose();
                // The options' window parameters are applied to a clone rather than to the study
                // shown in the window.
                DisplayedStudy newStudy = study.clone();
                newStudy.setImageWindowParam(options.getImageWindowParam());
                FilmerWindow.previewImages(imageWindow.getImageRatioToPrint(), 
                        newStudy,
                        getSlicesToPrint(),
                        getOptions(),
                        referenceFrame,
                        controler,
                        true);
            }
        } catch (Throwable e) {
            // Any failure, including the exception validateInput throws when no printer is
            // selected, is shown as an error dialog with that failure's message.
            LorratecDialog.dialog(
                    Language.translate("Error"),
                    e.getMessage(),
                    Language.translate("OK"), null,
                    (Frame)getOwner(),
                    LorratecDialog.ICON_ERROR);
        }
    }
    
    /**
     * Efface les listeners
     */
    private void onClose() {
        // The listener is removed before the models are replaced, so swapping the printer model
        // cannot trigger onPrinterChanged. The empty models detach both combos from the models
        // they showed, including the printer preset manager's own model.
        closeDialog();
        printerCombo.removeItemListener(printerItemListener);
        printerCombo.setModel(new DefaultComboBoxModel<DicomPrinterInfo>());
        layoutCombo.setModel(new DefaultComboBoxModel<DicomPrintLayoutInfo>());
    }
    
    @Override
    protected void onOk() {
        // Bloque l'impression si l'image est tournée ou non centrée
        if (PrintedImageSize.TRUE_SIZE == imageSizeCombo.getSelectedItem()) {
            if (imageWindow.getLastClickedImageSlice().getCurrentDisplayedImage().getParameters().isDimensionRotated()) {
                LorratecDialog.dialog(
                        Language.translate("DICOM print rotation problem"),
                        Language.translate("True size printing is not allowed for images that have been rotated."),
                        Language.translate("OK"), null, 
                        imageWindow, LorratecDialog.ICON_ERROR);
                return;
            }
            if (!imageWindow.getLastClickedImageSlice().getCurrentDisplayedImage().getParameters().isImageCentered()) {
                LorratecDialog.dialog(Language.translate("DICOM print centring problem"),
                        Language.translate("True size printing is not allowed for images that are not centered.")+"\n"
                        +Language.translate("Please click on the 'Restore' button to center image."),
                        Language.translate("OK"), null, 
                        imageWindow, LorratecDialog.ICON_ERROR);
                return;
            }
        }
        super.onOk();
    }
    

}
