/*
 * Builds the Swing panel that lets the user start a parallel, radial or curved MPR reconstruction
 * and edit its parameters. The constructor only registers with the window's export manager, while
 * getControlComponent builds the widgets on first use. Pressing a type button cancels any running
 * export, creates a new one, sets its type and hands it to the manager. Manager and export events
 * then come back through eventReceived, and updateToolbar copies the export's parameters into the
 * visible card. The field currentExport is shared by every widget listener, and null means no
 * reconstruction is in progress.
 */
package telvetro.om.image.mpr.workspaces.generic;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.export.LockMode;
import lorratec.om.image.export.MprExportType;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.events.WorkingPanelChangedEvent;
import telvetro.om.image.mpr.export.MprExport;
import telvetro.om.image.mpr.export.MprExportAction;
import telvetro.om.image.mpr.export.MprExportCancelAction;
import telvetro.om.image.mpr.export.MprExportCurvedMarkPlacerAction;
import telvetro.om.image.mpr.export.MprExportManager;
import telvetro.om.image.mpr.export.MprExportParam;
import telvetro.om.image.mpr.export.events.MprExportComputeEvent;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;
import telvetro.om.image.mpr.util.AngleSlider;
import telvetro.om.image.mpr.util.DistanceSlider;
import telvetro.om.image.mpr.workspaces.IWorkspaceWithWorkingPanel;

public class MprReconstructionController implements MprControlPanel.MprController,
		IEventListener {

	/**
	 * Translated once, when the class is loaded, and returned unchanged by getName.
	 */
	static final String TOOL_NAME = Language.translate("MPR Reconstruction");
	/**
	 * The three strings are card keys in parameterLayout: init registers one panel under each, and
	 * updateToolbar shows the card that matches the export type.
	 */
	static final String PARALLEL_PARAMETERS = "PARALLEL";
	static final String RADIAL_PARAMETERS = "RADIAL";
	static final String CURVED_PARAMETERS = "CURVED";

	/**
	 * The export that the parameter widgets edit. Every slider and button listener checks it for
	 * null, and onEndExport and cancelCurrentExport reset it to null.
	 */
	MprExport currentExport = null;

	/**
	 * Taken from the window in the constructor and cleared by clearMemory after this controller
	 * unregisters from it.
	 */
	private MprExportManager exportManager;

	MprImageWindow mprWindow;

	IWorkspaceWithWorkingPanel workspace;

	JPanel mainPanel;

	private JLabel reconstructionLabel;

	private JToggleButton parallelReconstructionButton;

	private JToggleButton radialReconstructionButton;

	private JToggleButton curvedReconstructionButton;

	private JPanel parameterPanel;

	private CardLayout parameterLayout;

	private JLabel scopeLabel;

	private JButton cancelButton;

	private JButton exportButton;

	private JCheckBox exportAutoPublish;

	/**
	 * The same instance must be kept so that clearMemory can remove exactly the listener that init
	 * added.
	 */
	private IEventListener workspaceListener;
	private MprExportToolbarRadialPanel radialParamsPanel;
	private MprExportToolbarParallelPanel parallelParamsPanel;
	private MprExportToolbarCurvedPanel curvedParamsPanel;

	/**
	 * Holds the parameter cards, scope label and action buttons. It is hidden while no export is
	 * current and while an export's computation is in progress.
	 */
	JPanel toolPanel;

	/**
	 * Reconstruction panel for the curved tool
	 */
	private class MprExportToolbarCurvedPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		private DistanceSlider spaceBetweenSlicesSlider;

		/**
		 * Creates a parameters panel for the curved tool
		 */
		public MprExportToolbarCurvedPanel() {
			// The panel reads the enclosing controller's mprWindow, so it can only be built after
			// the constructor has set that field, which is why init creates it.
			setLayout(new GridBagLayout());

			// -- Space between slices
			JLabel spaceBetweenSlicesLabel = new JLabel(Language.translate("Space bet. sl."));
			spaceBetweenSlicesLabel.setPreferredSize(new Dimension(100, 20));
			GBC gbc = new GBC(0, 0).setAnchor(GBC.WEST);
			add(spaceBetweenSlicesLabel, gbc);
			spaceBetweenSlicesSlider = new DistanceSlider(mprWindow);
			// Every change is copied into the current export's spacing. This listener has no
			// external-change filter, unlike the parallel panel's listeners.
			spaceBetweenSlicesSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (currentExport != null) {
						currentExport.getParameters().setSpaceBetweenSlices(
								spaceBetweenSlicesSlider.getValue());
					}
				}
			});
			// Range runs from 0.1 to 100.0 in steps of 0.1.
			spaceBetweenSlicesSlider.setRangeProperties(0.1, 100.0, 0.1);
			spaceBetweenSlicesSlider.setFocusable(false);
			spaceBetweenSlicesSlider.getValueLabel().setPreferredSize(new Dimension(70, 20));
			gbc = new GBC(1, 0).setAnchor(GBC.WEST);
			add(spaceBetweenSlicesSlider, gbc);

			// -- Markers
			JLabel markerLabel = new JLabel(Language.translate("Markers"));
			markerLabel.setPreferredSize(new Dimension(100, 20));
			gbc = new GBC(0, 1).setAnchor(GBC.WEST);
			add(markerLabel, gbc);
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			gbc = new GBC(1, 1).setAnchor(GBC.WEST);
			add(buttonPanel, gbc);
			JButton clearButton = new JButton(Language.translate("Clear"));
			clearButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (currentExport != null) {
						// The info line is rebuilt from the marker list after the change, so it
						// shows the count that the parameters hold rather than a locally tracked
						// number.
						currentExport.getParameters().clearCurvedMprMarkers();
						currentExport.getRefPanel().getImageSliceViewer()
								.setInfoLine("Markers : "
										+ currentExport.getParameters()
												.getCurvedMprMarkers().size());
					}
				}
			});
			gbc = new GBC(0, 1).setAnchor(GBC.WEST).setInsets(0, 0, 0, 5)
					.setIpad(0, -5);
			buttonPanel.add(clearButton, gbc);
			JButton addButton = new JButton(Language.translate("Add"));
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (currentExport != null) {
						// The marker is the reference panel's focus point at the moment of the
						// click, so the user positions the focus before pressing Add.
						VoxelPosition3D marker = currentExport.getRefPanel().getFocusPoint();
						currentExport.getParameters().addCurvedMprMarker(marker);
						currentExport.getRefPanel().getImageSliceViewer()
								.setInfoLine("Markers : "
										+ currentExport.getParameters()
												.getCurvedMprMarkers().size());
					}
				}
			});
			gbc = new GBC(1, 1).setAnchor(GBC.WEST).setIpad(0, -5);
			buttonPanel.add(addButton, gbc);

			// The weighted glue in the bottom-right cell takes up the spare space, which keeps the
			// label rows packed at the top left.
			gbc = new GBC(2, 2).setFill(GBC.BOTH).setWeight(1.0, 1.0);
			this.add(Box.createGlue(), gbc);
		}

	}

	/**
	 * Reconstruction panel for the parallel tool
	 */
	private class MprExportToolbarParallelPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private DistanceSlider spaceBetweenSlicesSlider;
		private DistanceSlider nbImagesSlider;
		private JToggleButton lockNbImagesButton;

		/**
		 * Creates a parameters panel for the parallel tool
		 */
		public MprExportToolbarParallelPanel() {
			setLayout(new GridBagLayout());

			// -- Space between slices
			JLabel spaceBetweenSlicesLabel = new JLabel(Language.translate("Space bet. sl."));
			spaceBetweenSlicesLabel.setPreferredSize(new Dimension(100, 20));
			GBC gbc = new GBC(0, 0).setAnchor(GBC.WEST);
			add(spaceBetweenSlicesLabel, gbc);
			spaceBetweenSlicesSlider = new DistanceSlider(mprWindow);
			spaceBetweenSlicesSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// The cast relies on this slider delivering DistanceSliderChangeEvent. Events
					// flagged as external are not written into the parameters.
					if (currentExport != null && !((DistanceSlider.DistanceSliderChangeEvent) e).isExternalChange()) {
						currentExport.getParameters().setSpaceBetweenSlices(spaceBetweenSlicesSlider.getValue());
					}
				}
			});
			spaceBetweenSlicesSlider.setRangeProperties(0.1, 100.0, 0.1);
			spaceBetweenSlicesSlider.setFocusable(false);
			spaceBetweenSlicesSlider.getValueLabel().setPreferredSize(new Dimension(70, 20));
			gbc = new GBC(1, 0).setAnchor(GBC.WEST);
			add(spaceBetweenSlicesSlider, gbc);

			// -- Nb Images
			JLabel nbImagesLabel = new JLabel(Language.translate("Nb images"));
			nbImagesLabel.setPreferredSize(new Dimension(100, 20));
			gbc = new GBC(0, 1).setAnchor(GBC.WEST);
			add(nbImagesLabel, gbc);
			nbImagesSlider = new DistanceSlider(mprWindow);
			nbImagesSlider.setPreferredSize(new Dimension(220, 20));
			nbImagesSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (currentExport != null && !((DistanceSlider.DistanceSliderChangeEvent) e).isExternalChange()) {
						// The slider holds a double that is truncated to an int, so 12.0 becomes
						// 12 images.
						currentExport.getParameters().setSliceNumber((int) nbImagesSlider.getValue());
					}
				}
			});
			// Whole numbers from 2 to 100 are shown through the "{0,number,####} im" pattern, so a
			// value of 12 reads as "12 im".
			nbImagesSlider.setRangeProperties(2.0, 100.0, 1.0);
			nbImagesSlider.setValueFormat(Language.translate("{0,number,####} im"));
			nbImagesSlider.setFocusable(false);
			nbImagesSlider.getValueLabel().setPreferredSize(new Dimension(70, 20));
			gbc = new GBC(1, 1).setAnchor(GBC.WEST);
			add(nbImagesSlider, gbc);

			// -- Lock
			ImageIcon lockNbImagesIcon = ImageIconManager.getInstance().retrieveIconFromName("mipLock.png");
			lockNbImagesButton = new ImageSliceViewer.NonFocusToggleButton();
			// Shows the text "L" only when the icon cannot be loaded; otherwise the button shows
			// the icon with no text.
			lockNbImagesButton.setText(lockNbImagesIcon != null ? "" : "L");
			lockNbImagesButton.setToolTipText(Language.translate("Lock number of images"));
			lockNbImagesButton.setIcon(lockNbImagesIcon);
			lockNbImagesButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Selected locks the slice count, and unselected locks the spacing between
					// slices.
					LockMode lockMode = lockNbImagesButton.isSelected() ? LockMode.LOCK_SLICE_NUMBER : LockMode.LOCK_SPACE_BETWEEN_SLICES;
					currentExport.getParameters().setLockMode(lockMode);
				}
			});
			gbc = new GBC(2, 1).setFill(GBC.WEST);
			add(lockNbImagesButton, gbc);

			gbc = new GBC(2, 2).setFill(GBC.BOTH).setWeight(1.0, 1.0);
			this.add(Box.createGlue(), gbc);
		}

		/**
		 * Updates fields from parameters object
		 * 
		 * @param parameters
		 */
		public void updateFromParameters(MprExportParam parameters) {
			// -- Update widget values
			if (spaceBetweenSlicesSlider.getValue() != parameters.getSpaceBetweenSlices()) {
				// Values are written only when they differ, so a refresh from unchanged parameters
				// leaves the sliders untouched.
				spaceBetweenSlicesSlider.setValue(parameters.getSpaceBetweenSlices());
			}

			if (nbImagesSlider.getValue() != parameters.getSliceNumber()) {
				// The int slice number is widened to double for the comparison, so 12 and 12.0
				// count as equal and no set happens.
				nbImagesSlider.setValue(parameters.getSliceNumber());
			}

			// -- Update toggle buttons values
			lockNbImagesButton.setSelected(currentExport.getParameters().getLockMode() == LockMode.LOCK_SLICE_NUMBER);
		}
	}

	/**
	 * Reconstruction panel for the radial tool
	 */
	private class MprExportToolbarRadialPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		private AngleSlider angleSlider;

		/**
		 * Creates a parameters panel for the radial tool
		 */
		public MprExportToolbarRadialPanel() {
			setLayout(new GridBagLayout());

			// -- Angle
			JLabel angleLabel = new JLabel(Language.translate("Angle"));
			angleLabel.setPreferredSize(new Dimension(100, 20));
			GBC gbc = new GBC(0, 0).setAnchor(GBC.WEST);
			add(angleLabel, gbc);
			angleSlider = new AngleSlider(mprWindow, null);
			angleSlider.setPreferredSize(new Dimension(220, 20));
			// This slider reports through an IEventListener rather than a ChangeListener, and each
			// event pushes the current angle into the export.
			angleSlider.addChangeListener(new IEventListener() {
				public void eventReceived(Event<?> event) {
					if (currentExport != null) {
						currentExport.getParameters().setRotateAngle(angleSlider.getValue());
					}
				}
			});
			// Three bounds are set separately: a minimum of 2, a slider maximum of 18 and a
			// maximum of 90.
			angleSlider.setMinimum(2);
			angleSlider.setSliderMaximum(18);
			angleSlider.setMaximum(90);
			angleSlider.setFocusable(false);
			angleSlider.getValueLabel().setPreferredSize(new Dimension(70, 20));
			gbc = new GBC(1, 0).setAnchor(GBC.WEST);
			add(angleSlider, gbc);

			gbc = new GBC(2, 2).setFill(GBC.BOTH).setWeight(1.0, 1.0);
			this.add(Box.createGlue(), gbc);
		}

		/**
		 * Updates fields from parameters object
		 * 
		 * @param parameters
		 */
		public void updateFromParameters(MprExportParam parameters) {
			// -- Update widget values
			if (angleSlider.getValue() != (int) parameters.getRotateAngle()) {
				angleSlider.setValue((int) parameters.getRotateAngle());
			}
		}
	}

	/**
	 * Reconstruction buttons panel
	 */
	public MprReconstructionController(final MprImageWindow mprWindow,
			final IWorkspaceWithWorkingPanel workspace) {

		this.mprWindow = mprWindow;
		this.workspace = workspace;

		// Adds this controller as listener to export events
		exportManager = mprWindow.getExportManager();
		// Registration happens before the widgets exist. getControlComponent or init must
		// therefore run before the manager delivers events, because the handlers use toolPanel and
		// the buttons.
		exportManager.addEventListener(this);
	}

	/*****************************************************************************
	 * Unused.
	 ****************************************************************************/
	public void initializeParameters() {

	}

	/*****************************************************************************
	 * Returns the name of this control panel
	 ****************************************************************************/
	public String getName() {
		return TOOL_NAME;
	}

	public JComponent getControlComponent() {
		// The widgets are built once; later calls return the same panel.
		if (mainPanel == null) {
			init();
		}
		return mainPanel;
	}

	/**
	 * Initalize tool components
	 */
	public void init() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		reconstructionLabel = new JLabel(Language.translate("Reconstruction"));
		GBC gbc = new GBC(0, 0).setInsets(0, 10, 0, 0);
		buttonPanel.add(reconstructionLabel, gbc);
		parallelReconstructionButton = new ImageSliceViewer.NonFocusToggleButton(Language.translate("Parallel"));
		gbc = new GBC(1, 0).setInsets(0, 5, 0, 0);
		buttonPanel.add(parallelReconstructionButton, gbc);
		radialReconstructionButton = new ImageSliceViewer.NonFocusToggleButton(Language.translate("Radial"));
		gbc = new GBC(2, 0).setInsets(0, 5, 0, 0);
		buttonPanel.add(radialReconstructionButton, gbc);
		curvedReconstructionButton = new ImageSliceViewer.NonFocusToggleButton(Language.translate("Curved"));
		// The curved button is always created and wired, so the other methods can use it, but it
		// is placed on screen only when the "prototype" property is true.
		if (thisLorratecApplication.getBooleanProperty("prototype", false))
		{
			gbc = new GBC(3, 0).setInsets(0, 5, 0, 0);
			buttonPanel.add(curvedReconstructionButton, gbc);
		}
		
		gbc = new GBC(1, 0).setFill(GBC.NONE).setAnchor(GBC.WEST)
				.setWeight(1, 0).setInsets(2, 0, 2, 0).setSpan(4, 1);
		mainPanel.add(buttonPanel, gbc);

		// One listener serves all three buttons, and onReconstruction works out the type from the
		// event source.
		ActionListener reconstructionListner = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onReconstruction(e.getSource());
			}
		};
		parallelReconstructionButton.addActionListener(reconstructionListner);
		radialReconstructionButton.addActionListener(reconstructionListner);
		curvedReconstructionButton.addActionListener(reconstructionListner);

		// ------------------------------------------------------------------
		// TOOL PANEL
		// ------------------------------------------------------------------
		toolPanel = new JPanel();
		toolPanel.setLayout(new GridBagLayout());
		gbc = new GBC(1, 1).setFill(GBC.BOTH).setAnchor(GBC.NORTHWEST)
				.setWeight(1, 1).setSpan(1, 1).setInsets(0, 10, 0, 0);
		mainPanel.add(toolPanel, gbc);
		
		
		// -- Parameters panel
		parameterPanel = new JPanel();
		// A CardLayout shows one parameter panel at a time, selected by the card keys.
		parameterLayout = new CardLayout();
		parameterPanel.setLayout(parameterLayout);
		gbc = new GBC(0, 0).setSpan(1, 2).setFill(GBC.BOTH);
		toolPanel.add(parameterPanel, gbc);

		// -- Parallel tool parameters
		parallelParamsPanel = new MprExportToolbarParallelPanel();
		parameterPanel.add(parallelParamsPanel, PARALLEL_PARAMETERS);
		// -- Radial tool parameters
		radialParamsPanel = new MprExportToolbarRadialPanel();
		parameterPanel.add(radialParamsPanel, RADIAL_PARAMETERS);
        // -- Curved tool parameters
		curvedParamsPanel = new MprExportToolbarCurvedPanel();
		parameterPanel.add(curvedParamsPanel, CURVED_PARAMETERS);

		// -- Scope
		scopeLabel = new JLabel("slices");
		scopeLabel.setHorizontalAlignment(SwingConstants.LEADING);
		gbc = new GBC(1, 0).setSpan(3, 1).setInsets(2, 5, 2, 2).setFill(GBC.HORIZONTAL).setWeight(1,0);
		toolPanel.add(scopeLabel, gbc);

		// -- Spacer
		gbc = new GBC(1, 1).setFill(GBC.BOTH);
		toolPanel.add(Box.createGlue(), gbc);

		// -- Cancel button
		cancelButton = getCancelButton();
		cancelButton.setFocusable(false);
		gbc = new GBC(1, 2).setInsets(2, 5, 2, 0).setAnchor(GBC.SOUTH)
				.setIpad(0, -5);
		toolPanel.add(cancelButton, gbc);

		// -- Export button
		exportButton = new JButton();
		// The button's enabled state comes from this action, and updateToolbar copies it to both
		// the export and cancel buttons.
		MprExportAction exportAction = new MprExportAction(mprWindow);
		exportButton.setAction(exportAction);
		exportButton.setText(Language.translate("Reconstruct"));
		exportButton.setFocusable(false);
		gbc = new GBC(3, 1).setInsets(2, 5, 2, 2).setAnchor(GBC.SOUTHEAST)
				.setIpad(0, -5);
		toolPanel.add(exportButton, gbc);

		// -- Auto publish checkbox
		exportAutoPublish = new JCheckBox();
		exportAutoPublish.setText(Language.translate(Language.translate("Auto-publishing")));
		exportAutoPublish.setFocusable(false);
		// The listener is attached before setSelected below. When the property is true,
		// setSelected(true) fires an item event and the action receives autoPublish true; when it
		// is false, the state does not change, no event fires, and the action keeps its own
		// setting.
		exportAutoPublish.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				exportAction.setAutoPublish(((JCheckBox) e.getSource())
						.getModel().isSelected());
			}
		});
		boolean autoPublishSelected = thisLorratecApplication.getBooleanProperty(
				"mpr.reconstruction.autoPublish", false);
		exportAutoPublish.setSelected(autoPublishSelected);

		gbc = new GBC(4, 1);
		toolPanel.add(exportAutoPublish, gbc);
		// Stays hidden until onNewExport or onReconstruction shows it.
		toolPanel.setVisible(false);

		// Listens to modifications on the workspace
		workspaceListener = new IEventListener() {
			public void eventReceived(Event event) {
				if (event instanceof WorkingPanelChangedEvent) {
					onWorkingPanelChange(((WorkingPanelChangedEvent) event)
							.getWorkingPanel());
				}
			}
		};
		// The workspace listener refreshes button enablement whenever the working panel changes;
		// clearMemory removes it.
		workspace.getEventProducer().addEventListener(workspaceListener);
	}

	/*****************************************************************************
	 * Receives event from the {@link MprExportManager}
	 ****************************************************************************/
	public void eventReceived(Event event) {
		// Start events are accepted for any export, end and compute events only for the current
		// export, and parameter changes always trigger a refresh.
		if (event instanceof MprExportStartEvent) {
			MprExportStartEvent evt = (MprExportStartEvent) event;
			onNewExport(evt.getExport());
		} else if (event instanceof MprExportEndEvent) {
			MprExportEndEvent evt = (MprExportEndEvent) event;
			if (evt.getExport() == currentExport) {
				onEndExport();
			}
		} else if (event instanceof MprExportParamChangedEvent) {
			onParametersChanged();
		} else if (event instanceof MprExportComputeEvent) {
			MprExportComputeEvent evt = (MprExportComputeEvent) event;
			if (evt.getExport() == currentExport) {
				onComputeExport();
			}
		}
	}

	/**
	 * @return the export manager of the MPR window
	 */
	public MprExportManager getExportManager() {
		return exportManager;
	}

	/**
	 * This method is called when an export is computed
	 */
	private void onComputeExport() {
		updateToolbar();
	}

	/**
	 * This method is called when the current export ends. It stops listening
	 * to the export, hides the parameters and resets the reconstruction buttons.
	 */
	private void onEndExport() {
		// Unregisters from the export before dropping the reference so that its later events stop
		// reaching this controller.
		if (currentExport != null) {
			currentExport.getEventProducer().removeEventListener(this);
		}
		currentExport = null;
		toolPanel.setVisible(false);
		parallelReconstructionButton.setSelected(false);
		radialReconstructionButton.setSelected(false);
		curvedReconstructionButton.setSelected(false);
		// currentExport is already null here, so the deferred updateReconstructionState leaves
		// every button unselected and only the enabled state changes.
		updateReconstructionButtons();
	}

	/**
	 * One new export has been created
	 * 
	 * @param export
	 */
	private void onNewExport(final MprExport export) {
		// A repeated start for the export that is already current does nothing. A different export
		// first ends the previous one, which also removes the listener from it.
		if (currentExport != export) {
			if (currentExport != null) {
				onEndExport();
			}
			currentExport = export;
			currentExport.getEventProducer().addEventListener(this);

			updateToolbar();
			// -- Show parameters
			toolPanel.setVisible(true);
		}
	}

	/**
	 * This method is called when export parameters have changed. Will refresh
	 * the toolbar.
	 */
	private void onParametersChanged() {
		// With no current export the toolbar is reset here, and updateToolbar then hits its own
		// null check and resets it again.
		if (currentExport == null) {
			onEndExport();
		}
		updateToolbar();
	}

	/**
	 * Creates the Cancel button
	 * 
	 * @return the cancel button
	 */
	private JButton getCancelButton() {
		JButton cancelButton = new JButton();
		cancelButton.setAction(new MprExportCancelAction(mprWindow));
		cancelButton.setText(Language.translate("Cancel"));
		cancelButton.setFocusable(false);
		return cancelButton;
	}

	/**
	 * Update the view and their parameters from the current export and its
	 * current parameters
	 */
	private void updateToolbar() {
		if (currentExport == null) {
			onEndExport();
			return;
		}

		// A non-null progress model means the computation has started. The parameter area is then
		// hidden and its widgets are not refreshed.
		final boolean isProgressStarted = currentExport.getProgressModel() != null;
		toolPanel.setVisible(!isProgressStarted);
		// Both buttons follow the export action's enabled state; the cancel button does not read
		// its own action.
		exportButton.setEnabled(exportButton.getAction().isEnabled());
		cancelButton.setEnabled(exportButton.getAction().isEnabled());

		final MprExportParam parameters = currentExport.getParameters();
		if (!isProgressStarted) {
			// Both refreshable panels are updated whatever the export type; the curved panel has
			// no refresh method and keeps its own slider value.
			parallelParamsPanel.updateFromParameters(parameters);
			radialParamsPanel.updateFromParameters(parameters);
			

			if (parameters.getExportType() == MprExportType.PARALLEL) {
				parameterLayout.show(parameterPanel, PARALLEL_PARAMETERS);
			} else if (parameters.getExportType() == MprExportType.RADIAL) {
				parameterLayout.show(parameterPanel, RADIAL_PARAMETERS);
			}
			else if (parameters.getExportType() == MprExportType.CURVED)
			{
				parameterLayout.show(parameterPanel, CURVED_PARAMETERS);
			}
			
			// The scope is formatted with width 6 and two decimals, so 12.345 becomes " 12.35 mm".
			scopeLabel.setText(String.format("%6.2f mm",
					currentExport.getParameters().getScope()));
		}

		// -- Activate MPR tool
		final ActionManager tool = mprWindow.getMouseToolsManager().getTool(
				MouseToolsManager.ToolSides.LEFT).getTool();

		// Leaving the curved type gives back the tool that the marker placer replaced. Entering it
		// installs a new placer on the left mouse side, but only when one is not already active,
		// so repeated refreshes do not stack placers.
		if (parameters.getExportType() != MprExportType.CURVED) {
			// Restore the previous tool
			if (tool instanceof MprExportCurvedMarkPlacerAction) {
				MprExportCurvedMarkPlacerAction action = (MprExportCurvedMarkPlacerAction) tool;
				action.restorePreviousTool();
			}
		} else if (!(tool instanceof MprExportCurvedMarkPlacerAction)) {
			// Put the curved marker placer tool
			mprWindow.getMouseToolsManager().setTool(
					new MprExportCurvedMarkPlacerAction(mprWindow), MouseToolsManager.ToolSides.LEFT, false);
		}
	}

	/**
	 * Drops the window, workspace and manager references and removes both listeners that this
	 * controller registered; currentExport is not touched.
	 */
	public void clearMemory() {
		mprWindow = null;
		if (workspace != null) {
			workspace.getEventProducer().removeEventListener(workspaceListener);
			workspaceListener = null;
			workspace = null;
		}
		if (exportManager != null) {
			exportManager.removeEventListener(this);
			exportManager = null;
		}
	}

	/**
	 * Reconstruction buttons management
	 */
	private void onReconstruction(Object reconstructionButton) {
		JToggleButton mprButton = null;
		// PARALLEL is only a default. An unknown source leaves mprButton null and takes the cancel
		// branch below.
		MprExportType reconstructionType = MprExportType.PARALLEL;
		// Any maximized slice is restored before the reconstruction mode changes.
		mprWindow.toggleMaximizeSlice(null, false);

		if (reconstructionButton == parallelReconstructionButton) {
			mprButton = parallelReconstructionButton;
			reconstructionType = MprExportType.PARALLEL;
		} else if (reconstructionButton == radialReconstructionButton) {
			mprButton = radialReconstructionButton;
			reconstructionType = MprExportType.RADIAL;
		} else if (reconstructionButton == curvedReconstructionButton) {
			mprButton = curvedReconstructionButton;
			reconstructionType = MprExportType.CURVED;
		}

		// A selected button means the user has just switched that type on; an unselected one means
		// the active type was switched off.
		if (mprButton != null && mprButton.isSelected()) {
			// -- Prepare parameters
			toolPanel.setVisible(true);
			// The manager's export decides whether to cancel, but cancelCurrentExport acts on this
			// controller's own currentExport.
			MprExport export = exportManager.getCurrentExport();
			if (export != null) {
				cancelCurrentExport();
			}
			if (workspace instanceof MprWorkspaceGeneric) {
				// Only PARALLEL gets a parallel export. RADIAL and CURVED both start from
				// createNewRadialMprExport, and the type set below then marks which one it is.
				export = (reconstructionType == MprExportType.PARALLEL) ? ((MprWorkspaceGeneric) workspace)
						.createNewParallelMprExport()
						: ((MprWorkspaceGeneric) workspace)
								.createNewRadialMprExport();
			} else {
				// Outside the generic workspace, the working panel is passed as both constructor
				// arguments.
				export = new MprExport(workspace.getWorkingPanel(), workspace.getWorkingPanel());
			}
			// The export is made current before it is started. A start event for it then finds
			// currentExport equal and onNewExport skips registering the listener a second time.
			setCurrentExport(export);

			MprExportParam param = export.getParameters();
			param.setExportType(reconstructionType);

			exportManager.startNewExport(export);
		} else {
			// Existing export cancelled
			cancelCurrentExport();
			updateReconstructionButtons();
		}
		// After a cancel currentExport is null, so this call ends up in onEndExport and hides the
		// tool panel.
		updateToolbar();
	}

	/**
	 * Update reconstruction buttons states
	 */
	private void updateReconstructionButtons() {
		// The value is computed now and applied later on the event dispatch thread. The buttons
		// stay enabled while an export is active, even if the workspace no longer allows
		// reconstruction.
		final boolean reconstructionEnabled = workspace
				.isReconstructionEnabledOnWorkingPanel() || isReconstructionActive();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				parallelReconstructionButton
						.setEnabled(reconstructionEnabled);
				radialReconstructionButton.setEnabled(reconstructionEnabled);
				curvedReconstructionButton.setEnabled(reconstructionEnabled);
				// State
				updateReconstructionState();
			}
		});
	}

	/**
	 * Update buttons status from the export type
	 */
	private void updateReconstructionState() {
		// Selects the button that matches the export type and clears the other two. With no
		// export, the selection is left as it is.
		if (currentExport != null) {
			MprExportParam params = currentExport.getParameters();

			switch (params.getExportType()) {
			case PARALLEL:
				parallelReconstructionButton.setSelected(true);
				radialReconstructionButton.setSelected(false);
				curvedReconstructionButton.setSelected(false);
				break;
			case RADIAL:
				parallelReconstructionButton.setSelected(false);
				radialReconstructionButton.setSelected(true);
				curvedReconstructionButton.setSelected(false);
				break;
			case CURVED:
				parallelReconstructionButton.setSelected(false);
				radialReconstructionButton.setSelected(false);
				curvedReconstructionButton.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Cancels the export in the MPR Window
	 */
	private void cancelCurrentExport() {
		if (currentExport != null) {
			// The export is cancelled and dropped before the generic workspace is told to cancel
			// its own MPR export.
			currentExport.cancel();
			currentExport = null;
			if (workspace instanceof MprWorkspaceGeneric) {
				((MprWorkspaceGeneric) workspace).cancelMprExport();
			}
		}
	}

	/**
	 * Updates the current export and listens to its events
	 * 
	 * @param export
	 */
	protected void setCurrentExport(MprExport export) {
		// Any earlier export's listener is not removed here; onEndExport is where that happens.
		currentExport = export;

		// Adds this controller as listener to current export
		if (currentExport != null) {
			currentExport.getEventProducer().addEventListener(this);
		}
	}

	private boolean isReconstructionActive() {
		return currentExport != null;
	}

	/**
	 * Only button enablement is refreshed; the slice argument is not used.
	 */
	private void onWorkingPanelChange(MprImageWindowSlice currentSlice) {
		updateReconstructionButtons();
	}

	public void setEnabled(boolean enabled) {
		// Switches visibility rather than the enabled state, and does nothing before init has
		// built the panel.
		if (mainPanel != null) {
			mainPanel.setVisible(enabled);
		}
	}
}
