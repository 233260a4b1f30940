package lorratec.awt;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Small, Tiny button.
 */
public class TinyButton extends JButton
{

	/**
	 * Every constructor ends with makeTiny so all buttons look and behave alike regardless of
	 * source.
	 */
	protected TinyButton()
	{
		makeTiny();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.JButton#JButton(javax.swing.Icon)
	 */
	public TinyButton(Icon icon)
	{
		super(icon);
		makeTiny();
	}

	/**
	 * Button from action.
	 * 
	 * @param action
	 */
	public TinyButton(AbstractAction action)
	{
		super(action);
		// Shows only the action's small icon and uses its long description as tooltip; text is
		// cleared so the button stays icon-sized.
		setIcon((Icon) action.getValue("SmallIcon"));
		setToolTipText((String) action.getValue("LongDescription"));
		setText(null);
		makeTiny();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.JButton#JButton(java.lang.String, javax.swing.Icon)
	 */
	public TinyButton(String text, Icon icon)
	{
		super(text, icon);
		makeTiny();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.JButton#JButton(java.lang.String)
	 */
	public TinyButton(String text)
	{
		super(text);
		makeTiny();
	}

	/**
	 * setup it.
	 */
	private void makeTiny()
	{
		// No border or margin at rest; the border appears only while the mouse hovers, see
		// MyMouseListener.
		setBorderPainted(false);
		setMargin(new Insets(0, 0, 0, 0));
		addMouseListener(new MyMouseListener());
		setOpaque(false);
	}

	/**
	 * The Class TinyButton.MyMouseListener.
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

	@Override
	public boolean isFocusable()
	{
		// Never takes keyboard focus, so clicking it leaves focus on the current editor.
		return false;
	}
}
