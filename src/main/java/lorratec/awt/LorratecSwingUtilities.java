package lorratec.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JCheckBox;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.TableColumnModel;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

import lorratec.om.image.DicomStudyViewer;

/**
 * Swing helpers: focus, menus, sizes of components, and column widths and divider locations kept
 * in the user preferences.
 */
public class LorratecSwingUtilities extends LorratecSwingUtilitiesCommon
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private LorratecSwingUtilities()
	{
	}

	/**
	 * Runs the code on the event dispatch thread: at once when called from it, later otherwise.
	 *
	 * @param runnable the code
	 */
	public static void executeInAwtThread(Runnable runnable)
	{
		// On the event thread the code has finished when this returns; from any other thread it
		// has not even started.
		if (SwingUtilities.isEventDispatchThread())
		{
			runnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Keeps the component from taking the keyboard focus, so that the keys keep going to the
	 * viewer.
	 *
	 * @param component the component
	 */
	public static void disableFocus(Component component)
	{
		component.setFocusable(false);
		// setFocusable keeps the component out of focus traversal; this also stops a mouse click
		// from requesting the focus.
		if (component instanceof JComponent)
		{
			((JComponent) component).setRequestFocusEnabled(false);
		}
	}

	/**
	 * Adds the key listener to the container and to every component inside it.
	 *
	 * @param container the container
	 * @param listener the listener
	 */
	public static void addKeyboardListener(Container container, KeyListener listener)
	{
		container.addKeyListener(listener);
		for (Component child : container.getComponents())
		{
			// Every Swing component is a Container, so the else branch only reaches plain AWT
			// components.
			if (child instanceof Container)
			{
				addKeyboardListener((Container) child, listener);
			}
			else
			{
				child.addKeyListener(listener);
			}
		}
		// The content pane is normally reached through the root pane above; it is handled here
		// only when it is not a descendant. Calling the method again adds the listener a second
		// time.
		if (container instanceof RootPaneContainer
				&& !SwingUtilities.isDescendingFrom(((RootPaneContainer) container).getContentPane(), container))
		{
			addKeyboardListener(((RootPaneContainer) container).getContentPane(), listener);
		}
	}

	/**
	 * On Mac OS the menu bar sits at the top of the screen and is opened without the viewer
	 * having been used first: the enabled state of the actions is computed again each time a menu
	 * of the viewer opens.
	 *
	 * @param viewer the viewer
	 */
	public static void addMacMenuListener(final DicomStudyViewer viewer)
	{
		// The empty default keeps a missing os.name from failing; without a menu bar there is
		// nothing to listen to.
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("mac") || viewer.getJMenuBar() == null)
		{
			return;
		}
		MenuListener listener = new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				if (viewer.getActions() != null)
				{
					viewer.getActions().reevaluateEnabledActions();
				}
			}

			@Override
			public void menuDeselected(MenuEvent e)
			{
				// only the opening of a menu matters
			}

			@Override
			public void menuCanceled(MenuEvent e)
			{
				// only the opening of a menu matters
			}
		};
		JMenuBar bar = viewer.getJMenuBar();
		// One listener shared by the menus present now; menus added to the bar later do not get
		// it.
		for (int i = 0; i < bar.getMenuCount(); i++)
		{
			if (bar.getMenu(i) != null)
			{
				bar.getMenu(i).addMenuListener(listener);
			}
		}
	}

	/**
	 * Releases the references Swing keeps to a window that goes away: the open menu path, the
	 * focus owner, the default button and the tooltips of its components.
	 *
	 * @param window the window
	 */
	public static void swingMemoryLeakHacks(Window window)
	{
		// The menu selection manager is shared, so this closes any open menu, whatever window it
		// belongs to.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component owner = focusManager.getPermanentFocusOwner();
		// The focus owner is cleared only when it lies inside this window; focus elsewhere is left
		// alone.
		if (owner != null && SwingUtilities.isDescendingFrom(owner, window))
		{
			focusManager.clearGlobalFocusOwner();
		}
		if (window instanceof RootPaneContainer)
		{
			JRootPane rootPane = ((RootPaneContainer) window).getRootPane();
			if (rootPane != null)
			{
				rootPane.setDefaultButton(null);
			}
		}
		unregisterTooltips(window);
	}

	private static void unregisterTooltips(Container container)
	{
		for (Component child : container.getComponents())
		{
			// Only components with a tooltip text are unregistered; the walk goes on into every
			// container.
			if (child instanceof JComponent && ((JComponent) child).getToolTipText() != null)
			{
				ToolTipManager.sharedInstance().unregisterComponent((JComponent) child);
			}
			if (child instanceof Container)
			{
				unregisterTooltips((Container) child);
			}
		}
	}

	/**
	 * @return the width the component needs to show the text: the text, the insets and, for check
	 *         boxes and radio buttons, their mark
	 */
	public static int getComponentWidth(JComponent component, String text)
	{
		FontMetrics metrics = component.getFontMetrics(component.getFont());
		Insets insets = component.getInsets();
		// A null text counts as width 0, leaving only the insets and the mark.
		int width = (text == null ? 0 : metrics.stringWidth(text)) + insets.left + insets.right;
		if (component instanceof AbstractButton)
		{
			AbstractButton button = (AbstractButton) component;
			Icon icon = button.getIcon();
			// The look-and-feel mark is used only for check boxes and radio buttons without their
			// own icon; other buttons without an icon add nothing.
			if (icon == null && component instanceof JCheckBox)
			{
				icon = UIManager.getIcon("CheckBox.icon");
			}
			else if (icon == null && component instanceof JRadioButton)
			{
				icon = UIManager.getIcon("RadioButton.icon");
			}
			if (icon != null)
			{
				width += icon.getIconWidth() + button.getIconTextGap();
			}
		}
		return width;
	}

	/**
	 * @return the preferred height of the component
	 */
	public static int getComponentHeight(Component component)
	{
		return component.getPreferredSize().height;
	}

	/**
	 * @return the menu of the bar with the given text, null if none
	 */
	public static JMenu getMenu(String name, JMenuBar menuBar)
	{
		if (menuBar == null || name == null)
		{
			return null;
		}
		for (int i = 0; i < menuBar.getMenuCount(); i++)
		{
			JMenu menu = menuBar.getMenu(i);
			if (menu != null && name.equals(menu.getText()))
			{
				return menu;
			}
		}
		return null;
	}

	/**
	 * @return the item of the menu with the given text, null if none
	 */
	public static JMenuItem getMenuItem(JMenu menu, String name)
	{
		if (menu == null || name == null)
		{
			return null;
		}
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			JMenuItem item = menu.getItem(i);
			if (item != null && name.equals(item.getText()))
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * @return the window, dialog, applet or internal frame holding the component (the component
	 *         itself when it is one), null if none
	 */
	public static RootPaneContainer getRootPaneContainer(Component component)
	{
		if (component instanceof RootPaneContainer)
		{
			return (RootPaneContainer) component;
		}
		return (RootPaneContainer) SwingUtilities.getAncestorOfClass(RootPaneContainer.class, component);
	}

	/**
	 * Removes from every menu of the bar the separators at the top, at the bottom and next to
	 * another separator.
	 *
	 * @param menuBar the menu bar, ignored when null
	 */
	public static void removeUselessMenuSeparators(JMenuBar menuBar)
	{
		if (menuBar == null)
		{
			return;
		}
		for (int i = 0; i < menuBar.getMenuCount(); i++)
		{
			if (menuBar.getMenu(i) != null)
			{
				removeUselessMenuSeparators(menuBar.getMenu(i).getPopupMenu());
			}
		}
	}

	private static void removeUselessMenuSeparators(JPopupMenu popup)
	{
		// Starts true so that separators at the top of the menu are removed as well.
		boolean previousIsSeparator = true;
		for (int i = 0; i < popup.getComponentCount(); i++)
		{
			Component child = popup.getComponent(i);
			boolean isSeparator = child instanceof JPopupMenu.Separator;
			if (isSeparator && previousIsSeparator)
			{
				// Steps back so the component moved into index i is checked too.
				popup.remove(i--);
				continue;
			}
			if (child instanceof JMenu)
			{
				removeUselessMenuSeparators(((JMenu) child).getPopupMenu());
			}
			// Not reached after a removal, so the flag stays true and a whole run of separators
			// collapses into none.
			previousIsSeparator = isSeparator;
		}
		// Runs are already gone, so at most one separator can be left at the bottom.
		int last = popup.getComponentCount() - 1;
		if (last >= 0 && popup.getComponent(last) instanceof JPopupMenu.Separator)
		{
			popup.remove(last);
		}
	}

	/**
	 * Saves the widths of the columns of the table, in model order, in the user preferences of the
	 * class.
	 */
	public static void saveColumnWidthInPreferences(JTable table, Class<?> clazz, String key)
	{
		TableColumnModel columns = table.getColumnModel();
		StringBuilder widths = new StringBuilder();
		for (int i = 0; i < columns.getColumnCount(); i++)
		{
			if (i > 0)
			{
				widths.append(',');
			}
			// Entries follow the view order, each tagged with its model index, e.g.
			// "0:120,2:80,1:60".
			widths.append(columns.getColumn(i).getModelIndex()).append(':').append(columns.getColumn(i).getWidth());
		}
		// Preferences.put rejects keys longer than MAX_KEY_LENGTH and values longer than
		// MAX_VALUE_LENGTH with IllegalArgumentException.
		Preferences.userNodeForPackage(clazz).put(clazz.getSimpleName() + "." + key, widths.toString());
	}

	/**
	 * Gives the columns of the table the widths saved by saveColumnWidthInPreferences.
	 */
	public static void restoreColumnWidthFromPreferences(JTable table, Class<?> clazz, String key)
	{
		String saved = Preferences.userNodeForPackage(clazz).get(clazz.getSimpleName() + "." + key, null);
		if (saved == null || saved.isEmpty())
		{
			return;
		}
		TableColumnModel columns = table.getColumnModel();
		for (String entry : saved.split(","))
		{
			// An entry without ':' or with a non-number throws here; only that entry is skipped,
			// the others are still applied.
			String[] parts = entry.split(":");
			try
			{
				int modelIndex = Integer.parseInt(parts[0].trim());
				int width = Integer.parseInt(parts[1].trim());
				for (int i = 0; i < columns.getColumnCount(); i++)
				{
					// Matching on the model index lets the widths follow the columns whatever
					// their order; columns missing from the saved string keep their width.
					if (columns.getColumn(i).getModelIndex() == modelIndex)
					{
						// Only the preferred width is set, so the table's resize mode can still
						// change the width shown.
						columns.getColumn(i).setPreferredWidth(width);
					}
				}
			}
			catch (RuntimeException e)
			{
				LOGGER.warn("Ignoring the saved column width '" + entry + "' of " + key);
			}
		}
	}

	/**
	 * Saves the divider location of the split pane, as a proportion of its size, in the user
	 * preferences of the class.
	 */
	public static void saveDividerLocationInPreferences(JSplitPane splitPane, Class<?> clazz, String key)
	{
		// The proportion leaves out the divider: width 810, divider 10 and location 200 give 200 /
		// 800 = 0.25.
		double size = splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? splitPane.getWidth()
				: splitPane.getHeight();
		size -= splitPane.getDividerSize();
		// A pane not yet laid out, or smaller than its divider, saves nothing, so the stored
		// proportion is kept.
		if (size > 0)
		{
			Preferences.userNodeForPackage(clazz).putDouble(clazz.getSimpleName() + "." + key,
					splitPane.getDividerLocation() / size);
		}
	}

	/**
	 * Puts the divider of the split pane at the proportion saved by
	 * saveDividerLocationInPreferences, or at the default one.
	 */
	public static void restoreDividerLocationFromPreferences(JSplitPane splitPane, Class<?> clazz, String key,
			double defaultLocation)
	{
		double location = Preferences.userNodeForPackage(clazz).getDouble(clazz.getSimpleName() + "." + key,
				defaultLocation);
		// A stored value outside 0..1 falls back to the default; the default itself is not
		// checked.
		if (location < 0 || location > 1)
		{
			location = defaultLocation;
		}
		// setResizeWeight throws IllegalArgumentException outside 0..1. The weight shares extra
		// space in the same ratio, which keeps the proportion even when setDividerLocation runs
		// before the pane has a size.
		splitPane.setResizeWeight(location);
		splitPane.setDividerLocation(location);
	}

	/**
	 * Puts the divider of the split pane at the saved proportion (or the default one) and saves
	 * the proportion each time the user moves it, so that it does not depend on the size of the
	 * pane.
	 */
	public static void saveSplitPaneDividerLocationInPreferences(final JSplitPane splitPane, final Class<?> clazz,
			final String key, double defaultLocation)
	{
		restoreDividerLocationFromPreferences(splitPane, clazz, key, defaultLocation);
		splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Moves made while the pane is not showing, such as its first layout, are not
				// saved.
				if (splitPane.isShowing())
				{
					saveDividerLocationInPreferences(splitPane, clazz, key);
				}
			}
		});
	}
}
