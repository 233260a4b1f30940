/*
 * Lets the user pick which images of an image window's study to use when none are selected: the
 * current image, the displayed images, one image every N, or all images. The starting choice and
 * step come from application properties. validateInput copies the radio state into selectOption
 * and, when the remember box is ticked, writes and saves it as the default. setVisibleIfNeeded
 * decides whether the dialog appears at all. getSelectedSliceIds then turns selectOption into
 * positions within the study's image list.
 */
package lorratec.om.image.dicomprint.ui.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.WholeNumberField;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.runtime.ExitCode;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class FilmerSelectionDialog extends AbstractDialogOld {
	/**
	 * Property keys: the remember key holds yes or no, and the other two hold the default choice
	 * name and the step, which are written only while remember is on.
	 */
	private static final String rememberPropertyName = "filmerRemember";

	private static final String defaultSelectionPropertyName = "filmerDefaultSelection";

	private static final String oneOfPropertyName = "filmerOnOfSelection";

	private JRadioButton selectCurrent = null;

	private JRadioButton selectDisplayed = null;

	private JRadioButton selectOneOfMany = null;

	private JRadioButton selectAll = null;

	private WholeNumberField selectOneOfText = null;

	private ButtonGroup buttonGroup = null;

	private JCheckBox rememberSelectionCheckBox;

	/**
	 * Choice codes held in selectOption; they map to the stored property values CURRENT,
	 * DISPLAYED, ONE_OF and ALL.
	 */
	private static final int SELECT_CURRENT = 1;

	private static final int SELECT_DISPLAYED = 2;

	private static final int SELECT_ONE_OF = 3;

	private static final int SELECT_ALL = 4;

	/**
	 * Active choice: the stored default after construction, the radio state after validateInput,
	 * or ALL when setVisibleIfNeeded skips a single-image study.
	 */
	private int selectOption;

	/**
	 * Step for the one-every-N choice: read from the property with a default of 3 and, after OK
	 * with that choice, replaced by the positive value the user typed.
	 */
	private int oneOfValue;

	private ImageWindow imageWindow;

	/**
	 * Description: constructor
	 * 
	 */
	public FilmerSelectionDialog(ImageWindow imageWindow) {
		super(imageWindow, Language.translate("Select images"));
		this.imageWindow = imageWindow;
		buildGui();
	}

	/**
	 * Description: construct dialog controls
	 */
	private void buildGui() {
		buildMainPane();

		// 1 equals SELECT_CURRENT, which stays the choice when the property is missing or matches
		// none of the names; the comparisons ignore case.
		selectOption = 1;
		String selectOptionString = thisLorratecApplication.getProperties(defaultSelectionPropertyName);
		if (StringUtils.equalsIgnoreCase(selectOptionString, "CURRENT")) {
			selectOption = SELECT_CURRENT;
		} else if (StringUtils.equalsIgnoreCase(selectOptionString, "DISPLAYED")) {
			selectOption = SELECT_DISPLAYED;
		} else if (StringUtils.equalsIgnoreCase(selectOptionString, "ONE_OF")) {
			selectOption = SELECT_ONE_OF;
		} else if (StringUtils.equalsIgnoreCase(selectOptionString, "ALL")) {
			selectOption = SELECT_ALL;
		}
		oneOfValue = thisLorratecApplication.getIntProperty(oneOfPropertyName, 3);
		boolean rememberSelection = thisLorratecApplication.getBooleanProperty(rememberPropertyName, false);

		JPanel panel = getMainPanel();
		BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		panel.setLayout(layout);

		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JLabel titleLabel = new JLabel(Language.translate("No images are selected. Which image(s) do you want to use?"));
		titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(titleLabel);
		panel.add(Box.createVerticalStrut(10));

		selectCurrent = new JRadioButton(Language.translate("Current image"));
		selectCurrent.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 0));
		selectCurrent.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(selectCurrent);

		selectDisplayed = new JRadioButton(Language.translate("Displayed images"));
		selectDisplayed.setAlignmentX(Component.LEFT_ALIGNMENT);
		selectDisplayed.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 0));
		panel.add(selectDisplayed);

		JPanel selectOneOfPanel = new JPanel();
		selectOneOfPanel.setLayout(new BoxLayout(selectOneOfPanel, BoxLayout.X_AXIS));
		selectOneOfPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		panel.add(selectOneOfPanel);
		selectOneOfPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		selectOneOfMany = new JRadioButton(Language.translate("One image every"));
		selectOneOfMany.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		selectOneOfMany.setAlignmentX(Component.LEFT_ALIGNMENT);
		selectOneOfPanel.add(selectOneOfMany);

		selectOneOfPanel.add(Box.createHorizontalStrut(5));

		selectOneOfText = new WholeNumberField(3, 2);
		// A capped width with an unbounded height stops the box layout from stretching the number
		// field across the row.
		selectOneOfText.setMaximumSize(new Dimension(100, Integer.MAX_VALUE - 1));
		selectOneOfPanel.add(selectOneOfText);

		JLabel label = new JLabel(Language.translate("images"));
		selectOneOfPanel.add(Box.createHorizontalStrut(5));
		selectOneOfPanel.add(label);

		selectOneOfPanel.add(Box.createHorizontalGlue());

		selectAll = new JRadioButton(Language.translate("All images"));
		selectAll.setAlignmentX(Component.LEFT_ALIGNMENT);
		selectAll.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 0));
		panel.add(selectAll);

		panel.add(Box.createVerticalGlue());

		buttonGroup = new ButtonGroup();
		buttonGroup.add(selectCurrent);
		buttonGroup.add(selectDisplayed);
		buttonGroup.add(selectOneOfMany);
		buttonGroup.add(selectAll);

		// Radio clicks only refresh which controls are enabled; the choice itself is read in
		// validateInput.
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onSelectionChanged();
			}
		};
		selectCurrent.addActionListener(actionListener);
		selectOneOfMany.addActionListener(actionListener);
		selectDisplayed.addActionListener(actionListener);
		selectAll.addActionListener(actionListener);

		switch (selectOption) {
		case SELECT_CURRENT:
			selectCurrent.setSelected(true);
			break;
		case SELECT_DISPLAYED:
			selectDisplayed.setSelected(true);
			break;
		case SELECT_ONE_OF:
			selectOneOfMany.setSelected(true);
			break;
		case SELECT_ALL:
			selectAll.setSelected(true);
			break;
		default:
			break;
		}
		selectOneOfText.setValue(oneOfValue);
		// The checkbox is created in addButtonsBeforeOKCancel, so that hook must have run before
		// this line.
		rememberSelectionCheckBox.setSelected(rememberSelection);

		// setSelected fires no action events, so the step field's enabled state is synchronised
		// here by hand.
		onSelectionChanged();

		pack();
	}

	@Override
	protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
		super.addButtonsBeforeOKCancel(buttonsPanel);
		rememberSelectionCheckBox = new JCheckBox(Language.translate("Remember my decision"));
		rememberSelectionCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
		buttonsPanel.add(rememberSelectionCheckBox);
	}

	private void onSelectionChanged() {
		selectOneOfText.setEnabled(selectOneOfMany.isSelected());
	}

	@Override
	protected boolean validateInput() throws Exception {
		// With no radio selected, the choice falls back to CURRENT.
		selectOption = selectOneOfMany.isSelected() ? SELECT_ONE_OF
				: selectDisplayed.isSelected() ? SELECT_DISPLAYED : selectAll.isSelected() ? SELECT_ALL : SELECT_CURRENT;

		if (selectOption == SELECT_ONE_OF) {
			oneOfValue = selectOneOfText.getValue();
			// A zero or negative step is rejected with a translated message, and focus returns to
			// the field; a zero step would also stop the ONE_OF loop in getSelectedSliceIds from
			// advancing.
			if (oneOfValue <= 0) {
				selectOneOfText.requestFocus();
				throw new Exception(Language.translate("Enter a positive value"));
			}
		}

		boolean remember = rememberSelectionCheckBox.isSelected();
		boolean oldRemember = thisLorratecApplication.getBooleanProperty(rememberPropertyName, false);
		
		// A save is needed when the remember key has never been stored, when its value flips, or,
		// while remember is on, when the default choice or step differs from the stored one. For
		// example, a first use with remember off stores and saves no.
		boolean saveUserParams = !thisLorratecApplication.isPropertyDefined(rememberPropertyName);

		if (remember != oldRemember) {
			saveUserParams = true;
		}

		// Set the computer parameter for the remember checkbox
		if (remember) {
			thisLorratecApplication.setProperty(rememberPropertyName, "yes");
		} else {
			thisLorratecApplication.setProperty(rememberPropertyName, "no");
		}

		// Set the computer parameter for the defaut checkbox
		if (remember) {
			String defaultVal = "CURRENT";
			if (selectDisplayed.isSelected()) {
				defaultVal = "DISPLAYED";
			} else if (selectOneOfMany.isSelected()) {
				defaultVal = "ONE_OF";
			} else if (selectAll.isSelected()) {
				defaultVal = "ALL";
			}
			if (!defaultVal.equals(thisLorratecApplication.getProperties(defaultSelectionPropertyName))) {
				thisLorratecApplication.setProperty(defaultSelectionPropertyName, defaultVal);
				saveUserParams = true;
			}
			// The -1 default makes a step that was never stored always count as changed.
			if (oneOfValue != thisLorratecApplication.getIntProperty(oneOfPropertyName, -1)) {
				thisLorratecApplication.setProperty(oneOfPropertyName, "" + oneOfValue);
				saveUserParams = true;
			}
		}

		if (saveUserParams) {
			// The remember key is saved, along with the default choice and step when remembered.
			thisLorratecApplication.saveThisUserParameter((Frame) getOwner(), rememberPropertyName);
			if (remember) {
				thisLorratecApplication.saveThisUserParameter((Frame) getOwner(), defaultSelectionPropertyName);
				thisLorratecApplication.saveThisUserParameter((Frame) getOwner(), oneOfPropertyName);
			}
		}

		// Display information
		if (remember && oldRemember != remember) {
			// The notice appears only when remember is switched on, not on later confirmations
			// made with it already on.
			Frame owner = (Frame) getOwner();
			LorratecDialog.okDialog(Language.translate("Warning"), Language.translate("This dialog will no more be displayed. To display it again, SHIFT-CLICK on the corresponding button."),
					owner, LorratecDialog.ICON_INFORMATION);
		}

		return true;
	}

	/**
	 * Main method
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		// Standalone launch with no image window; the process exits with the OK code once
		// setVisible returns.
		FilmerSelectionDialog filmerDialog = new FilmerSelectionDialog(null);
		filmerDialog.setVisible(true);

		System.exit(ExitCode.OK.getExitCode());
	}

	public List<Integer> getSelectedSliceIds() {
		List<dicomImage> images = new Vector<dicomImage>();
		List<Integer> selectedSliceIds = new Vector<Integer>();

		// Every choice is mapped back to positions in this list, so callers get indices rather
		// than image objects.
		List<dicomImage> studyImages = imageWindow.getDicomStudy().getImages();

		switch (selectOption) {
		case FilmerSelectionDialog.SELECT_ALL:
			images.addAll(studyImages);
			break;

		case FilmerSelectionDialog.SELECT_CURRENT:
			// Uses the last clicked slice; with none, or with a slice that has no DICOM image, the
			// result is an empty list.
			ImageSlice slice = imageWindow.getLastClickedImageSlice();
			if (slice != null && slice.getDicomImage() != null) {
				images.add(slice.getDicomImage());
			}
			break;

		case FilmerSelectionDialog.SELECT_ONE_OF:
			// Steps through the list from index 0; with 10 images and a step of 3, this picks
			// indices 0, 3, 6 and 9.
			for (int i = 0; i < studyImages.size(); i += oneOfValue) {
				images.add(studyImages.get(i));
			}
			break;

		case FilmerSelectionDialog.SELECT_DISPLAYED:
			List<DisplayedImage> displayedImages = imageWindow.getDisplayedImages();
			for (DisplayedImage displayImage : displayedImages) {
				images.add(displayImage.getDicomImage());
			}

			break;

		default:
			throw new IllegalArgumentException("selection button");
		}

		// par généricité, on convertit en retournant les indices d'images
		for (dicomImage img : images) {
			// indexOf gives the first matching position, so a repeated image maps to the same
			// index, and an image missing from the study list maps to -1.
			selectedSliceIds.add(studyImages.indexOf(img));
		}

		return selectedSliceIds;
	}

	public void setVisibleIfNeeded(boolean force) {
		// force shows the dialog even when the user chose to remember; without force, remember on
		// skips it.
		boolean display = force || !thisLorratecApplication.getBooleanProperty(rememberPropertyName, false);

		// if there is only one image, this modal window does not need to open
		if (display && imageWindow.getDicomStudy().getImages().size() == 1) {
			// A study of one image needs no choice: the result is OK with ALL, so
			// getSelectedSliceIds returns only index 0.
			setResultCode(RESULT_OK);
			selectOption = SELECT_ALL;

		} else if (display) {
			setVisible(true);

		} else {
			// Skipped because of remember: selectOption keeps the default loaded in buildGui.
			setResultCode(RESULT_OK);
		}
	}
}
