/*
 * Shows the export controls for an MPR image window: tabs for parallel, radial and, when enabled,
 * curved export parameters, plus reconstruct and cancel buttons and a progress bar. The toolbar
 * subscribes to the window's export manager, so a start event installs an export and makes the
 * toolbar visible. It then listens on that export's own event producer for parameter, compute and
 * end events. The single export field is the shared state: the slider and button listeners write
 * into its parameters, and updateToolbar reads those parameters back into the widgets. While the
 * export has a progress model, the parameter panel is swapped for the progress panel.
 */
package telvetro.om.image.mpr.export;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ActionManager;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.ToolPanelItemBorder;
import lorratec.om.image.export.MprExportType;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.export.events.MprExportComputeEvent;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;
import telvetro.om.image.mpr.util.AngleSlider;
import telvetro.om.image.mpr.util.DistanceSlider;

public class MprExportToolbar extends JPanel implements IEventListener
{
	private static final long			serialVersionUID			= 1L;
	/**
	 * The export being edited, or null when none is active; every path that clears it also hides
	 * the toolbar, and the slider and button listeners check it for null before writing.
	 */
	private MprExport					export						= null;
	private MprExportManager			manager;
	/**
	 * Exactly one of these two panels is visible after updateToolbar, chosen by whether the export
	 * has a progress model.
	 */
	private JPanel						parametersPanel;
	private JPanel						progressPanel;
	private JProgressBar				progressBar;
	private MprImageWindow				imageWindow;
	/**
	 * Shows how many reslice axes the current parameters produce.
	 */
	private JLabel						sliceCountLabel;
	private JButton						cancelButton;
	private JButton						exportButton;

	// parameters panels
	private JTabbedPane					parametersTabbedPane;
	private MprExportToolbarRadialPanel		radialParamsPanel;
	private MprExportToolbarParallelPanel	parallelParamsPanel;
	private MprExportToolbarCurvedPanel		curvedParamsPanel;

	/**
	 * Registering with the manager is what lets the first MprExportStartEvent reach this toolbar;
	 * until that event arrives it stays hidden.
	 */
	public MprExportToolbar(MprImageWindow imageWindow)
	{
		this.imageWindow = imageWindow;
		this.manager = imageWindow.getExportManager();
		this.manager.addEventListener(this);

		buildToolbar();

		setVisible(false);
	}

	private void buildToolbar()
	{
		setBorder(new ToolPanelItemBorder());
		setLayout(new FlowLayout());

		parametersPanel = buildCreationPanel();
		progressPanel = buildProgressPanel();

		add(parametersPanel);
		add(progressPanel);
	}

	private JPanel buildCreationPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		panel.setLayout(layout);

		// panels for parameters
		JComponent parallelParamsPanel = buildParametersPanel();
		panel.add(parallelParamsPanel);
		c.gridx = 0;
		c.gridy = 0;
		// The tabbed pane spans both rows of column 0. The slice label sits in row 1 and the two
		// buttons in row 0, at columns 2 and 3.
		c.gridheight = 2;
		c.anchor =  GridBagConstraints.WEST;
		layout.setConstraints(parallelParamsPanel, c);

		sliceCountLabel = new JLabel();
		panel.add(sliceCountLabel);
		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		sliceCountLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		layout.setConstraints(sliceCountLabel, c);

		// reconstruction button
		this.exportButton = new JButton();
		this.exportButton.setAction(new MprExportAction(imageWindow));
		// The text is set after setAction because setAction copies the action's name onto the
		// button, which would otherwise override this label.
		this.exportButton.setText(Language.translate("Reconstruct"));
		this.exportButton.setFocusable(false);
		panel.add(this.exportButton);
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		// The constraints object is reused, so these insets also apply to the cancel button placed
		// next.
		c.insets = new Insets(2, 5, 2, 2);
		layout.setConstraints(this.exportButton, c);

		// cancel button
		this.cancelButton = getCancelButton();

		panel.add(this.cancelButton);
		this.cancelButton.setFocusable(false);
		c.gridx = 3;
		c.gridy = 0;
		layout.setConstraints(this.cancelButton, c);

		return panel;
	}

	private JComponent buildParametersPanel()
	{
		this.parametersTabbedPane = new JTabbedPane();
		this.parametersTabbedPane.setTabPlacement(SwingConstants.LEFT);

		this.parallelParamsPanel = new MprExportToolbarParallelPanel();
		this.radialParamsPanel = new MprExportToolbarRadialPanel();
		this.curvedParamsPanel = new MprExportToolbarCurvedPanel();

		parametersTabbedPane.addTab("P", null, this.parallelParamsPanel, Language.translate("Parallel"));
		parametersTabbedPane.addTab("R", null, this.radialParamsPanel, Language.translate("Radial"));
		// Without the "prototype" property only two tabs exist, so only indexes 0 and 1 can be
		// selected.
		if (thisLorratecApplication.getBooleanProperty("prototype", false))
			parametersTabbedPane.addTab("C", null, this.curvedParamsPanel, Language.translate("Curved"));
		
		// panel listener   
		this.parametersTabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// The index-to-type mapping must follow the addTab order above: 0 is parallel, 1
				// is radial, and any other index is curved.
				int selected = MprExportToolbar.this.parametersTabbedPane.getSelectedIndex();
				if (selected == 0)
				{
					MprExportToolbar.this.export.getParameters().setExportType(MprExportType.PARALLEL);
				}
				else if (selected == 1)
				{
					MprExportToolbar.this.export.getParameters().setExportType(MprExportType.RADIAL);
				}
				else
				{
					MprExportToolbar.this.export.getParameters().setExportType(MprExportType.CURVED);
				}
			}
		});

		return this.parametersTabbedPane;
	}

	private JButton getCancelButton()
	{
		JButton cancelButton = new JButton();
		cancelButton.setAction(new MprExportCancelAction(imageWindow));
		cancelButton.setText(Language.translate("Cancel"));
		cancelButton.setFocusable(false);
		return cancelButton;
	}

	private JPanel buildProgressPanel()
	{
		JPanel panel = new JPanel();

		progressBar = new JProgressBar();
		panel.add(progressBar);

		// This second instance is not stored, so updateToolbar never changes its enabled state.
		JButton cancelButton = getCancelButton();
		panel.add(cancelButton);

		return panel;
	}

	/**
	 * Called for parameter-change events from any source, because eventReceived does not filter
	 * them by export.
	 */
	private void onParametersChanged()
	{
		if (export == null)
			onEndExport();

		updateToolbar();
	}

	/**
	 * A repeated start event for the export already shown is ignored. A different export first
	 * ends the previous one, which removes this listener from it, and then subscribes to the new
	 * export's producer.
	 */
	private void onNewExport(MprExport export)
	{
		if (this.export != export)
		{
			if (this.export != null)
				onEndExport();
			this.export = export;
			this.export.getEventProducer().addEventListener(this);

			updateToolbar();

			setVisible(true);
		}
	}

	private void updateToolbar()
	{
		if (export == null)
		{
			onEndExport();
			return;
		}

		// buttons/control states
		boolean isProgressStarted = export.getProgressModel() != null;

		parametersPanel.setVisible(!isProgressStarted);
		progressPanel.setVisible(isProgressStarted);

		this.exportButton.setEnabled(this.exportButton.getAction().isEnabled());
		this.cancelButton.setEnabled(this.exportButton.getAction().isEnabled());

		// update param details
		MprExportParam parameters = export.getParameters();
		// Widgets are synced from the parameters only while editing; during computation the
		// parameter panel is hidden anyway.
		if (!isProgressStarted)
		{
			this.parallelParamsPanel.updateFromParameters(parameters);
			this.radialParamsPanel.updateFromParameters(parameters);

			// If selecting the matching tab changes the index, the tab change listener runs and
			// writes the same export type back into the parameters.
			if (parameters.getExportType() == MprExportType.PARALLEL)
			{
				if (this.parametersTabbedPane.getSelectedIndex() != 0)
					this.parametersTabbedPane.setSelectedIndex(0);
			}
			else if (parameters.getExportType() == MprExportType.RADIAL)
			{
				if (this.parametersTabbedPane.getSelectedIndex() != 1)
					this.parametersTabbedPane.setSelectedIndex(1);
			}
			else if (parameters.getExportType() == MprExportType.CURVED)
			{
				if (this.parametersTabbedPane.getSelectedIndex() != 2)
					this.parametersTabbedPane.setSelectedIndex(2);
			}

			// For example, 12 reslice axes produce the text "12 images", with the word translated.
			this.sliceCountLabel.setText(this.export.getVoxelResliceAxes().size()+" "+Language.translate("images"));
		}
		
		// mouse tool
		ActionManager tool = imageWindow.getMouseToolsManager().getTool(MouseToolsManager.ToolSides.LEFT).getTool();
		if (parameters.getExportType() != MprExportType.CURVED)
		{
			if (tool instanceof MprExportCurvedMarkPlacerAction)
			{
				MprExportCurvedMarkPlacerAction action = (MprExportCurvedMarkPlacerAction) tool;
				action.restorePreviousTool();
			}
		}
		else
		{
			if (!(tool instanceof MprExportCurvedMarkPlacerAction))
			{
				imageWindow.getMouseToolsManager().setTool(
					new MprExportCurvedMarkPlacerAction(imageWindow), MouseToolsManager.ToolSides.LEFT, false);
			}
		}
	}

	/**
	 * updateToolbar runs first so the progress panel is shown before the bar is bound to the
	 * export's progress model.
	 */
	private void onComputeExport()
	{
		updateToolbar();

		progressBar.setModel(export.getProgressModel());
	}

	/**
	 * The progress bar gets a new default model so it stops tracking the finished export's model.
	 * The listener is removed before the field is cleared, because afterwards the reference would
	 * be lost.
	 */
	private void onEndExport()
	{
		if (export != null)
		{
			export.getEventProducer().removeEventListener(this);
		}
		export = null;

		progressBar.setModel(new DefaultBoundedRangeModel());

		setVisible(false);
	}

	/**
	 * End and compute events are compared by identity with the current export, so events from an
	 * export that has already been replaced are ignored.
	 */
	public void eventReceived(Event e)
	{
		if (e instanceof MprExportStartEvent)
		{
			MprExportStartEvent evt = (MprExportStartEvent) e;
			onNewExport(evt.getExport());
		}
		else if (e instanceof MprExportEndEvent)
		{
			MprExportEndEvent evt = (MprExportEndEvent) e;
			if (evt.getExport() == export)
				onEndExport();
		}
		else if (e instanceof MprExportParamChangedEvent)
		{
			onParametersChanged();
		}
		else if (e instanceof MprExportComputeEvent)
		{
			MprExportComputeEvent evt = (MprExportComputeEvent) e;
			if (evt.getExport() == export)
				onComputeExport();
		}
	}

	/*----------------------------------------------
	  --------------- parameters panels ------------
	  ----------------------------------------------*/
	private class MprExportToolbarParallelPanel extends JPanel
	{
		private static final long	serialVersionUID	= 1L;
		/**
		 * Both sliders push their values into the current export's parameters through change
		 * listeners.
		 */
		private DistanceSlider		scopeSlider;
		private DistanceSlider		gapSlider;

		public MprExportToolbarParallelPanel()
		{
			setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();

			setLayout(layout);
			JLabel scopeLabel = new JLabel(Language.translate("Scope"));
			add(scopeLabel);
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(scopeLabel, c);

			this.scopeSlider = new DistanceSlider(MprExportToolbar.this.imageWindow);
			this.scopeSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (MprExportToolbar.this.export != null)
					{
						// The slider value is cast to int before storing, which drops the
						// fraction: 12.7 is stored as 12.
						MprExportToolbar.this.export.getParameters().setScope(
							(int) MprExportToolbarParallelPanel.this.scopeSlider.getValue());
					}
				}
			});
			this.scopeSlider.setRangeProperties(0.1, 800.0, 0.1);
			// The MessageFormat pattern shows the scope as a whole number followed by "mm".
			this.scopeSlider.setValueFormat("{0,number,####} mm");
			this.scopeSlider.setFocusable(false);
			add(this.scopeSlider);
			c.gridx = 1;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(this.scopeSlider, c);

			final JLabel gapLabel = new JLabel(Language.translate("Gap"));
			add(gapLabel);
			c.gridx = 0;
			c.gridy = 1;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(gapLabel, c);

			this.gapSlider = new DistanceSlider(MprExportToolbar.this.imageWindow);
			this.gapSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (MprExportToolbar.this.export != null)
					{
						// The gap is passed through as a double, unlike the scope above.
						MprExportToolbar.this.export.getParameters().setSpaceBetweenSlices(
							MprExportToolbarParallelPanel.this.gapSlider.getValue());
					}
				}
			});
			this.gapSlider.setRangeProperties(0.1, 100.0, 0.1);
			this.gapSlider.setFocusable(false);
			add(this.gapSlider);
			c.gridx = 1;
			c.gridy = 1;
			layout.setConstraints(this.gapSlider, c);
		}

		/**
		 * A slider is set only when its value differs from the parameters, so values that already
		 * match trigger no setValue call.
		 */
		public void updateFromParameters(MprExportParam parameters)
		{
			if (gapSlider.getValue() != parameters.getSpaceBetweenSlices())
				gapSlider.setValue(parameters.getSpaceBetweenSlices());
			if (scopeSlider.getValue() != parameters.getScope())
				scopeSlider.setValue(parameters.getScope());
		}
	}

	private class MprExportToolbarRadialPanel extends JPanel
	{
		private static final long	serialVersionUID	= 1L;
		/**
		 * This slider's listener is an IEventListener rather than a Swing ChangeListener, but it
		 * writes into the parameters in the same way.
		 */
		private AngleSlider			angleSlider;

		public MprExportToolbarRadialPanel()
		{
			setBorder(BorderFactory.createEmptyBorder(17,5,17,5));
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();

			setLayout(layout);
			final JLabel angleLabel = new JLabel(Language.translate("Angle"));
			add(angleLabel);
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			layout.setConstraints(angleLabel, c);

			// The slider is built with the image window and a null second argument.
			this.angleSlider = new AngleSlider(MprExportToolbar.this.imageWindow, null);
			this.angleSlider.addChangeListener(new IEventListener()
			{
				public void eventReceived(Event<?> e)
				{
					if (MprExportToolbar.this.export != null)
					{
						MprExportToolbar.this.export.getParameters().setRotateAngle(
							MprExportToolbarRadialPanel.this.angleSlider.getValue());
					}
				}
			});
			this.angleSlider.setMinimum(2);
			this.angleSlider.setSliderMaximum(18);
			this.angleSlider.setMaximum(90);
			this.angleSlider.setFocusable(false);
			add(this.angleSlider);
			c.gridx = 1;
			c.gridy = 0;
			c.gridheight = 1;
			layout.setConstraints(this.angleSlider, c);
		}

		public void updateFromParameters(MprExportParam parameters)
		{
			// user interface
			if (this.angleSlider.getValue() != (int) parameters.getRotateAngle())
				this.angleSlider.setValue((int) parameters.getRotateAngle());
		}
	}

	/**
	 * Only built into the tab pane when the prototype property is set; updateToolbar never
	 * refreshes it from the parameters.
	 */
	private class MprExportToolbarCurvedPanel extends JPanel
	{
		private static final long	serialVersionUID	= 1L;
		private DistanceSlider	gapSlider;

		public MprExportToolbarCurvedPanel()
		{
			setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			setLayout(new FlowLayout());

			JButton clearButton = new JButton("Clear markers");
			clearButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (MprExportToolbar.this.export != null)
					{
						// After clearing, the marker count is written to the reference panel's
						// info line, which normally shows "Markers : 0".
						MprExportToolbar.this.export.getParameters().clearCurvedMprMarkers();
						MprExportToolbar.this.export.getRefPanel().getImageSliceViewer().setInfoLine("Markers : "+
									MprExportToolbar.this.export.getParameters().getCurvedMprMarkers().size());
					}
				}
			});
			add(clearButton);

			JButton addButton = new JButton("add marker");
			addButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (MprExportToolbar.this.export != null)
					{
						// The new marker is the reference panel's current focus point, and the
						// info line then shows the updated marker count.
						VoxelPosition3D marker = MprExportToolbar.this.export.getRefPanel().getFocusPoint();
						MprExportToolbar.this.export.getParameters().addCurvedMprMarker(marker);
						MprExportToolbar.this.export.getRefPanel().getImageSliceViewer().setInfoLine("Markers : "+
									MprExportToolbar.this.export.getParameters().getCurvedMprMarkers().size());
					}
				}
			});
			add(addButton);

			this.gapSlider = new DistanceSlider(MprExportToolbar.this.imageWindow);
			this.gapSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (MprExportToolbar.this.export != null)
					{
						MprExportToolbar.this.export.getParameters().setSpaceBetweenSlices(
							MprExportToolbarCurvedPanel.this.gapSlider.getValue());
					}
				}
			});
			// This gap slider uses different range properties from the parallel gap slider but
			// writes the same space-between-slices parameter.
			this.gapSlider.setRangeProperties(0.25, 640.0, 0.25);
			this.gapSlider.setFocusable(false);
			add(this.gapSlider);
		}
	}
}
