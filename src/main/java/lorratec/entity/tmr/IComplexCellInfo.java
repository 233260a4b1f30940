/*
 * Describes how a table cell renders: its text, tooltip, icon, alignment, text position and
 * foreground colour, plus a hook for adding entries to a popup menu tied to a BorneGUI.
 */
package lorratec.entity.tmr;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public interface IComplexCellInfo {

    public abstract String getCellText();
    public abstract String getCellTooltip();
    public abstract ImageIcon getCellIcon();
    public abstract Integer getAlignmentX();
    public abstract Integer getHorizontalTextPosition();
    public abstract Color getCellForegroundColor();
    public abstract int getAllignment();
    
    public boolean addPopupMenu(JPopupMenu popupMenu, BorneGUI borne);


}
