package com.lorratec.gui.evolution;

import javax.swing.JPanel;

import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;

/**
 * A row of the evolution column of the measure tracker, at the position of a lesion (0 for the
 * global evolution), laid out by EvolutionEntryLayout.
 */
public abstract class EvolutionView extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed for the life of the row; 0 stands for the global evolution.
	 */
	protected final int position;
	protected final MeasureTrackerEvolutionManager evolutionManager;
	protected final MeasureTrackerLesionTypeManager lesionTypeManager;

	/**
	 * The managers are kept as given; subclasses read the current values from them each time
	 * updateEvolution runs.
	 */
	protected EvolutionView(int position, MeasureTrackerEvolutionManager evolutionManager, MeasureTrackerLesionTypeManager lesionTypeManager) {
		this.position = position;
		this.evolutionManager = evolutionManager;
		this.lesionTypeManager = lesionTypeManager;
	}

	/**
	 * @return the position of the lesion the row is for
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Shows the evolution as the managers compute it now.
	 */
	public abstract void updateEvolution();
}
