/*
 * Shows a dialog that combines a film layout designer panel with name and description fields, used
 * both to create a layout and to edit an existing one. On confirmation, validateInput takes the
 * designed layout from the panel and applies the text fields. It then either copies the result
 * into the edited preset and saves the change, or adds it as a new unique preset through the
 * shared layout preset manager.
 */
package lorratec.om.image.dicomprint.ui.layout;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.DefaultFont;
import lorratec.om.image.PresetManager;
import lorratec.om.image.dicomprint.ui.component.FilmLayoutDesignerPanel;
import lorratec.util.Language;

/**
 * 
 * DicomPrintLayoutPropertiesDialog creation dialog<br/>
 * It allows also the layout designer
 * 
 */
public class DicomPrintLayoutPropertiesDialog extends AbstractDialogOld {
	/**
	 * The preset being edited, or null in create mode; it is changed only in validateInput.
	 */
	private DicomPrintLayoutInfo info;
	private DicomPrintLayoutInfo newInfo;
	private JTextField nameText;
	private JTextField descriptionText;
	private FilmLayoutDesignerPanel layoutPanel;

	/**
	 * Custom dialog for to create or edit film layout
	 * 
	 * @param frame the parent frame
	 * @param infoToEdit info of the layout to edit, null creates a new layout
	 */
	public DicomPrintLayoutPropertiesDialog(Frame frame, DicomPrintLayoutInfo infoToEdit) {
		super(frame, Language.translate("Layout"));
		this.info = infoToEdit;
		this.newInfo = null;
		// Editing works on a copy, so the designer panel never touches the original preset; in
		// create mode the panel gets null.
		if (info != null) {
			newInfo = new DicomPrintLayoutInfo();
			newInfo.copy(info);
		}
		buildTheGui();
	}

	private void buildTheGui() {
		buildMainPane();
		this.layoutPanel = new FilmLayoutDesignerPanel(newInfo);
		JPanel textPanel = new JPanel();
		// Zero rows with two columns places the label and field pairs row by row, with gaps equal
		// to the default font size.
		LayoutManager layout = new GridLayout(0, 2, DefaultFont.getDefaultFontSize(),
				DefaultFont.getDefaultFontSize());
		textPanel.setLayout(layout);
		textPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JLabel nameLabel = new JLabel(Language.translate("Name") + ":");
		textPanel.add(nameLabel);
		nameText = new JTextField(20);
		textPanel.add(nameText);
		JLabel descriptionLabel = new JLabel(Language.translate("Description") + ":");
		textPanel.add(descriptionLabel);
		descriptionText = new JTextField(20);
		textPanel.add(descriptionText);
		if (info != null) {
			nameText.setText(info.getName());
			descriptionText.setText(info.getDescription());
		}

		JPanel mainPane = getMainPanel();
		mainPane.setLayout(new BorderLayout());
		mainPane.add(layoutPanel, BorderLayout.CENTER);
		mainPane.add(textPanel, BorderLayout.SOUTH);
		pack();
		positionRelativeToOwner();
	}

	@Override
	protected boolean validateInput() throws Exception {
		this.newInfo = layoutPanel.getFilmLayout();
		newInfo.setName(nameText.getText());
		newInfo.setDescription(descriptionText.getText());
		PresetManager mgr = DicomPrintLayoutPresetManager.getPresetManager();
		// Editing copies the result back into the original object before modifyPreset, while
		// creation goes through addUniquePreset. Returning true accepts the input in every case
		// that does not throw.
		if (info != null) {
			info.copy(newInfo);
			mgr.modifyPreset(info);
		} else {
			mgr.addUniquePreset(newInfo);
		}
		return true;

	}
}
