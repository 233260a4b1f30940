/*
 * Edits a printer's connection properties and its site availability, then saves the result through
 * DicomPrinterPresetManager. Editing happens on newInfo, a working copy of the given info, or a
 * fresh object when adding a printer. The Advanced button opens
 * DicomPrinterAdvancedPropertiesDialog on that working copy, so advanced edits land there first.
 * validateInput rebuilds newInfo from the basic fields plus the advanced values held on the copy.
 * It then either copies the result into the original and modifies that preset, or adds it as a new
 * unique preset.
 */
package lorratec.om.image.dicomprint.ui.component;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.AbstractDialog;
import lorratec.awt.AbstractFormDialog;
import lorratec.awt.DefaultFont;
import lorratec.awt.WholeNumberField;
import lorratec.om.image.dicomprint.DicomPrinterInfo;
import lorratec.om.image.dicomprint.DicomPrinterPresetManager;
import lorratec.util.Language;

/**
 * The Dialog used to display and edit the properties of a {@link DicomPrinterInfo}.
 *
 */
public class DicomPrinterPropertiesDialog extends AbstractFormDialog {

	/**
	 * The printer being edited, or null when adding one; it changes only inside validateInput.
	 */
	private DicomPrinterInfo info;
	/**
	 * Working copy that the advanced dialog edits; validateInput replaces it with a new object
	 * built from the form.
	 */
	private DicomPrinterInfo newInfo;

	private JTextField nameText;
	private JTextField aetitleText;
	private JTextField addressText;
	private JTextField descriptionText;
	private WholeNumberField portText;

	/**
	 * True when an existing printer was passed in; it is handed to buildSiteInformation.
	 */
	private boolean isModifyDialog;

	/**
	 * Constructor
	 *
	 * @param frame parent frame
	 * @param info the printer info to edit.
	 */
	public DicomPrinterPropertiesDialog(final Frame frame, final DicomPrinterInfo info) {
		super(frame, Language.translate("Printer"));
		isModifyDialog = info != null;
		this.info = info;
		newInfo = new DicomPrinterInfo();
		if (info != null) {
			// The working copy starts with the original's values, so the advanced dialog opens on
			// them.
			newInfo.copy(info);
		}
		buildTheGui();
	}

	/**
	 * Build the user interface.
	 */
	private void buildTheGui() {
		buildMainPane();
		JPanel panel = getMainPanel();

		LayoutManager layout = new GridLayout(0, 2, DefaultFont.getDefaultFontSize(), DefaultFont.getDefaultFontSize());

		panel.setLayout(layout);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JLabel nameLabel = new JLabel(Language.translate("Name") + ":");
		panel.add(nameLabel);
		nameText = new JTextField(20);
		panel.add(nameText);

		JLabel aeTitleLabel = new JLabel(Language.translate("Printer AE TITLE") + ":");
		panel.add(aeTitleLabel);
		aetitleText = new JTextField(20);
		panel.add(aetitleText);

		JLabel addressLabel = new JLabel(Language.translate("Address") + ":");
		panel.add(addressLabel);
		addressText = new JTextField(20);
		panel.add(addressText);

		JLabel portLabel = new JLabel(Language.translate("Port") + ":");
		panel.add(portLabel);
		portText = new WholeNumberField(1, 5);
		panel.add(portText);

		JLabel descriptionLabel = new JLabel(Language.translate("Description") + ":");
		panel.add(descriptionLabel);
		descriptionText = new JTextField(20);
		panel.add(descriptionText);

		// The basic fields are filled from the original info, while the site controls below are
		// built from the working copy.
		if (info != null) {
			nameText.setText(info.getName());
			aetitleText.setText(info.getAetitle());
			addressText.setText(info.getAddress());
			portText.setText(info.getPort());
			descriptionText.setText(info.getDescription());
		}

		buildSiteInformation(newInfo, isModifyDialog);

		pack();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void positionSiteInformation() {
		// Every control after the first is preceded by an empty label, so in the two-column grid
		// it sits in the value column with a blank label cell.
		addLabel(new JLabel(Language.translate("Site") + " : "));
		addValue(getAvailableOnAllSites());
		getMainPanel().add(new JLabel(""));
		addValue(getAvailableOnCurrentSite());
		getMainPanel().add(new JLabel(""));
		addValue(getAvailableOnCustomSite());
		getMainPanel().add(new JLabel(""));
		addValue(getSiteName());
	}

	/**
	 * Adds the Advanced button after the Ok and Cancel buttons.
	 *
	 * @param buttons
	 *                The panel that will get the buttons
	 */
	@Override
	protected void addButtonsAfterOKCancel(JPanel buttons) {
		JButton advanced = new JButton(Language.translate("Advanced") + "...");

		advanced.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onAdvanced();
			}
		});

		buttons.add(advanced);

		// The base method is called after Advanced is added, so any buttons it adds come after
		// Advanced.
		super.addButtonsAfterOKCancel(buttons);
	}

	@Override
	protected boolean validateInput() {
		// The advanced values come from the working copy, which the advanced dialog may have
		// changed; all other values come from this form's fields.
		newInfo = new DicomPrinterInfo(nameText.getText(), aetitleText.getText(), addressText.getText(), portText.getText(), descriptionText.getText(),
				newInfo.getPrinterSection(), newInfo.getFilmSize(), newInfo.getPsPrtOptions(), newInfo.getPrScuOptions(), newInfo.getMaxPrintResolutionWidth(),
				newInfo.getMaxPrintResolutionHeight(), newInfo.getMinDensityForMammo(), newInfo.getMaxDensityForMammo(), newInfo.getResolutionInMicrons());

		// An empty site name is stored as ALL SITES. If there is no site name control, the site
		// name of the new object is left as built.
		if (getSiteName() != null) {
			if (getSiteName().getText().isEmpty()) {
				newInfo.setSiteName("ALL SITES");
			} else {
				newInfo.setSiteName(getSiteName().getText());
			}
		}
		DicomPrinterPresetManager mgr = DicomPrinterPresetManager.getPresetManager();
		// When editing, the original object is updated in place and passed to modifyPreset, so any
		// other holder of that reference sees the new values. When adding, the rebuilt copy itself
		// becomes the new preset.
		if (info != null) {
			info.copy(newInfo);
			mgr.modifyPreset(info);
		} else {
			mgr.addUniquePreset(newInfo);
		}
		return true;
	}

	private void onAdvanced() {
		// The advanced dialog changes newInfo directly. If this dialog is then cancelled, those
		// changes stay on the working copy only and the original info is untouched.
		AbstractDialog dlg = new DicomPrinterAdvancedPropertiesDialog((Frame) getOwner(), newInfo);
		dlg.setVisible(true);
	}

}
