/*
 * Builds a popup panel with two options for the current volume detection: a radio pair choosing
 * mm³ or cm³ as the volume unit, and a transparency slider. The radio buttons write the unit
 * straight into the manager's current detection on each click. The initial selection is read from
 * that detection at construction, so a current detection must exist both when the menu is built
 * and when a button is clicked. The components are added first and then placed by an inner
 * GridBagLayout, with the unit row above the transparency row.
 */
package lorratec.om.image.volume.toolbar.menu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.enums.VolumeUnit;
import lorratec.om.image.volume.toolbar.slider.TransparencySlider;
import lorratec.util.Language;

/**
 * Herausklappbare Menu mit den Optionen für die VolumedetectionToolBar.
 * Erbt von JPopupMenu 
 */
public class OptionsPopupMenu extends JPopupMenu
{
	/**
	 * cubicMillimeter RadioButton für die Auswahl der Einheit mm³
	 */
	private JRadioButton cubicMillimeter;
	/**
	 * cubicCentimeter RadioButton für die Auswahl der Einheit cm³
	 */
	private JRadioButton cubicCentimeter;
	/**
	 * ButtonGroup mit den beiden RadioButtons, um ein "Entweder - Oder" zu ermöglichen
	 */
	private ButtonGroup radioButtonGroup;
	/**
	 * transparencySlider steuert über einen Regler die Transparenzhöhe der übermalten Flächen
	 */
	private JComponent transparencySlider;
	/**
	 * The labels are fields so that the inner layout class can assign constraints to them.
	 */
	private JLabel volumeUnitLabel;
	private JLabel transparencyLabel;
	

	/**
	 * Konstruktor
	 * @param volumeDetectionManager VolumeDetectionManager
	 * @param imageSliceViewer ImageSliceViewer
	 */
	public OptionsPopupMenu(final VolumeDetectionManager volumeDetectionManager, final ImageSliceViewer imageSliceViewer)
	{
		volumeUnitLabel = new JLabel(Language.translate("Volume unit"));
		transparencyLabel = new JLabel(Language.translate("Transparency"));
		cubicMillimeter = new JRadioButton("mm\u00b3");
		// The detection is looked up at click time, not at construction, so the unit goes to
		// whichever detection is current when the button is pressed.
		cubicMillimeter.addActionListener(e -> volumeDetectionManager.getCurrentVolumeDetection().setVolumeUnit(VolumeUnit.CUBIC_MILLIMETER));
		cubicCentimeter = new JRadioButton("cm\u00b3");
		cubicCentimeter.addActionListener(e -> volumeDetectionManager.getCurrentVolumeDetection().setVolumeUnit(VolumeUnit.CUBIC_CENTIMETER));
		radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add(cubicMillimeter);
		radioButtonGroup.add(cubicCentimeter);

		// Any unit other than cubic millimetres, including null, preselects cm³.
		if (volumeDetectionManager.getCurrentVolumeDetection().getVolumeUnit() != null && volumeDetectionManager.getCurrentVolumeDetection().getVolumeUnit() == VolumeUnit.CUBIC_MILLIMETER)
			cubicMillimeter.setSelected(true);
		else
			cubicCentimeter.setSelected(true);

		transparencySlider = new TransparencySlider(volumeDetectionManager, imageSliceViewer);

		// Wraps the default popup border with 5 pixels of padding on every side.
		setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		add(volumeUnitLabel);
		add(cubicMillimeter);
		add(cubicCentimeter);
		add(transparencyLabel);
		add(transparencySlider);

		// The layout is installed after the components are added. Its constructor only records
		// constraints per component, and GridBagLayout applies them when laying out the panel.
		setLayout(new OptionsPopupMenuLayout());
	}

	/**
	 * Bestimmt das Layout der OptionsPopupMenu Klasse
	 * Erbt von GridBagLayout
	 */
	private class OptionsPopupMenuLayout extends GridBagLayout
	{
		/**
		 * Konstruktor
		 */
		public OptionsPopupMenuLayout()
		{
			// One constraints object is reused, and each field keeps its value until reassigned.
			// So the weightx of 0.5 set for mm³ also applies to cm³ and the transparency label.
			// The slider then spans columns 1 and 2 with gridwidth 2 and weightx 1.
			GridBagConstraints constraints = new GridBagConstraints();
			
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 0;
			constraints.gridy = 0;
			setConstraints(volumeUnitLabel, constraints);
			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.weightx = 0.5;
			setConstraints(cubicMillimeter, constraints);
			constraints.gridx = 2;
			constraints.gridy = 0;
			setConstraints(cubicCentimeter, constraints);
			constraints.gridx = 0;
			constraints.gridy = 1;
			setConstraints(transparencyLabel, constraints);
			constraints.gridx = 1;
			constraints.gridy = 1;
			constraints.gridwidth = 2;
			constraints.weightx = 1;
			setConstraints(transparencySlider, constraints);
			constraints.gridx = 0;
			constraints.gridy = 2;
			constraints.gridwidth = 1;
			constraints.gridx = 1;
			constraints.gridy = 2;
			constraints.gridwidth = 2;	
			
		}
	}
}
