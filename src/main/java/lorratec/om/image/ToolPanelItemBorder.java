/*
 * Pads the search-field border with five pixels of empty space outside it on each side.
 */
package lorratec.om.image;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import lorratec.awt.search.SearchGUI;

public class ToolPanelItemBorder extends CompoundBorder implements Border
{	
    public ToolPanelItemBorder()
    {
        super(new EmptyBorder(5,5,5,5), SearchGUI.getSearchFieldBorder());
    }  
}
