/*
 * Makes keyboard focus traversal select the whole text of a JTextField when it gains focus. Both
 * traversal overrides first let the default manager move focus, then call onFocusChanged. That
 * method waits for a later event-queue turn before reading the new focus owner.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Window;

import javax.swing.DefaultFocusManager;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.util.System_Out_Display;

/**
 * FocusManager helper with extra code (see {@link #onFocusChanged(java.awt.Component)})
 */
public class LorratecFocusManager extends DefaultFocusManager
{
	/**
	 * Used only to decide whether the lost-focus message is recorded.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.swing.DefaultFocusManager#focusNextComponent(java.awt.Component)
	 */
	@Override
	public void focusNextComponent(Component originalComp)
	{
		super.focusNextComponent(originalComp);
		// Only forward traversal records the lost-focus message, and only when debug logging is
		// enabled.
		if (LOGGER.isDebugEnabled())
			System_Out_Display.addSaveMsg("Component lost focus: " +
				originalComp);

		onFocusChanged(originalComp);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.swing.DefaultFocusManager#focusPreviousComponent(java.awt.Component)
	 */
	@Override
	public void focusPreviousComponent(Component originalComp)
	{
		super.focusPreviousComponent(originalComp);
		onFocusChanged(originalComp);
	}

	private void onFocusChanged(Component originalComp)
	{
		// Select all text on refresh.. only for JTextFields at the moment!
		final Window windowForComponent = SwingUtilities.windowForComponent(originalComp);
		// The focus owner is read in a later event-queue task because the traversal just requested
		// may not have moved focus yet, so reading it now could return the old component.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// The window comes from the component that lost focus, so the new owner is looked
				// up in that same window; a null owner means nothing is selected.
				Component newComp = windowForComponent.getFocusOwner();
				if (newComp != null && newComp instanceof JTextField)
				{
					((JTextField) newComp).selectAll();
				}
			}
		});
	}

}
