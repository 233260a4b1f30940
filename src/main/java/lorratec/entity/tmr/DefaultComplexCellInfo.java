/*
 * Holds fixed display data for a table cell: text, tooltip, icon, foreground colour and alignment.
 * The constructors fill a subset of these, and the getters return them unchanged. The class adds
 * no popup-menu entries.
 */
package lorratec.entity.tmr;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class DefaultComplexCellInfo implements IComplexCellInfo {
	
	protected String text;
	protected String tooltip;
	protected ImageIcon icon;
	protected Color foregroundColor;
	/**
	 * Defaults to SwingConstants.LEFT unless the three-argument constructor supplies another
	 * value.
	 */
	protected int allignment = SwingConstants.LEFT;
	/**
	 * Stays null unless a subclass assigns it, since no constructor here sets it.
	 */
	protected Integer alignmentX = null; 
	protected Integer horizontalTextPosition = null;
	
	public DefaultComplexCellInfo() {}

	public DefaultComplexCellInfo(String text, String tooltip) {
		this.text = text;
		this.tooltip = tooltip;
	}
	
	public DefaultComplexCellInfo(String text, String tooltip, int allignment) {
		this(text, tooltip);
		this.allignment = allignment;
	}
	
	public DefaultComplexCellInfo(String text, String tooltip, ImageIcon icon, Color foregroundColor) {
		this(text, tooltip);
		this.icon = icon;
		this.foregroundColor = foregroundColor;
	}

	@Override
	public Color getCellForegroundColor() {
		return foregroundColor;
	}

	@Override
	public ImageIcon getCellIcon() {
		return icon;
	}

	@Override
	public String getCellText() {
		return text;
	}

	@Override
	public String getCellTooltip() {
		return tooltip;
	}
	
	/**
	 * Returns the cell text, which is null when the no-argument constructor was used.
	 */
	@Override
	public String toString() {
		return text;
	}

	@Override
	public int getAllignment() {
		return allignment;
	}

	@Override
	public boolean addPopupMenu(JPopupMenu theJPopupMenu, BorneGUI browserGUI) {
		return false;
	}
	
	@Override
	public Integer getAlignmentX() {
		return alignmentX;
	}

	@Override
	public Integer getHorizontalTextPosition() {
		return horizontalTextPosition;
	}
}
