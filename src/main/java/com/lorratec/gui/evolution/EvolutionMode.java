package com.lorratec.gui.evolution;

public enum EvolutionMode {
	GLOBAL, INDIVIDUAL;
}
