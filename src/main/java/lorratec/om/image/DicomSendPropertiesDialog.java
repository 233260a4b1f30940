/*
 * Edits one DICOM send destination, or defines a new one when no preset is given, through a
 * two-column grid of labelled text fields. The fields start from the given preset. On validation
 * their contents become a new DicomSendInfo. That object either overwrites the edited preset in
 * place, saved through modifyPreset, or is added with addUniquePreset to the shared
 * DicomSendPresetManager.
 */
package lorratec.om.image;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.DefaultFont;
import lorratec.awt.WholeNumberField;
import lorratec.util.Language;

public class DicomSendPropertiesDialog extends AbstractDialogOld {

  /**
   * The preset being edited, or null when creating one; validateInput writes into this object
   * directly.
   */
  protected DicomSendInfo info = null;
  DicomSendInfo newInfo = null;

  private JTextField nameText;

  private JTextField hisAeTitleText;

  private JTextField addressText;

  private JTextField myAeTitleText;

  private WholeNumberField portText;

  // --- Constructor
  /**
   * Constructor of the DICOM send properties dialog, filled from the given preset if any
   */
  public DicomSendPropertiesDialog(final Frame frame, final DicomSendInfo info) {
    super(frame, Language.translate("DICOM Send"));
    this.info = info;
    // newInfo starts as a copy so that it exists before validation; validateInput replaces it with
    // the values read from the fields.
    this.newInfo = new DicomSendInfo();
    if (info != null) {
      this.newInfo.copy(info);
    }
    this.buildTheGui();
  }

  private void buildTheGui() {
    // --- main panel
    this.buildMainPane();
    // get main panel from the AbstractDialogOld
    final JPanel mainPanel = this.getMainPanel();

    // --- set the layout for this MAIN panel
    final GridLayout layout = new GridLayout(0, 2, DefaultFont.getDefaultFontSize(), DefaultFont.getDefaultFontSize());
    // Zero rows and two columns: each label and its field share one row, with as many rows as
    // needed and gaps equal to the default font size.
    mainPanel.setLayout(layout);

    // --- Border
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // --- build the panel
    final JLabel nameLabel = new JLabel(Language.translate("Name") + ":");
    mainPanel.add(nameLabel);
    this.nameText = new JTextField(20);
    mainPanel.add(this.nameText);

    final JLabel aeTitleLabel = new JLabel(Language.translate("Destination AE TITLE") + ":");
    mainPanel.add(aeTitleLabel);
    this.hisAeTitleText = new JTextField(20);
    mainPanel.add(this.hisAeTitleText);

    final JLabel addressLabel = new JLabel(Language.translate("Address") + ":");
    mainPanel.add(addressLabel);
    this.addressText = new JTextField(20);
    mainPanel.add(this.addressText);

    final JLabel portLabel = new JLabel(Language.translate("Port") + ":");
    mainPanel.add(portLabel);
    this.portText = new WholeNumberField(1, 5);
    mainPanel.add(this.portText);

    final JLabel descriptionLabel = new JLabel(Language.translate("My AE title") + ":");
    mainPanel.add(descriptionLabel);
    this.myAeTitleText = new JTextField(20);
    mainPanel.add(this.myAeTitleText);

    // --- Initialize the Fixed fields
    if (this.info != null) {
      this.nameText.setText(this.info.getName());

      this.hisAeTitleText.setText(this.info.getHisAeTitle());
      this.addressText.setText(this.info.getIp());
      this.portText.setText(this.info.getPort());
      this.myAeTitleText.setText(this.info.getMyAeTitle());
    }

    this.pack();
  }

  @Override
  protected boolean validateInput() {
    this.newInfo = new DicomSendInfo(
      this.addressText.getText(),
      this.portText.getText(),
      this.myAeTitleText.getText(),
      this.hisAeTitleText.getText(),
      this.hisAeTitleText.getText(),
      this.nameText.getText());
    final DicomSendPresetManager mgr = DicomSendPresetManager.getPresetManager();
    // Editing copies into the existing object, so any holder of that reference sees the new
    // values.
    if (this.info != null) {
      this.info.copy(this.newInfo);
      mgr.modifyPreset(this.info);
    } else {
      mgr.addUniquePreset(this.newInfo);
    }
    // Every input is accepted; no field is checked before saving.
    return true;
  }
}
