package lorratec.awt;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;

/**
 * Base of the cell editors of the suite: the listener bookkeeping of AbstractCellEditor, and an
 * edit started by the mouse only after a given number of clicks.
 */
public abstract class LorratecAbstractCellEditor extends AbstractCellEditor
{
	private int clickCountToStart = 1;

	/**
	 * @param count the number of clicks needed to start editing with the mouse
	 */
	public void setClickCountToStart(int count)
	{
		this.clickCountToStart = count;
	}

	public int getClickCountToStart()
	{
		return clickCountToStart;
	}

	/**
	 * A mouse event starts the edit only with enough clicks; other events always do.
	 */
	@Override
	public boolean isCellEditable(EventObject event)
	{
		if (event instanceof MouseEvent)
		{
			// With the default 1 any click starts the edit, 2 needs a double click; 0 or less lets
			// every mouse event start it.
			return ((MouseEvent) event).getClickCount() >= clickCountToStart;
		}
		return true;
	}
}
