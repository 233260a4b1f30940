package com.lorratec.gui.evolution;

import lorratec.util.Language;

/**
 * What the evolution column of the measure tracker shows: the evolution of each lesion, or the
 * global evolution of all of them. The modes follow each other in a cycle.
 */
public enum EvolutionMode {
	/**
	 * The display names are translation keys. The declaration order gives the order of the cycle.
	 */
	INDIVIDUAL("Individual evolution", "mt_evolution_individual.png"),
	GLOBAL("Global evolution", "mt_evolution_global.png");

	private final String displayName;
	private final String iconName;

	private EvolutionMode(String displayName, String iconName) {
		this.displayName = displayName;
		this.iconName = iconName;
	}

	/**
	 * @return the translated name of the mode
	 */
	public String getDisplayName() {
		// Translated at each call, so the text follows the current language.
		return Language.translate(displayName);
	}

	/**
	 * @return the name of the icon of the mode
	 */
	public String getIconName() {
		return iconName;
	}

	/**
	 * @return the mode after this one, the first after the last
	 */
	public EvolutionMode getNext() {
		// The modulo wraps the last mode to the first: GLOBAL.getNext() is INDIVIDUAL.
		return values()[(ordinal() + 1) % values().length];
	}
}
