/*
 * Lays out one square button per action in a grid whose size follows the number of actions.
 */
package lorratec.awt;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JPanel;

import lorratec.awt.actions.Action;

public class MarkupToolbox extends JPanel{

	private static final long serialVersionUID = -2383620498019437657L;
	private GridLayout layout;
	
	public MarkupToolbox(List<Action> toolboxActions, int maxRows) {
		
		int rows, cols;
		// The number of columns is the action count divided by rows, rounded up: 5 actions with
		// maxRows 2 give 2 rows and 3 columns.
		rows = toolboxActions.size() > 1 ? maxRows : 1;
		cols = toolboxActions.size()/rows;
		cols += (toolboxActions.size() % rows) > 0 ? 1 : 0;
		
		layout = new GridLayout(rows,cols);
		
		// Not opaque, with a translucent white background.
		setOpaque(false);
		setBackground(new Color(255,255,255,80));
		setLayout(layout);
		
		// The explicit size is one 32-pixel icon square per grid cell.
		setSize(cols*MarkupToolboxButton.ICON_SQUARE_SIDE_LENGTH, rows*MarkupToolboxButton.ICON_SQUARE_SIDE_LENGTH);
		
		for(Action toolboxAction : toolboxActions)
			add(new MarkupToolboxButton(toolboxAction));
		
	
	}
	
}
