package lorratec.om.image.display;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

import lorratec.awt.WizardPanelDescriptor;
import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.IPropertyField;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

/*
 * Wizard panel for the disposition (viewer type, size, position, screen, 4D settings) of a display
 */
@SuppressWarnings("serial")
public class DisplayGUIDisposition extends WizardPanelDescriptor implements ActionListener,
		AbstractDisplayLayout.IDisplayUpdater {
	/**
	 * Het zicht object
	 */
	private DisplayLayoutGui theDisplay = null;

	/**
	 * Identifier of this wizard panel
	 */
	public final static String PANEL_IDENTIFIER = "Display_GUI_Disposition";

	/**
	 * Er werd voor deze wizard om een wijziging gevraagd!
	 */
	private boolean isModification = false;

	/**
	 * Wat voor soort viewer ?
	 */
	DisplayableProperty viewerTypeProperty = null;

	/**
	 * Er is een cinemod ?
	 */
	DisplayableProperty cineModeProperty = null;

	/**
	 * Beeldaffichage matrix dimenties
	 */
	DisplayableProperty matrixDimProperty = null;

	/**
	 * Maximaal Grootte
	 */
	DisplayableProperty maxSizeProperty = null;

	/**
	 * Forceer de beeld dimenties (pixel grootte)
	 */
	DisplayableProperty windowDimProperty = null;

	/**
	 * Position dans l'écran
	 */
	DisplayableProperty displayPosProperty = null;

	/**
	 * Forceer een Zoom faktor
	 */
	DisplayableProperty zoomFactorProperty = null;

	/**
	 * Im ganze Bilschirm affichage
	 */
	DisplayableProperty useAllScreenProperty = null;

	/**
	 * Bilschirm nummer ?
	 */
	DisplayableProperty screenNumberProperty = null;

	/**
	 * Absolute Positionierung ?
	 */
	DisplayableProperty absCoordProperty = null;

	/**
	 * Automatic selection de la phase
	 */
	DisplayableProperty phaseSelection = null;

	/**
	 * 4D additional DICOM field
	 */
	DisplayableProperty dicomFieldProperty = null;

	/**
	 * Registration options
	 */
	DisplayableProperty registrationAlgorithmProperty = null;

	/**
	 * Panel pour les params de zoom et position
	 */
	JPanel zoomPosPanel = null;

	/**
	 * Panel pour la dimention de fenètre et sa position
	 */
	JPanel windowDimPosPanel = null;

	/**
	 * Panel pour la taille et position
	 */
	JPanel sizePositionPanel = null;

	/**
	 * Layout pour le panel de taille et de position
	 */
	CardLayout sizePositionPanelLayout = null;

	/**
	 * Sélection du bouton radio pour le taille maximal
	 */
	JRadioButton maxSizeRB = null;

	/**
	 * Selection du bouton radio pour imposer un zoom
	 */
	JRadioButton zoomFactorRB = null;

	/**
	 * o Forcer une taille imposée
	 */
	JRadioButton fixedDimensionRB = null;

	/**
	 * Bouton radio pour l'occupation de tous les écrans
	 */
	JRadioButton useAllScrenRB = null;

	/**
	 * Bouton radio pour un numero d'écran
	 */
	JRadioButton screenNumberRB = null;

	/**
	 * Bouton radio pour une position absolue
	 */
	JRadioButton absoluteCoordinatesRB = null;

	/**
	 * Component of the screen number properties displayable !
	 */
	IPropertyField screenNumberTF = null;

	/**
	 * Liste des propriétés de ce wizard
	 */
	@SuppressWarnings("hiding")
	private final static String[] PROPERTY_NAMES = { "VIEWER_TYPE",
			"CINEMODE",
			"DIMENSION", "DISPLAY_POSITION",
			"WINDOW_DIMENSION", "MAXIMAL_SIZE",
			"ZOOM_FACTOR_FOR_WINDOW_DIMENSION",
			"USE_ALL_SCREENS", "SCREEN_NUMBER",
			"ABSOLUTE_COORDINATE",
			"4D_ADDITIONAL_DICOM_FIELD",
			"4D_SEQUENCE_SELECTION" };

	/**
	 * Het aanmaken van dit wizard patels
	 * 
	 * @param displayLayoutGuiProperties
	 *            The display whose properties are edited
	 * @param modif
	 *            Modification or new creation
	 */
	public DisplayGUIDisposition(final DisplayLayoutGui displayLayoutGuiProperties,
			final boolean modif) {
		theDisplay = displayLayoutGuiProperties;
		isModification = modif;
		setPanelDescriptorIdentifier(PANEL_IDENTIFIER);
		setPanelComponent(buildThePanel());
	}

	/**
	 * Identifier of the next wizard panel
	 */
	@Override
	public Object getNextPanelDescriptor() {
		// These identifiers must match the registered identifiers of the neighbouring wizard
		// panels.
		return "Display_GUI_Tools";
	}

	/**
	 * Identifier of the previous wizard panel
	 */
	@Override
	public Object getBackPanelDescriptor() {
		return "Display_GUI_Criteria";
	}

	/**
	 * Override if you are in a serie
	 */
	@Override
	public void aboutToDisplayPanel() {

	}

	/**
	 * Override if in a serie
	 */
	@Override
	public void displayingPanel() {
		selectCorrectDefaultValues();
	}

	/**
	 * Override if you are in a serie of questions, for instance a wizard
	 */
	@Override
	public void aboutToHidePanel() {
		System_Out_Display.addSaveMsg("DisplayGUIDisposition.aboutToHidePanel");
	}

	/**
	 * Is Finish avaialable?
	 */
	@Override
	public boolean isFinishEnabled() {
		return true;
	}

	/* ***************************** Construction *******************************************************/

	/**
	 * Construction du panel
	 */
	private JPanel buildThePanel() {
		// 1. External panel
		final JPanel externalPanel = new JPanel(new BorderLayout()) {
			@Override
			public void setVisible(final boolean aFlag) {
				if (aFlag)
					displayingPanel();
				super.setVisible(aFlag);
			}
		};
		// 2. Title
		final JLabel titleLabel = new JLabel(isModification == true ? Language
				.translate("Change an automatic display configuration") : Language
				.translate("Create a new automatic display configuration"));
		final Font defaultFont = titleLabel.getFont();
		// The section titles use the default label font in bold at 1.25 times its size, e.g. 12 pt
		// becomes 15 pt after truncation to int.
		final Font mainFont = new Font(defaultFont.getName(), Font.BOLD,
				(int) (defaultFont.getSize() * 1.25));
		titleLabel.setFont(mainFont);
		titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		final JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0,
				UIManager.getColor("Lorratec.general.foreground")));
		titlePanel.add(titleLabel);
		titlePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		externalPanel.add(titlePanel, BorderLayout.NORTH);
		// 3. Center
		final JPanel centralPanel = new JPanel();
		centralPanel.setLayout(new BoxLayout(centralPanel, BoxLayout.Y_AXIS));
		externalPanel.add(centralPanel, BorderLayout.CENTER);
		centralPanel.add(Box.createRigidArea(new Dimension(0, 25)), BorderLayout.SOUTH);
		// Type viewer
		final JLabel viewerTypeLabel = new JLabel("2. " + Language.translate("Which kind of viewer ?"));
		viewerTypeLabel.setFont(mainFont);
		viewerTypeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		centralPanel.add(viewerTypeLabel);
		this.viewerTypeProperty = addPropertyLine("VIEWER_TYPE",
				"DISPLAY_VIEWER_TYPE", centralPanel);
		// Type de cine
		cineModeProperty = addPropertyLine("CINEMODE", "DISPLAY_CINE_MODE",
				centralPanel);
		// Type de matrixDimProperty
		matrixDimProperty = addPropertyLine("DIMENSION",
				"DISPLAY_MATRIX_DIM", centralPanel);
		// Size and position of the viewer
		centralPanel.add(Box.createRigidArea(new Dimension(0, 12)), BorderLayout.SOUTH);
		final JLabel sizePositionLabel = new JLabel("3. "
				+ Language.translate("Size and position of the viewer"));
		sizePositionLabel.setFont(mainFont);
		sizePositionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		centralPanel.add(sizePositionLabel);
		maxSizeProperty = theDisplay.getProperty("MAXIMAL_SIZE");
		this.maxSizeRB = new JRadioButton(maxSizeProperty.getLabel());
		this.maxSizeRB.setActionCommand("MAX_SIZE_RADIO_BUTTON");
		this.maxSizeRB.addActionListener(this);
		this.zoomFactorRB = new JRadioButton(Language.translate("Force a zoom level in the image"));
		this.zoomFactorRB.setActionCommand("ZOOM_RADIO_BUTTON");
		this.zoomFactorRB.addActionListener(this);
		this.fixedDimensionRB = new JRadioButton(Language.translate("Fixed viewer dimension"));
		this.fixedDimensionRB.setActionCommand("DIMENSION_RADIO_BUTTON");
		this.fixedDimensionRB.addActionListener(this);
		final ButtonGroup windowSize = new ButtonGroup();
		windowSize.add(this.maxSizeRB);
		windowSize.add(this.zoomFactorRB);
		windowSize.add(this.fixedDimensionRB);
		centralPanel.add(buildSubPanel(maxSizeRB, buildHelpButton("DISPLAY_MAX_SIZE")));
		centralPanel.add(buildSubPanel(zoomFactorRB,
				buildHelpButton("DISPLAY_ZOOM_FACTOR_MAIN")));
		centralPanel.add(buildSubPanel(fixedDimensionRB, buildHelpButton("DISPLAY_FIXED_DIM")));
		JPanel sizePositionWrapper = null;
		final JPanel maxSizePanel = new JPanel();
		maxSizePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Panel zoom & position
		this.zoomPosPanel = new JPanel();
		this.zoomPosPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		zoomPosPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
		zoomPosPanel.setLayout(new BoxLayout(zoomPosPanel, BoxLayout.Y_AXIS));
		zoomFactorProperty = addPropertyLine("ZOOM_FACTOR_FOR_WINDOW_DIMENSION",
				"DISPLAY_ZOOM_FACTOR_FOR_DIM", zoomPosPanel);
		displayPosProperty = addPropertyLine("DISPLAY_POSITION",
				"DISPLAY_POSITION", zoomPosPanel);
		this.windowDimPosPanel = new JPanel();
		this.windowDimPosPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		windowDimPosPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
		windowDimPosPanel.setLayout(new GridLayout(0, 1));
		windowDimProperty = addPropertyLine("WINDOW_DIMENSION",
				"DISPLAY_WINDOW_DIMENSION", windowDimPosPanel);
		// The position line is created in the zoom panel and then moved here first;
		// actionPerformed later moves it to whichever card is shown.
		windowDimPosPanel.add(displayPosProperty);
		// Make a panel (margin!)
		sizePositionWrapper = new JPanel(new BorderLayout());
		sizePositionWrapper.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
		// Make a panel
		sizePositionPanel = new JPanel();
		this.sizePositionPanelLayout = new CardLayout();
		sizePositionPanel.setLayout(this.sizePositionPanelLayout);
		sizePositionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The card names equal the radio button action commands, so actionPerformed can show a
		// card by passing the command straight through.
		this.sizePositionPanel.add(maxSizePanel, "MAX_SIZE_RADIO_BUTTON");
		this.sizePositionPanel.add(zoomPosPanel, "ZOOM_RADIO_BUTTON");
		this.sizePositionPanel.add(windowDimPosPanel, "DIMENSION_RADIO_BUTTON");
		sizePositionWrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
		sizePositionWrapper.add(this.sizePositionPanel, BorderLayout.CENTER);
		centralPanel.add(sizePositionWrapper);
		// Use all screens
		useAllScreenProperty = theDisplay.getProperty("USE_ALL_SCREENS");
		this.useAllScrenRB = new JRadioButton(useAllScreenProperty.getLabel());
		this.useAllScrenRB.setActionCommand("USE_ALL_SCREEN_RADIO_BUTTON");
		this.useAllScrenRB.addActionListener(this);
		// The screen number row is built empty so that the button, an optional text field and the
		// help button can be added one by one.
		final JPanel screenNPanel = this.buildSubPanel(null, null);
		screenNumberProperty = theDisplay.getProperty("SCREEN_NUMBER");
		this.screenNumberRB = new JRadioButton(screenNumberProperty.getLabel());
		this.screenNumberRB.setActionCommand("SCREEN_NUMBER_RADIO_BUTTON");
		this.screenNumberRB.addActionListener(this);
		screenNPanel.add(screenNumberRB);
		this.screenNumberTF = screenNumberProperty.getPropertyField();
		if (screenNumberTF != null) {
			screenNPanel.add(Box.createHorizontalStrut(20));
			final JComponent screenNumberComponent = screenNumberTF
					.getComponent(null);
			// The size is capped so the BoxLayout row does not stretch the field across the width.
			screenNumberComponent.setMaximumSize(new Dimension(100, 30));
			screenNPanel.add(screenNumberComponent, BorderLayout.CENTER);
		}
		screenNPanel.add(buildHelpButton("DISPLAY_SCREEN_NUMBER"));
		// Absolute coordinates
		absCoordProperty = theDisplay.getProperty("ABSOLUTE_COORDINATE");
		this.absoluteCoordinatesRB = new JRadioButton(absCoordProperty.getLabel());
		this.absoluteCoordinatesRB.setActionCommand("ABS_COORD_RADIO_BUTTON");
		this.absoluteCoordinatesRB.addActionListener(this);
		final ButtonGroup screen = new ButtonGroup();
		screen.add(this.useAllScrenRB);
		screen.add(this.screenNumberRB);
		screen.add(this.absoluteCoordinatesRB);
		centralPanel.add(buildSubPanel(useAllScrenRB, buildHelpButton("DISPLAY_USE_ALL_SCREENS")));
		centralPanel.add(screenNPanel);
		centralPanel.add(buildSubPanel(absoluteCoordinatesRB, buildHelpButton("DISPLAY_ABS_COORD")));
		// 4D viewer settings
		centralPanel.add(Box.createRigidArea(new Dimension(0, 12)), BorderLayout.SOUTH);
		final JLabel multiPhaseLabel = new JLabel("4. " + Language.translate("4D viewer settings"));
		multiPhaseLabel.setFont(mainFont);
		multiPhaseLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		centralPanel.add(multiPhaseLabel);
		// 4. Selection de phase !
		phaseSelection = addPropertyLine("4D_SEQUENCE_SELECTION",
				"DISPLAY_4D_SELECTION_PHASE", centralPanel);
		// 5. Selection de attribut de phase (quel marquer DICOM ?)
		dicomFieldProperty = addPropertyLine("4D_ADDITIONAL_DICOM_FIELD",
				"DISPLAY_4D_ADDITIONAL_DICOM_FIELD_SPLIT", centralPanel);
		// Extra space, always last
		centralPanel.add(Box.createVerticalGlue());
		return externalPanel;
	}

	/**
	 * Add a property to the panel
	 * 
	 * @param propertyName
	 *            The name
	 * @param helpName
	 *            The associated help
	 * @param panel
	 *            The panel
	 * @return The DisplayableProperty created
	 */
	private DisplayableProperty addPropertyLine(final String propertyName,
			final String helpName, final JPanel panel) {
		final DisplayableProperty prop = theDisplay.getProperty(propertyName);
		// Freeing and reinitialising the property detaches it from any earlier panel, so the same
		// property object can be laid out again in this wizard.
		prop.freePanel();
		prop.setSelectionCheckBox(false);
		prop.setEqualSize(false);
		prop.addActionListener(this);
		prop.init();
		prop.addButton(buildHelpButton(helpName));
		// Properties that already hold a non-empty value start selected; null and empty values
		// leave them unselected.
		if (prop.getValue() != null && !prop.getValue().isEmpty())
			prop.setSelected(true);
		prop.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(prop);
		return prop;
	}

	/**
	 * Construit un petit panel de une ligne.
	 */
	private JPanel buildSubPanel(final Component c1, final Component c2) {
		final JPanel thePanel = new JPanel();
		thePanel.setLayout(new BoxLayout(thePanel, BoxLayout.X_AXIS));
		thePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (c1 != null)
			thePanel.add(c1);
		if (c2 != null)
			thePanel.add(c2);
		return thePanel;
	}

	/**
	 * That's the tricky one ! As it depends of the setting at a previous point
	 */
	private void selectCorrectDefaultValues() {
		JRadioButton selected = null;
		// 1. Le zoom ?
		try {
			// A zoom value that is not a number makes parseInt throw, which is swallowed, so the
			// zoom button is simply not chosen.
			if (zoomFactorProperty.getValue() != null
					&& Integer.parseInt(zoomFactorProperty.getValue()) > 0)
				selected = this.zoomFactorRB;
		} catch (final Throwable t) {
			// Rien
		}
		// 2. Sa dimension ?
		final Point dim = DisplayLayout.getIntCoupleValue(windowDimProperty.getValue());
		if (dim != null)
			selected = this.fixedDimensionRB;
		// 3. Max size
		final Boolean isMaxSizeProperty = LorratecProperties.getBoolean(maxSizeProperty.getValue());
		if (isMaxSizeProperty != null && isMaxSizeProperty.booleanValue() == true)
			selected = this.maxSizeRB; // On affiche le bon !
		// With no usable setting the maximal size mode is the default, so one size card is always
		// shown.
		if (selected == null)
			selected = this.maxSizeRB;
		// Correct = defaut!
		selected.setSelected(true);
		// Firing the handler by hand runs the same card switch and clearing of the other
		// properties as a user click. This also moves the shared position line into the right
		// card.
		actionPerformed(new ActionEvent(selected, 0, selected.getActionCommand()));
		selected = null;
		// 5. Le bouton radio pour l'affichage sur screen
		if (Boolean.TRUE.equals(LorratecProperties.getBoolean(this.useAllScreenProperty.getValue())))
			selected = this.useAllScrenRB;
		else if (Boolean.TRUE.equals(LorratecProperties.getBoolean(absCoordProperty.getValue())))
			selected = this.absoluteCoordinatesRB;
		else if (DisplayLayout.getIntValue(screenNumberProperty.getValue()) >= 0)
			selected = this.screenNumberRB; // On affiche le bon !
		if (selected != null) {
			selected.setSelected(true);
			actionPerformed(new ActionEvent(selected, 0, selected.getActionCommand()));
		}
	}

	/**
	 * Overide pour le gestionnaire de boutons.
	 * 
	 * @param e
	 *            The radio button properties (MAX_SIZE_RADIO_BUTTON,
	 *            SCREEN_NUMBER_RADIO_BUTTON)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		final String action = e.getActionCommand();
		if ("MAX_SIZE_RADIO_BUTTON".equals(action) == true) {
			sizePositionPanelLayout.show(sizePositionPanel, action);
			// Switching mode clears the values of the other two modes so the stored properties
			// never describe two sizing modes at once.
			zoomFactorProperty.setValue(null);
			windowDimProperty.setValue("");
		} else if ("ZOOM_RADIO_BUTTON".equals(action) == true) {
			// The position property is shared: move it into the zoom panel
			zoomPosPanel.add(this.displayPosProperty);
			sizePositionPanelLayout.show(sizePositionPanel, action);
			windowDimProperty.setValue("");
			maxSizeProperty.setValue(null);
		} else if ("DIMENSION_RADIO_BUTTON".equals(action) == true) {
			// The position property is shared: move it into the dimension panel
			windowDimPosPanel.add(this.displayPosProperty);
			sizePositionPanelLayout.show(sizePositionPanel, action);
			zoomFactorProperty.setValue(null);
			maxSizeProperty.setValue(null);
		} else if ("USE_ALL_SCREEN_RADIO_BUTTON".equals(action) == true) {
			if (this.screenNumberTF != null)
				screenNumberTF.setEnabled(false);
			// The three screen modes exclude each other: the two unchosen properties are reset to
			// "no" and -1. The screen number field is only editable in its own mode.
			this.absCoordProperty.setValue("no");
			this.screenNumberProperty.setValue("-1");
		} else if ("ABS_COORD_RADIO_BUTTON".equals(action) == true) {
			if (this.screenNumberTF != null)
				this.screenNumberTF.setEnabled(false);
			this.useAllScreenProperty.setValue("no");
			this.screenNumberProperty.setValue("-1");
		} else if ("SCREEN_NUMBER_RADIO_BUTTON".equals(action) == true) {
			if (this.screenNumberTF != null)
				this.screenNumberTF.setEnabled(true);
			this.absCoordProperty.setValue("no");
			this.useAllScreenProperty.setValue("no");
		}
	}

	/* ************************** Modèle ********************************************** */

	/**
	 * Names of the properties handled by this panel
	 */
	@Override
	public String[] getPropertiesName() {
		return PROPERTY_NAMES;
	}

	/**
	 * Values of the properties handled by this panel, in the order of the names
	 */
	@Override
	public String[] getPropertiesValue() {
		// Values line up index by index with PROPERTY_NAMES: 0-2 viewer type, cine mode and
		// dimension, 3 position, 4 window dimension, 5 maximal size, 6 zoom factor, 7 all screens,
		// 8 screen number, 9 absolute coordinate, 10 DICOM field, 11 phase selection. Reordering
		// either array silently mixes up the saved values.
		final String p[] = new String[PROPERTY_NAMES.length];
		// 1. Get the unckecked values
		for (int i = 0; i < 3; i++) {
			// Only the first three names are read straight from their properties; the size and
			// screen entries come from the radio buttons below.
			p[i] = theDisplay.getProperty(PROPERTY_NAMES[i]).getValue();
		}
		// Size and position
		if (this.maxSizeRB.isSelected() == true) {
			// Maximal size wins over the other modes, so position and dimension are blanked and
			// the zoom is written as -1.
			p[3] = "";
			p[4] = "";
			p[5] = "yes";
			p[6] = "-1";
		} else if (zoomFactorRB.isSelected() == true) {
			p[3] = theDisplay.getProperty("DISPLAY_POSITION").getValue();
			p[4] = "";
			p[5] = "no";
			p[6] = theDisplay.getProperty("ZOOM_FACTOR_FOR_WINDOW_DIMENSION")
					.getValue();
		} else if (fixedDimensionRB.isSelected() == true) {
			p[3] = theDisplay.getProperty("DISPLAY_POSITION").getValue();
			p[4] = theDisplay.getProperty("WINDOW_DIMENSION").getValue();
			p[5] = "no";
			p[6] = "-1";
		}
		// Screen selection
		if (this.useAllScrenRB.isSelected() == true) {
			p[7] = "yes";
			p[8] = "-1";
			p[9] = "no";
		} else if (this.screenNumberRB.isSelected() == true) {
			p[7] = "no";
			p[8] = theDisplay.getProperty("SCREEN_NUMBER").getValue();
			p[9] = "no";
		} else if (this.absoluteCoordinatesRB.isSelected() == true) {
			p[7] = "no";
			p[8] = "-1";
			p[9] = "yes";
		}
		// Slot 10 is the DICOM field and slot 11 the phase selection, matching PROPERTY_NAMES
		// rather than the order the lines are added to the panel.
		p[10] = dicomFieldProperty.getValue();
		p[11] = phaseSelection.getValue();
		return p;
	}
}
