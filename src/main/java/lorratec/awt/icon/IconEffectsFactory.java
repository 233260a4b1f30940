/*
 * Contract for producing the five state variants of a source icon at a requested size: normal,
 * rollover, selected, selected rollover and disabled.
 */
package lorratec.awt.icon;

import java.awt.Dimension;

import javax.swing.ImageIcon;

public interface IconEffectsFactory {

	public ImageIcon createDisableIcon(ImageIcon originalIcon, Dimension dimension);

	public ImageIcon createNormalIcon(ImageIcon originalIcon, Dimension dimension);

	public ImageIcon createNormalOverIcon(ImageIcon originalIcon, Dimension dimension);

	public ImageIcon createSelectedIcon(ImageIcon originalIcon, Dimension dimension);

	public ImageIcon createSelectedOverIcon(ImageIcon originalIcon, Dimension dimension);
}
