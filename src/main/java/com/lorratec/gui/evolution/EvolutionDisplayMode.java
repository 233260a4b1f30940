/*
 * Selects how GlobalEvolutionChart plots entries: offset percentage evolution or summed measures.
 */
package com.lorratec.gui.evolution;

public enum EvolutionDisplayMode
{
    RELATIVE,
    ABSOLUTE;
}
