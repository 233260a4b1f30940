/*
 * Builds the fusion control panel for a viewer. It creates one radio button per displayed study,
 * which makes that study the viewer's current one, and puts the first two buttons on either side
 * of the inherited transparency slider. Moving the slider to an end clicks the matching button,
 * and the viewer's current-study events keep the selection in step. A corregistration model and
 * its control panel are created unless a fusion-capable viewer shows both a CT and an RTDOSE
 * study. buildFrame depends on fields that are set during construction.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.lang3.StringUtils;

import lorratec.dicom.DicomModalityType;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.fusion.FusionCorregistrationControlPanel;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.om.image.layer.fusion.FusionTransparencyState;
import lorratec.util.DateUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

public class FusionControlPanel extends DefaultFusionControlPanel {
	/**
	 * Starts true and is cleared only by computeIfCorregsitrationMustBeActivated. It decides
	 * whether the constructor creates the corregistration model and whether buildFrame adds its
	 * panel.
	 */
	private boolean corregistrationMustBeActivated = true;

	/**
	 * Holds the study buttons in build order. The slider listener treats the first two elements as
	 * button1 and button2.
	 */
	private ButtonGroup group = new ButtonGroup();
	/**
	 * Only buttons whose first image matches the compared identifier get an entry. A button with
	 * no entry reads as non-PT through Boolean.TRUE.equals.
	 */
	private Map<JRadioButton, Boolean> isPTStudy = new HashMap<>();
	
	/**
	 * Stays null when corregistration is disabled, unless the setter assigns a model.
	 */
	private FusionCorregistrationModel fusionCorregistrationController;
	
	/**
	 * Changed only by setTransparency(FusionTransparencyState). Moving the slider directly leaves
	 * it as it was.
	 */
	private FusionTransparencyState currentFusionTransparencyState = FusionTransparencyState.middle;
	

	public FusionControlPanel(ImageSliceViewer viewer) {
		super(viewer);
		// Has to run before the check below, so that the flag reflects the displayed modalities.
		computeIfCorregsitrationMustBeActivated(viewer);
		if (corregistrationMustBeActivated) {
			fusionCorregistrationController = new FusionCorregistrationModel(viewer);
			// Registers the viewer to receive the model's corregistration events.
			fusionCorregistrationController.addFusionCorregistrationListener(viewer);
		}
	}

	/**
	 * Disables the corregistration when a CT and an RTDOSE study are displayed
	 * together in a fusion-capable viewer.
	 */
	private void computeIfCorregsitrationMustBeActivated(ImageSliceViewer viewer) {
		// Viewers that cannot fuse keep the default, so corregistration stays on for them.
		if (viewer.getCanViewerPerformFusion()) {
			DisplayedStudyList list = viewer.getDisplayedStudies();
			boolean isCT = false;
			boolean isRTDose = false;
			for (DisplayedStudy dicomStudy1 : list) {
				if (!isCT && DicomModalityType.CT.getAcronym()
						.equalsIgnoreCase(dicomStudy1.getDicomStudy().getModality())) {
					isCT = true;
				}
				if (!isRTDose && DicomModalityType.RTDOSE.getAcronym()
						.equalsIgnoreCase(dicomStudy1.getDicomStudy().getModality())) {
					isRTDose = true;
				}
			}

			// For example, a CT with an RTDOSE study turns corregistration off, while a CT with a
			// PT study leaves it on.
			if (isCT && isRTDose) {
				corregistrationMustBeActivated = false;
			}
		}
	}

	@Override
	protected void buildFrame() {
		DisplayedStudyList studies = viewer.getDisplayedStudies();
		// Dates are added only for exactly two studies of the same modality. Two CT studies, for
		// example, become "CT (date)" so the buttons can be told apart.
		boolean displayMoreInfo = false;
		if (studies.size() == 2 && (studies.get(0).getDicomStudy() != null) && (studies.get(1).getDicomStudy() != null)) {
			displayMoreInfo = StringUtils.equalsIgnoreCase(studies.get(0).getDicomStudy().getModality(),
					studies.get(1).getDicomStudy().getModality());
		}

		// building the radio buttons panel
		for (DisplayedStudy study : studies) {
			String label = study.getDicomStudy().getModality();
			if (displayMoreInfo)
				label += " (" + DateUtilities.calendarToStandardDateFormat(study.getDicomStudy().getAcquisitionDate())
						+ ")";
			final JRadioButton button = new ImageSliceViewer.NonFocusRadioButton(label);
			// Clicking makes this study the viewer's current one. The slider listener's doClick
			// also goes through this path.
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					viewer.setCurrentDisplayedStudy(study);
				}
			});
			button.setToolTipText(StringUtilities.formatMessage(Language.translate("Click to start working on the {0}"),
					new Object[] { study.getDicomStudy().getModality() }));
			// Selects this button when the viewer switches to its study. The isSelected guard
			// skips a redundant setSelected.
			ImageSliceViewer.CurrentStudyChangeListener studyChangeListener = new ImageSliceViewer.CurrentStudyChangeListener() {
				@Override
				public void onCurrentStudyChanged(DisplayedStudy previousStudy, DisplayedStudy newStudy) {
					if (newStudy == study && !button.isSelected()) {
						// select the button if we are now current
						button.setSelected(true);
					}
				}
			};
			// With no current study, each button is marked selected before it joins the group.
			// ButtonGroup.add then deselects any button that arrives once another is already
			// selected, which leaves the first one selected.
			DisplayedStudy currentStudy = viewer.getCurrentDisplayedStudy();
			if (currentStudy == null || currentStudy == study) {
				// button should be selected
				button.setSelected(true);
			}

			// Only the first image's header is read. A study with no images, or with a null first
			// image, is never marked PT.
			if (!study.getDicomStudy().data.isEmpty()) {
				dicomImage firstDicomImage = study.getDicomStudy().data.get(0);
				if (firstDicomImage != null) {
					String objectUIDCur = (String) firstDicomImage.getDicomHeader().getTlvValue(0x00080016);
					if ("1.2.840.10008.5.1.4.1.1.128".equals(objectUIDCur)) {
						isPTStudy.put(button, true);
					}
				}
			}

			// The listener is kept in the inherited listeners collection as well as registered on
			// the viewer.
			listeners.add(studyChangeListener);
			viewer.addCurrentStudyChangeListener(studyChangeListener);
			group.add(button);
		}

		// The enumeration is taken before super.buildFrame, and the first two buttons are read
		// from it below.
		Enumeration<AbstractButton> buttons = group.getElements();

		super.buildFrame();

		// adding the study buttons beside the transparency slider
		setLayout(new BorderLayout());
		
		// The slider is moved out of the inherited layout into a NORTH panel, between the first
		// and second study buttons.
		this.remove(transparency);
		JPanel transparencyPanel = new JPanel();
		AbstractButton button1 = buttons.nextElement();
		transparencyPanel.add(button1);
		transparencyPanel.add(transparency);
		if (buttons.hasMoreElements()) {
			AbstractButton button2 = buttons.nextElement();
			transparencyPanel.add(button2);
		}
		this.add(transparencyPanel, BorderLayout.NORTH);
		
		if (corregistrationMustBeActivated) {
			this.add(new FusionCorregistrationControlPanel(fusionCorregistrationController), BorderLayout.SOUTH);
		}

		// link the radio buttons to the transparency slider.
		this.addPropertyChangeListener("transparencyValue", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				int newValue = ((Integer) evt.getNewValue()).intValue();

				Enumeration<AbstractButton> buttons = group.getElements();
				AbstractButton button1 = (buttons.hasMoreElements() ? buttons.nextElement() : null);
				AbstractButton button2 = (buttons.hasMoreElements() ? buttons.nextElement() : null);

				AbstractButton buttonToClick = null;

				// Buttons missing from isPTStudy count as non-PT. This includes a null button2
				// when only one study is shown.
				boolean button1IsPT = Boolean.TRUE.equals(isPTStudy.get(button1));
				boolean button2IsPT = Boolean.TRUE.equals(isPTStudy.get(button2));

				// When exactly one of the two is PT, the PT button wins for every value short of
				// its end. For example, with PT first, any value below TRANSPARENCY_MAX selects
				// button1, and TRANSPARENCY_MAX itself selects button2.
				if (button1IsPT != button2IsPT) {
					if (button1IsPT) {
						if (newValue < TRANSPARENCY_MAX)
							buttonToClick = button1;
						else
							buttonToClick = button2;
					} else {
						// With PT second, any value above TRANSPARENCY_MIN selects button2, and
						// TRANSPARENCY_MIN itself selects button1.
						if (newValue > TRANSPARENCY_MIN)
							buttonToClick = button2;
						else
							buttonToClick = button1;
					}
				} else {
				// When both or neither are PT, only the two ends switch: TRANSPARENCY_MIN picks
				// button1 and TRANSPARENCY_MAX picks button2. Values in between leave the
				// selection unchanged.
				switch (newValue) {
				case TRANSPARENCY_MIN:
						buttonToClick = button1;
					break;
				case TRANSPARENCY_MAX:
						buttonToClick = button2;
					break;
					default:
						break;
					}
				}

				// doClick fires the button's action listener, so the viewer's current study
				// follows. A button that is already selected is not clicked again.
				if (buttonToClick != null && !buttonToClick.isSelected()) {
					buttonToClick.doClick();
				}
			}
		});
	}

	@Override
	public void removeNotify() {
		super.removeNotify();

		// remove the action listeners associated to the buttons
		Enumeration<AbstractButton> elements = group.getElements();
		while (elements.hasMoreElements()) {
			AbstractButton button = elements.nextElement();
			ActionListener actionListeners[] = button.getActionListeners();
			for (ActionListener listener : actionListeners) {
				button.removeActionListener(listener);
			}
		}
	}

	/**
	 * Returns null when corregistration was disabled at construction and no controller was set
	 * afterwards.
	 */
	public FusionCorregistrationModel getFusionCorregistrationController() {
		return fusionCorregistrationController;
	}

	/**
	 * Assigning a new controller neither registers the viewer as its listener nor changes a panel
	 * that is already built.
	 */
	public void setFusionCorregistrationController(FusionCorregistrationModel controller) {
		this.fusionCorregistrationController = controller;
	}


	private void setTransparency(int transparency) {
		// Values outside TRANSPARENCY_MIN..TRANSPARENCY_MAX are rejected before the slider moves.
		if (transparency < TRANSPARENCY_MIN || transparency > TRANSPARENCY_MAX) {
			throw new IllegalArgumentException(
					"The transparencry value [" + transparency + "] is out of range [0;255]");
		}
		this.transparency.setValue(transparency);
	}
	
	public void setTransparency(FusionTransparencyState fusionTransparencyState) {
		// The state is stored before its value is checked, so an out-of-range value throws after
		// currentFusionTransparencyState has already changed.
		currentFusionTransparencyState = fusionTransparencyState;
		setTransparency(fusionTransparencyState.getTransparency());
	}
	
	public FusionTransparencyState getCurrentFusionTransparencyState() {
		return currentFusionTransparencyState;
	}
};
