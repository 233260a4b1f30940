/*
 * Collects the settings for burning studies to a CD folder: the media name, the destination
 * directory and the CD layout, plus anonymization through an AnonymizeButton. The dialog starts
 * from a BurnCDOptions and the list of studies. validateInput copies the fields back into the same
 * options object, checks or creates the destination, and records the files the user agreed to
 * delete. After the dialog closes, callers read getOptions and getFilesToDelete.
 * anonymizeStatusChanged can remove entries from the shared studies list and can rename the media
 * while the dialog is open.
 */
package lorratec.om.image;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.DefaultFont;
import lorratec.db.DocMM;
import lorratec.entity.tmpTool.LayoutFactory;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.entity.tmpc.AnonymizeButton;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WorklistProvider;

import telvetro.entity.tmpTool.cdtool.CdLayout;

/**
 * **************************************************************
 * DICOM Burn CD Dialog
 *
 */
public class BurnCDDialog extends AbstractDialogOld implements AnonymizeButton.IAnonymizeButtonListener
{
    /**
     * Standalone launcher: it sets the layoutsPath property, passes one empty study with a null
     * owner and null options, shows the dialog non-modally and exits the JVM when the window is
     * closed.
     */
    public static void main(String[] args)
    {
        thisLorratecApplication.setProperty("layoutsPath", "C:\\Working\\telemis2\\entity\\tmpTool\\layouts");
        dicomStudy study = new dicomStudy();
        Vector studies = new Vector();
        studies.addElement(study); 
        BurnCDDialog dlg = new BurnCDDialog(null, null, studies);
        dlg.setModal(false);
        dlg.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                System.exit(ExitCode.OK.getExitCode());
            }
        });
        dlg.setVisible(true);

        if (dlg.isOkResult())
        {
            System.out.println("OK Quitting...");
        }
        else
        {
            System.out.println("CANCEL Quitting...");
        }
    }

    /* DEFINITION */
    private BurnCDOptions options = new BurnCDOptions();
    /**
     * The caller's list itself, which is also handed to the AnonymizeButton;
     * anonymizeStatusChanged removes entries from it in place.
     */
    private List studies;
    /**
     * Set once in buildGui; when true, choosing an anonymization replaces the media name with the
     * anonymized patient name.
     */
    private boolean updateMediaNameWithPatientName = true;

    /* ***** GUI COMPONENT ***** */
    private JTextField destinationText;
    private JButton destinationButton;

    private JTextField mediaNameText;

    private JComboBox layoutCombo;
    private JLabel commentText;
    private AnonymizeButton anonymizeButton;
    /**
     * Filled by validateInput only after the user confirms a clean-up and exposed through
     * getFilesToDelete; nothing in this class deletes them.
     */
    private List<File> filesToDelete = new ArrayList<>();

    /* ********** */
    /* CONSTRUCTOR */
    /* ********** */
    public BurnCDDialog(Frame owner, BurnCDOptions options, List studies)
    {
        // buildMainPane runs before studies and options are assigned, so it must not depend on
        // them.
        super(owner, Language.translate("Burn CD"));
        buildMainPane();
        // studies and options must be set before buildGui, which reads options and passes studies
        // to the AnonymizeButton.
        this.studies = studies;
        if (options != null)
        {
            this.options = options;
        }
        buildGui();
    }

    void buildGui()
    {   
        Container contentPane = getContentPane();
        JPanel panel = new JPanel();
        contentPane.add(panel);
        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10 + DefaultFont.getDefaultFontSize(), 10, 10, 10));
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));

        /* name Panel */
        JPanel namePanel = new JPanel();
        panel.add(namePanel);
        namePanel.setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), Language.translate("Media")));
        namePanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        JLabel nameLabel = new JLabel(Language.translate("Name") + ":");
        namePanel.add(nameLabel);
        mediaNameText = new JTextField(20);
        mediaNameText.setText(options.getMediaName());
        namePanel.add(mediaNameText);

        // True only if a patient is known and the initial media name equals the patient's name or
        // formatted name, ignoring case. Example: media "DOE^JOHN" with patient name "doe^john"
        // gives true. With mixed patients BurnCDOptions leaves the name empty and the patient
        // null, which gives false.
        updateMediaNameWithPatientName = options.getPatient() != null
                && (options.getMediaName().equalsIgnoreCase(options.getPatient().getName())
                || options.getMediaName().equalsIgnoreCase(options.getPatient().getFormattedName()));

        anonymizeButton = new AnonymizeButton(this, options.getPatient(), "", (Frame) getOwner(), studies);
        namePanel.add(anonymizeButton);

        /* Destination panel */
        JPanel destinationPanel = new JPanel();
        panel.add(destinationPanel);
        destinationPanel.setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), Language.translate("Destination")));
        destinationPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        JLabel directoryLabel;
        directoryLabel = new JLabel(Language.translate("Directory") + ":");
        destinationPanel.add(directoryLabel);
        destinationText = new JTextField(20);
        // The canonical path is preferred; if resolving it throws, the absolute path is shown
        // instead.
        try
        {
            destinationText.setText(options.getDestination().getCanonicalPath());
        }
        catch (IOException e)
        {
            destinationText.setText(options.getDestination().getAbsolutePath());
        }
        destinationPanel.add(destinationText);
        destinationButton = new JButton(Language.translate("Browse") + "...");
        destinationButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doBrowseDestination();
            }
        });
        destinationPanel.add(destinationButton);

        /* ******************* */
        /* Layout Option Panel */
        /* ******************* */
        JPanel layoutPanel = new JPanel();
        panel.add(layoutPanel);
        layoutPanel.setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), Language.translate("Layout")));
        GridBagLayout layout = new GridBagLayout(); 
        layoutPanel.setLayout(layout);
        GridBagConstraints constraint = new GridBagConstraints();
        constraint.insets = new Insets(5, 5, 5, 5);
        constraint.ipadx = 5;
        constraint.ipady = 5;
        constraint.weighty = 0;
        constraint.weightx = 0;
        constraint.gridwidth = 1;
        constraint.gridheight = 1;
        constraint.anchor = GridBagConstraints.NORTHWEST;

        JLabel layoutNameLabel = new JLabel(Language.translate("Name") + ":");
        layoutPanel.add(layoutNameLabel);
        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.fill = GridBagConstraints.NONE;
        layout.setConstraints(layoutNameLabel, constraint);

        layoutCombo = new JComboBox();
        // Only layouts of type "CD" are offered; a null selection is handled in onLayoutChanged
        // and validateInput.
        layoutCombo.setModel(LayoutFactory.getLayoutsComboBoxModel("CD"));
        layoutCombo.setRenderer(LayoutFactory.getListCellRenderer());
        layoutCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onLayoutChanged();
            }
        });
        constraint.gridx = 1;
        constraint.gridy = 0;
        constraint.fill = GridBagConstraints.NONE;
        layout.setConstraints(layoutCombo, constraint);
        layoutPanel.add(layoutCombo);

        JLabel commentLabel = new JLabel(Language.translate("Comment") + ":");
        constraint.gridx = 0;
        constraint.gridy = 1;
        constraint.fill = GridBagConstraints.NONE;
        layout.setConstraints(commentLabel, constraint);
        layoutPanel.add(commentLabel);

        commentText = new JLabel("");
        layoutPanel.add(commentText);
        constraint.gridx = 1;
        constraint.gridy = 1;
        constraint.weightx = 1;
        constraint.weighty = 1;
        constraint.fill = GridBagConstraints.BOTH;
        layout.setConstraints(commentText, constraint);
        // Fills the comment label for the layout that is preselected when the combo is created,
        // since no action event fires before the user changes the selection.
        onLayoutChanged();
        pack();
        positionRelativeToOwner();
    }


    public BurnCDOptions getOptions()
    {
        return options;
    }

    /**
     * Returns false when the user cancels a confirmation, throws with a translated message on
     * invalid input, and returns true otherwise.
     */
    @Override
    public boolean validateInput() throws Exception
    {
        // The destination, media name and anonymization are written into options before any check,
        // so they stay updated even when validation returns false or throws.
        File dest = new File(destinationText.getText());
        options.setDestination(dest);
        options.setMediaName(mediaNameText.getText());
        options.setAnonymousInfo(anonymizeButton.getAnonymousInfo());


        // CHECK Layout 
        LayoutLight layoutLight = (LayoutLight) layoutCombo.getSelectedItem();
        if (layoutLight == null)
        {
            throw new IllegalArgumentException(Language.translate("Directory layout is missing"));
        }
        options.setLayoutName(layoutLight.getName());
        // Also stores the chosen layout as the global default through LayoutFactory.
        LayoutFactory.setDefaultLayoutName(layoutLight.getName());


        if (!dest.exists())
        {
            // Button index 1 is "Cancel"; any other result goes on to create the directory.
            if (lorratec.util.LorratecDialog.dialog(Language.translate("Create destination directory"),
                    Language.translate("Destination directory does not exist.") + "\n(" + dest.getAbsolutePath() + ")\n"
                    + Language.translate("Do you want to create this directory ?"),
                    Language.translate("OK"),
                    Language.translate("Cancel"), (java.awt.Frame) getOwner(), lorratec.util.LorratecDialog.ICON_QUESTION) == 1)
            {
                return false; //canceled
            }
            // mkdirs also creates missing parent folders; a false result is turned into an
            // exception.
            if (!dest.mkdirs())
            {
                throw new Exception(Language.translate("Impossible to create the directory") + " " + dest.getAbsolutePath());
            }
        }
        else
        {
            if (!dest.isDirectory())
            {
                throw new Exception(Language.translate("Destination is not a directory"));
            }
            // With a layout that lists clean-up files, only those names are considered. Otherwise
            // any non-empty directory triggers the generic clean-up prompt.
            final CdLayout layout = CdLayout.getLayout(null, options.getLayoutName());
            if (layout != null
                    && layout.getFilesToCleanUp() != null
                    && !layout.getFilesToCleanUp().isEmpty())
            { 
                final List<String> filesToCleanUp = layout.getFilesToCleanUp();
                // Prompts only if at least one listed name exists under dest. Example: the list
                // [a, b] with only dest/a present still prompts.
                if (VectorUtilities.atLeastOne(filesToCleanUp, new Condition<String>()
                {
                    @Override
                    public boolean test(String file)
                    {
                        return new File(dest, file).exists();
                    }
                }))
                {
                    if (!openCleanUpDialogTmGoodbye(dest))
                    {
                        return false;

                    }
                    // Replaces earlier entries with every listed path under dest, including ones
                    // that do not exist.
                    filesToDelete.clear();
                    for (String path : filesToCleanUp)
                    {
                        File file = new File(dest, path);
                        filesToDelete.add(file);
                    }
                }
            }
            else
            {
                String[] files = dest.list();
                if (files.length != 0)
                { //directory is not empty
                    if (!openCleanUpDialog(dest))
                    {
                        return false; //cancelled
                    }
                    // In this branch the destination directory itself is recorded rather than its
                    // individual entries.
                    filesToDelete.add(new File(dest.getAbsolutePath() + File.separator));
                }
            }
        }
        return true;
    }

    /**
     * Shows a blocking Delete/Cancel prompt and returns true only if "Delete" (index 0) was
     * chosen; closing the prompt any other way counts as refusal.
     */
    boolean openCleanUpDialog(File dest)
    {
        LorratecDialog dialog = new LorratecDialog(Language.translate("Create destination directory"),
                Language.translate("Destination directory is not empty.") + "\n(" + dest.getAbsolutePath() + ")\n"
                + Language.translate("Delete its content?"), (Frame) getOwner(), true);
        java.util.Vector<String> buttons = new java.util.Vector<>();
        buttons.addElement(Language.translate("Delete"));
        buttons.addElement(Language.translate("Cancel"));
        dialog.setButtons(buttons);

        dialog.setIcon(LorratecDialog.ICON_QUESTION);
        dialog.setVisible(true); //blocking
        return dialog.getResult() == 0;
    }


    // * c'est un TMGoodbye
    boolean openCleanUpDialogTmGoodbye(File dest)
    {

        LorratecDialog dialog = new LorratecDialog(Language.translate("Create destination directory"),
                Language.translate("Destination contains information concerning a patient") + ".\n"
                + Language.translate("Delete this data") + "?", (Frame) getOwner(), true);
        java.util.Vector<String> buttons = new java.util.Vector<>();
        buttons.addElement(Language.translate("Delete"));
        buttons.addElement(Language.translate("Cancel"));
        dialog.setButtons(buttons);

        dialog.setIcon(LorratecDialog.ICON_QUESTION);
        dialog.setVisible(true); //blocking
        return dialog.getResult() == 0;
    }

    /**
     * Opens a directory-only chooser near the current text. Example: "/media/CD" opens in "/media"
     * with "CD" selected. A path without a parent, such as a root or empty text, is used directly
     * as the starting directory.
     */
    private void doBrowseDestination()
    {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        File selection = new File(destinationText.getText());
        if (selection.getParent() != null)
        {
            fc.setCurrentDirectory(new File(selection.getParent()));
            fc.setSelectedFile(selection);
        }
        else
        {
            fc.setCurrentDirectory(selection);
        }
        int returnVal = fc.showOpenDialog(destinationButton);
        // The text field changes only on approval; cancelling leaves it as typed.
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            destinationText.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Shows the selected layout's description, or clears the label when nothing is selected.
     */
    private void onLayoutChanged()
    {
        LayoutLight layout = (LayoutLight) layoutCombo.getSelectedItem();
        if (layout != null)
        {
            commentText.setText(layout.getDescription());
        }
        else
        {
            commentText.setText("");
        }
    }

    /**
     * The button turns red while an anonymization is active, and goes back to the look-and-feel
     * button colour when the info is null.
     */
    @Override
    public void anonymizeStatusChanged(AnonymousInfo newAnonymizationInfo, List<String> elementIdsToRemoveFromTheAnonymizedMedium)
    {
        anonymizeButton.setForeground(newAnonymizationInfo == null ? UIManager.getColor("Button.foreground") : Color.red);
        // The removal runs whenever an id list is given, even with null anonymization info.
        if (elementIdsToRemoveFromTheAnonymizedMedium != null)
        {
            // ici newAnonymizationInfo peut être null
            VectorUtilities.removeIf(studies, new Condition<DocMM>()
            {
                @Override
                public boolean test(DocMM object)
                {
                    // Null entries are always removed. A non-null entry is removed if its first
                    // element has a null id, or if its id matches any given id. With an empty id
                    // list the loop body never runs, so only nulls are dropped.
                    if (object == null)
                    {
                        return true;
                    }
                    for (String elementId : elementIdsToRemoveFromTheAnonymizedMedium)
                    {
                        if (object.getFirstElement().getId() == null || object.getId().equals(elementId))
                        {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // The anonymized patient name goes in with accents stripped, and only when the initial
        // media name followed the patient.
        if (updateMediaNameWithPatientName && newAnonymizationInfo != null)
        {
            mediaNameText.setText(WorklistProvider.supressAccent(newAnonymizationInfo.getPatientName()));
        }

    }

    /**
     * Returns the live list, not a copy.
     */
    public List<File> getFilesToDelete()
    {
        return filesToDelete;
    }
}
