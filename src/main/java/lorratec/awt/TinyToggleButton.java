/*
 * Toggle button drawn with no margin, no opaque background and no border, showing the border only
 * while the mouse is over it, and never taking keyboard focus. Every constructor calls makeTiny
 * after the superclass constructor, so a new constructor must do the same to get this look.
 */
package lorratec.awt;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * Small, Tiny button.
 */
public class TinyToggleButton extends JToggleButtonWithTooltip
{

	protected TinyToggleButton()
	{
		makeTiny();
	}

	public TinyToggleButton(Icon icon)
	{
		super(icon);
		makeTiny();
	}

	public TinyToggleButton(String text)
	{
		super(text);
		makeTiny();

	}

	private void makeTiny()
	{
		setBorderPainted(false);
		setMargin(new Insets(0, 0, 0, 0));
		addMouseListener(new MyMouseListener());
		setOpaque(false);
	}

	/**
	 * The Class TinyToggleButton.MyMouseListener.
	 */
	private class MyMouseListener extends MouseAdapter
	{

		/**
		 * Instantiates a new my mouse listener.
		 */
		public MyMouseListener()
		{
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseEntered(MouseEvent e)
		{
			setBorderPainted(true);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseExited(MouseEvent e)
		{
			setBorderPainted(false);
		}
	}

	/**
	 * Returning false keeps the button out of focus traversal whatever setFocusable was given.
	 */
	@Override
	public boolean isFocusable()
	{
		return false;
	}
}
