/*
 * Lays out form dialogs on a two-column GridBagLayout in the main panel. Labels go in column 0,
 * values in column 1, and titles and separators span both columns, all sharing one row counter.
 * Call order decides the layout: addLabel does not advance the row, so a label pairs with the next
 * addValue, which does. buildSiteInformation can add a site chooser of three radio buttons and a
 * text field, which callers read back through the getters.
 */
package lorratec.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.om.image.Info;
import lorratec.util.Language;

/**
 * Abstract dialog which helps to hide the gridbag layout constraints usage.
 *
 */
@SuppressWarnings("serial")
public abstract class AbstractFormDialog extends AbstractDialogOld {


    /**
     * Next free grid row; only addValue, addSeparator and addTitle increase it.
     */
    private int currentRow = 0;
    private JRadioButton availableOnCurrentSite;
    private JRadioButton availableOnAllSites;
    private JRadioButton availableOnCustomSite;
    private JTextField siteName;
    /**
     * The add methods set their constraints on this instance, so they lay out correctly only after
     * initDialog has installed it on the main panel.
     */
    private GridBagLayout gbl = new GridBagLayout();

    /**
     * Constructor from super.
     * @param owner the parent frame
     * @param title the title
     */
    public AbstractFormDialog(Frame owner, String title) {
        super(owner, title);
    }


    @Override
    protected void initDialog() {
        super.initDialog();
        final JPanel mainPanel = getMainPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(gbl);
    }

    protected void addValue(Component c) {
        final JPanel mainPanel = getMainPanel();
        mainPanel.add(c);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 1;
        // Post-increment places the value in the current row and starts the next component on a
        // new row.
        gbc.gridy = currentRow++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(c, gbc);
    }

    protected void addLabel(JLabel c) {
        final JPanel mainPanel = getMainPanel();
        mainPanel.add(c);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // No increment here. At row 3, addLabel followed by addValue puts both in row 3, and the
        // next component goes to row 4.
        gbc.gridy = currentRow;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 10, 0, 10);
        gbl.setConstraints(c, gbc);
        c.setVerticalAlignment(SwingConstants.TOP);
    }

    protected void addSeparator() {
        final JPanel mainPanel = getMainPanel();
        // The 100x10 rigid area gives a vertical gap and a minimum width across both columns.
        Component c = Box.createRigidArea(new Dimension(100, 10));
        mainPanel.add(c);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = currentRow++;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(c, gbc);
    }

    protected void addTitle(Component c) {
        final JPanel mainPanel = getMainPanel();
        mainPanel.add(c);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = currentRow++;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(c, gbc);
    }

    protected void buildSiteInformation(Info preset, boolean isModifyDialog) {
        String nameOfTheSite = "";
        // A null preset gives an empty name, not null.
        if (preset == null) {
            nameOfTheSite = "";
        }
        else {
            nameOfTheSite = preset.getSiteName();
        }
        // The chooser is built only when checkSite("") returns a non-blank name. Otherwise the
        // radio buttons and text field stay null, and so do their getters.
        String defaultSiteNameFromTmsAdress = ServerUserInstancesManager.getInstance().checkSite("");
        if (StringUtils.isNotBlank(defaultSiteNameFromTmsAdress)) {
            this.availableOnCurrentSite = new JRadioButton(Language.translate("Current site"));
            this.availableOnAllSites = new JRadioButton(Language.translate("All sites"));
            this.availableOnCustomSite = new JRadioButton(Language.translate("Custom site"));
            // All sites starts selected whatever the preset holds.
            this.availableOnAllSites.setSelected(true);
            this.availableOnCurrentSite.setToolTipText(Language.translate("Will be available on the site of the tmrhe only"));
            this.availableOnAllSites.setToolTipText(Language.translate("Will be available on all sites"));
            this.availableOnCustomSite.setToolTipText(Language.translate("Will be available on the site whose name is entered below only "));
            final ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(availableOnAllSites);
            buttonGroup.add(availableOnCurrentSite);
            buttonGroup.add(availableOnCustomSite);

            this.siteName = new JTextField(15);
            // "ALL SITES" leaves the field empty. Otherwise the default site fills it only for a
            // new dialog whose preset exists but has a null site name; a null preset gives "",
            // which is kept.
            if (!"ALL SITES".equals(nameOfTheSite)) {
                siteName.setText(!isModifyDialog && nameOfTheSite == null ? defaultSiteNameFromTmsAdress : nameOfTheSite);
            }
            // Each button resets the text, and only Custom site leaves the field editable.
            this.availableOnAllSites.addActionListener(e -> {
                siteName.setText("");
                siteName.setEnabled(false);
            });
            this.availableOnCurrentSite.addActionListener(e -> {
                siteName.setText(defaultSiteNameFromTmsAdress);
                siteName.setEnabled(false);
                if (StringUtils.isBlank(defaultSiteNameFromTmsAdress)) JOptionPane.showMessageDialog(this, "Properties 'siteName' not defined.\nPlease define it.", "SiteName not defined", JOptionPane.WARNING_MESSAGE);
            });
            this.availableOnCustomSite.addActionListener(e -> {
                siteName.setText("");
                siteName.setEnabled(true);
            });
            // The field starts disabled because Custom site is not selected at first.
            siteName.setEnabled(availableOnCustomSite.isSelected());

            // The rows are appended at the current row, so the chooser comes after whatever the
            // subclass has added so far.
            positionSiteInformation();
        }
    }

    protected void positionSiteInformation() {
        addSeparator();
        // The label shares the row of the first radio button; the other buttons and the field take
        // the rows below it.
        addLabel(new JLabel(Language.translate("Site") + " : "));
        // Uses the fields created in buildSiteInformation, which must run first.
        addValue(this.availableOnAllSites);
        addValue(this.availableOnCurrentSite);
        addValue(this.availableOnCustomSite);
        addValue(this.siteName);
    }

    public JTextField getSiteName() {
        return siteName;
    }

    public JRadioButton getAvailableOnAllSites() {
        return availableOnAllSites;
    }

    public JRadioButton getAvailableOnCurrentSite() {
        return availableOnCurrentSite;
    }

    public JRadioButton getAvailableOnCustomSite() {
        return availableOnCustomSite;
    }
}
