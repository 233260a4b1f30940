package com.lorratec.gui.evolution;

public class EvolutionView {
}
