/*
 * Builds a panel with two display-mode buttons, a global evolution chart and a summary row of two
 * labels. A button click sets the chart's display mode, re-marks the selected button, then calls
 * updateEvolution. updateEvolution relabels the absolute button with the current lesion type's
 * unit, refreshes the chart and fills in or hides the summary row. The chart's display mode is the
 * single state that the buttons, the summary row and the click handler all read.
 */
package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.gui.MeasureTrackerLookAndFeel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.util.Language;

public class GlobalEvolutionView extends EvolutionView
{

	private GlobalEvolutionChart chart;
	
	/**
	 * Filled only in buildGUI; updateControlButtons walks it so each button can re-check whether
	 * its mode is the chart's current one.
	 */
	private List<ControlButton> controlButtons;
	
	private JPanel evolutionPanel;
	
	private JLabel labelEvolutionPercentage;
	
	private JLabel labelEvolutionDifference;
	
	/**
	 * Kept apart from the list so updateEvolution can replace its text with the global unit of the
	 * current lesion type.
	 */
	private ControlButton absoluteButton;
	
	public GlobalEvolutionView(MeasureTrackerEvolutionManager evolutionManager, MeasureTrackerLesionTypeManager lesionTypeManager)
	{
		super(0, evolutionManager, lesionTypeManager);
		controlButtons = new ArrayList<ControlButton>();
		absoluteButton = null;
		// Must run after controlButtons is created, because buildGUI adds both buttons to that
		// list.
		buildGUI();

	}

	private void buildGUI()
	{
		// on dimensionne la vue
		setPreferredSize(new Dimension(256, 256));

		// on change la couleur de fond
		setBorder(BorderFactory.createLineBorder(MeasureTrackerLookAndFeel.BORDER_COLOR));
		setBackground(MeasureTrackerLookAndFeel.HIGHLIGHT_BACKGROUND_COLOR);
		setLayout(new GridBagLayout());
		setOpaque(true);

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		controlPanel.setOpaque(false);
		
		// Row 0 holds the right-aligned buttons; weight (1, 0) stretches it across the width but
		// gives it no extra height.
		GBC gbc = new GBC(0, 0).setWeight(1, 0).setFill(GBC.HORIZONTAL);
		add(controlPanel, gbc);
		
		// The button's first text is the manager's global unit; updateEvolution may later swap it
		// for the unit of the current lesion type.
		ChangeDisplayModeAction absoluteAction = new ChangeDisplayModeAction(EvolutionDisplayMode.ABSOLUTE, evolutionManager.getGlobalUnit(), Language.translate("Display the absolute evolution"));
		absoluteButton = new ControlButton(absoluteAction);
		controlButtons.add(absoluteButton);
		controlPanel.add(absoluteButton);
		
		// The relative button always shows a fixed "%" label.
		ChangeDisplayModeAction relativeMode = new ChangeDisplayModeAction(EvolutionDisplayMode.RELATIVE, "%", Language.translate("Display the relative evolution"));
		ControlButton relativeButton = new ControlButton(relativeMode);
		controlButtons.add(relativeButton);
		controlPanel.add(relativeButton);
		
		chart = new GlobalEvolutionChart(evolutionManager, lesionTypeManager);
		// Row 1 takes all spare vertical space (weight 1, 1), so the chart grows with the view
		// while the rows above and below keep their preferred height.
		gbc = new GBC(0, 1).setWeight(1, 1).setFill(GBC.BOTH).setAnchor(GBC.PAGE_START).setInsets(0, 5, 0, 5);
		add(chart, gbc);
		
		// on crée le panneau d'informations qui résument l'évolution globale
		evolutionPanel = new JPanel();
		evolutionPanel.setLayout(new GridBagLayout());
		evolutionPanel.setOpaque(false);
		gbc = new GBC(0, 2).setFill(GBC.HORIZONTAL).setWeight(1, 0).setInsets(10, 0, 0, 0);
		add(evolutionPanel, gbc);
		
		labelEvolutionPercentage = new JLabel();
		labelEvolutionPercentage.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(18.0f));
		labelEvolutionPercentage.setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
		labelEvolutionPercentage.setOpaque(true);
		// An alpha of 25 out of 255 gives a faint white tint; it is only painted because the label
		// was made opaque just above.
		labelEvolutionPercentage.setBackground(new Color(255, 255, 255, 25));
		gbc = new GBC(0, 0).setWeight(0.5, 0).setAnchor(GBC.CENTER).setInsets(0, 0, 8, 0);
		evolutionPanel.add(labelEvolutionPercentage, gbc);
		

		
		labelEvolutionDifference = new JLabel();
		labelEvolutionDifference.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(16.0f));
		labelEvolutionDifference.setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
		gbc = new GBC(1, 0).setWeight(0.5, 0).setAnchor(GBC.CENTER).setInsets(0, 0, 8, 0);
		evolutionPanel.add(labelEvolutionDifference, gbc);
		
		// on met à jour les boutons
		updateControlButtons();

	}
	
	private void updateControlButtons()
	{
		for(Iterator<ControlButton> it = controlButtons.iterator(); it.hasNext();)
		{
			ControlButton button = it.next();
			button.updateButton();
		}
	}
	
	public void updateEvolution()
	{
		
		// With no entries the method returns at once, leaving the chart and labels as they were.
		if(MeasureTrackerClient.getInstance().getEntries() == null || MeasureTrackerClient.getInstance().getEntries().size() < 1)
		{
			return;
		}
		
		String globalUnit = evolutionManager.getEvolutionComputer().getGlobalUnit(lesionTypeManager.getCurrentIdentifier());
		// A null or empty unit keeps the button's previous text.
		if(absoluteButton != null && globalUnit != null && !globalUnit.isEmpty())
			absoluteButton.setText(globalUnit);

		chart.updateEvolution();
		if(evolutionManager != null && evolutionManager.getEvolutionComputer() != null)
		{

			EvolutionComputer computer = evolutionManager.getEvolutionComputer();
			
			// Absolute mode needs a base and a target defined for the current lesion type;
			// relative mode needs the global evolution to be available. Either way both labels are
			// filled in together.
			if((chart.getDisplayMode() == EvolutionDisplayMode.ABSOLUTE && computer.isBaseAndTargetDefined(lesionTypeManager.getCurrentIdentifier())) ||
			   (chart.getDisplayMode() == EvolutionDisplayMode.RELATIVE && computer.isGlobalEvolutionAvailable(lesionTypeManager.getCurrentIdentifier())))
			{
				double evolutionValue = computer.getGlobalEvolution(lesionTypeManager.getCurrentIdentifier());
				double differenceValue = computer.getAbsoluteGlobalEvolution(lesionTypeManager.getCurrentIdentifier());
				
				// A "+" is added only for positive values; for example 3.0 gives "+3.0%", -12.5
				// gives "-12.5%" and 0.0 gives "0.0%".
				labelEvolutionPercentage.setText((evolutionValue > 0 ? "+" : "") + evolutionValue + "%");
                // The unit is appended right after the number, so 4.0 with unit "mm" reads
                // "+4.0mm".
                labelEvolutionDifference.setText((differenceValue > 0 ? "+" : "") + differenceValue + globalUnit);
                
                evolutionPanel.setVisible(true);
                labelEvolutionPercentage.setVisible(true);
                labelEvolutionDifference.setVisible(true);
			}
			else
			{
				labelEvolutionPercentage.setVisible(false);
				labelEvolutionDifference.setVisible(false);
                evolutionPanel.setVisible(false);
			}
		}
	}
	
	private class ControlButton extends JButton
	{

		private ChangeDisplayModeAction action;
		
		public ControlButton(ChangeDisplayModeAction action)
		{
			this.setAction(action);
			this.action = action;
			setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
			setFocusPainted(false);
			setToolTipText(this.action.getName());
			setContentAreaFilled(false);
			setIconTextGap(0);
			setText(this.action.getToolbarButtonName());
			setMargin(new Insets(0, 0, 0, 0));
			
			setCursor(new Cursor(Cursor.HAND_CURSOR));
		}
		
		public void updateButton()
		{
			// The selected button gets a 1-pixel bottom border in its text colour, which works as
			// an underline; the other button loses its border.
			boolean isSelected = (chart.getDisplayMode() == action.getDisplayMode());
			if(isSelected)
			{
				setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getForeground()));
			}
			else
			{
				setBorder(null);
			}
		}
	}
	
	private class ChangeDisplayModeAction extends Action
	{
		private EvolutionDisplayMode mode;
		private String text;
		
		public ChangeDisplayModeAction(EvolutionDisplayMode mode, String text, String tooltip)
		{
			super("ChangeEvolutionDisplayMode", tooltip);
			this.mode = mode;
			this.text = text;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The mode is set first so that both the button borders and the summary labels read
			// the new mode.
			chart.setDisplayMode(mode);
			updateControlButtons();
			updateEvolution();
		}
		
		@Override
		public String getToolbarButtonName()
		{
			return text;
		}
		
		public EvolutionDisplayMode getDisplayMode()
		{
			return mode;
		}
	}

}
