package lorratec.awt.actions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lorratec.awt.GBC;
import lorratec.util.Language;

/**
 * A toolbar showing actions grouped by category. The actions come from an action list, described
 * by strings like "[CATEGORY]id1,id2;[OTHER]id3" (see {@link ActionList#parseRegroupedActionsString(String)}).
 * Groups added as configurable can be changed by the user through the popup menu when the toolbar
 * is customisable; listeners are then told the new layout.
 */
public class ActionsToolbar extends JToolBar
{

	/** The size of the buttons when the look and feel gives none. */
	public static final Dimension DEFAULT_BUTTON_DIMENSION = new Dimension(66, 72);

	/** The category of actions added without one. */
	public static final String DEFAULT_CATEGORY = "DEFAULT";

	/** Number of buttons side by side across a toolbar. */
	private static final int BUTTONS_ACROSS = 2;

	/** The actions offered in the popup menu of the buttons. */
	protected ActionList popupActionList = new ActionList();

	/**
	 * May be null: addAnActionToMapping then does nothing, and configure offers only the shown
	 * actions.
	 */
	private final ActionList allActions;
	private Component owner;

	private boolean customisable = false;
	private boolean textDisplayed = true;
	private Dimension customDimension = null;

	/** Every action shown, by category, in display order. */
	private final Map<String, List<Action>> categories = new LinkedHashMap<String, List<Action>>();
	/** The categories the user may change. */
	private final Set<String> configurableCategories = new HashSet<String>();

	private final List<IActionsToolbarListener> listeners = new ArrayList<IActionsToolbarListener>();

	/** The grid position of the next component. */
	private int nextCell = 0;

	/**
	 * @param actions the actions the toolbar can show, may be null
	 * @param owner the frame or component the toolbar belongs to, may be null
	 */
	public ActionsToolbar(ActionList actions, Component owner)
	{
		this.allActions = actions;
		this.owner = owner;
		setLayout(new GridBagLayout());
		// Only a Boolean value of this look-and-feel key is used; otherwise the JToolBar default
		// stays.
		Object opaque = UIManager.get("Lorratec.Toolbar.opaque");
		if (opaque instanceof Boolean)
		{
			setOpaque((Boolean) opaque);
		}
		// The configure action is always in the popup list, but it is valid only while the toolbar
		// is customisable.
		popupActionList.addAction(new ConfigureToolbarsAction(new ConfigureToolbarsAction.IToolbarProvider()
		{
			@Override
			public ActionsToolbar getToolbar()
			{
				return ActionsToolbar.this;
			}
		}));
	}

	/**
	 * Gives a button the look of the toolbar buttons: text under the icon, no focus.
	 *
	 * @param button the button
	 * @param iconOnly true when the button paints only its icon, so that it needs no margin
	 */
	public static void changeSwingProperties(AbstractButton button, boolean iconOnly)
	{
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setFocusable(false);
		button.setRolloverEnabled(true);
		if (iconOnly)
		{
			button.setMargin(new Insets(0, 0, 0, 0));
		}
	}

	/**
	 * @return the list the toolbar actions are taken from
	 */
	public ActionList getAllActions()
	{
		return allActions;
	}

	/**
	 * @return the frame or component the toolbar belongs to
	 */
	public Component getOwner()
	{
		return owner;
	}

	/**
	 * @param owner the frame or component the toolbar belongs to
	 */
	public void setOwner(Component owner)
	{
		this.owner = owner;
	}

	/**
	 * @return the actions offered in the popup menu of the buttons
	 */
	public ActionList getPopupMenuActionList()
	{
		return popupActionList;
	}

	public boolean isCustomisable()
	{
		return customisable;
	}

	public void setCustomisable(boolean customisable)
	{
		this.customisable = customisable;
	}

	/**
	 * @return whether the buttons show their text under the icon
	 */
	public boolean areTextDisplayed()
	{
		return textDisplayed;
	}

	/**
	 * Shows or hides the text of the buttons, rebuilding them.
	 */
	public void setTextDisplayed(boolean textDisplayed)
	{
		if (this.textDisplayed != textDisplayed)
		{
			this.textDisplayed = textDisplayed;
			// The buttons are rebuilt only when the setting really changes.
			rebuild();
		}
	}

	/**
	 * Sets the size of the buttons, rebuilding them.
	 */
	public void setCustomDimension(Dimension dimension)
	{
		this.customDimension = dimension;
		// The buttons are always rebuilt. A null dimension goes back to the look-and-feel size or
		// the default.
		rebuild();
	}

	/**
	 * @return the size given to the buttons
	 */
	public Dimension getButtonDimension()
	{
		if (customDimension != null)
		{
			return customDimension;
		}
		Dimension size = UIManager.getDimension("Lorratec.Toolbar.size");
		// Order of precedence: custom size, then look and feel, then 66x72.
		return size != null ? size : DEFAULT_BUTTON_DIMENSION;
	}

	public void addChangeListener(IActionsToolbarListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(IActionsToolbarListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * @return every action shown, in display order
	 */
	public List<Action> getActions()
	{
		List<Action> result = new ArrayList<Action>();
		for (List<Action> list : categories.values())
		{
			result.addAll(list);
		}
		return result;
	}

	/**
	 * @return every action shown, by category
	 */
	public Map<String, List<Action>> getActionsRegroupement()
	{
		// The map and the lists are copied, so callers can change them without touching the
		// toolbar; the actions are shared.
		return copy(categories, null);
	}

	/**
	 * @return the actions of the categories the user may change, by category
	 */
	public Map<String, List<Action>> getConfigurableActionsRegroupement()
	{
		return copy(categories, configurableCategories);
	}

	private static Map<String, List<Action>> copy(Map<String, List<Action>> map, Set<String> only)
	{
		Map<String, List<Action>> result = new LinkedHashMap<String, List<Action>>();
		for (Map.Entry<String, List<Action>> entry : map.entrySet())
		{
			if (only == null || only.contains(entry.getKey()))
			{
				result.put(entry.getKey(), new ArrayList<Action>(entry.getValue()));
			}
		}
		return result;
	}

	/**
	 * Removes every button and forgets the actions shown.
	 */
	public void removeAllToolbarComponents()
	{
		removeAll();
		categories.clear();
		// The configurable marks are forgotten too, so re-adding must pass the flag again.
		configurableCategories.clear();
		nextCell = 0;
	}

	/**
	 * Adds the actions described by the string, looked up in the action list.
	 *
	 * @param actionsIds the string "[CATEGORY]id1,id2;[OTHER]id3"
	 * @param configurable whether the user may change these groups; they are then set apart by a
	 *        separator
	 */
	public void addAnActionToMapping(String actionsIds, boolean configurable)
	{
		if (allActions != null)
		{
			addActionsToTheirCategory(allActions.parseRegroupedActionsString(actionsIds), configurable);
		}
	}

	/**
	 * Adds the actions, category by category.
	 *
	 * @param actionsByCategory the actions by category, may be null
	 * @param configurable whether the user may change these groups; they are then set apart by a
	 *        separator
	 */
	public void addActionsToTheirCategory(Map<String, List<Action>> actionsByCategory, boolean configurable)
	{
		if (actionsByCategory == null)
		{
			return;
		}
		for (Map.Entry<String, List<Action>> entry : actionsByCategory.entrySet())
		{
			if (configurable)
			{
				// There is one separator before each configurable category, but none as the very
				// first component.
				addSeparatorCell();
				configurableCategories.add(entry.getKey());
			}
			for (Action action : entry.getValue())
			{
				// Actions of a category already shown are appended to its list but placed after
				// the last cell. The grid follows the map order again only after a rebuild.
				addAnAction(action, entry.getKey());
			}
		}
	}

	/**
	 * Adds one action in the default category.
	 *
	 * @param action the action
	 * @param configurable whether the user may change this group
	 */
	public void addAnActionToDefaultCategory(Action action, boolean configurable)
	{
		if (configurable)
		{
			configurableCategories.add(DEFAULT_CATEGORY);
		}
		addAnAction(action, DEFAULT_CATEGORY);
	}

	private void addAnAction(Action action, String category)
	{
		List<Action> list = categories.get(category);
		if (list == null)
		{
			list = new ArrayList<Action>();
			categories.put(category, list);
		}
		list.add(action);
		AbstractButton button = action.getToolbarButton();
		if (button != null)
		{
			// Buttons take the size current when they are added, which is why size changes
			// rebuild.
			button.setPreferredSize(getButtonDimension());
			if (!textDisplayed)
			{
				button.setText(null);
			}
			// An action without a button still counts in its category but takes no cell.
			addAContainer(button, nextCell, category);
		}
	}

	/**
	 * Puts a component at the given place of the toolbar; overridden by toolbars with their own
	 * layout.
	 *
	 * @param comp the button
	 * @param index the place of the button
	 * @param category the category of its action
	 */
	public void addAContainer(Component comp, int index, String category)
	{
		comp.addMouseListener(new ActionToolbarPopupListener(this));
		add(comp, cell(index).setFill(GBC.BOTH));
		// nextCell advances only here, so an override that does not call this gets the same index
		// every time.
		nextCell = index + 1;
	}

	private void addSeparatorCell()
	{
		// No separator at the start, nor under a layout other than the grid.
		if (getComponentCount() == 0 || !(getLayout() instanceof GridBagLayout))
		{
			return;
		}
		// a separator takes a whole line across the toolbar
		if (nextCell % BUTTONS_ACROSS != 0)
		{
			// A separator starts a new line. With 2 across, nextCell 5 moves to 6, the separator
			// takes 6 and 7, and the next button goes to 8.
			nextCell += BUTTONS_ACROSS - nextCell % BUTTONS_ACROSS;
		}
		boolean vertical = getOrientation() == SwingConstants.VERTICAL;
		// The separator crosses the line of buttons: horizontal in a vertical toolbar, spanning
		// both cells of the row.
		JSeparator separator = new JSeparator(vertical ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL);
		add(separator, cell(nextCell).setSpan(vertical ? BUTTONS_ACROSS : 1, vertical ? 1 : BUTTONS_ACROSS)
				.setFill(GBC.BOTH).setInsets(2));
		nextCell += BUTTONS_ACROSS;
	}

	/**
	 * The buttons fill lines of BUTTONS_ACROSS cells: rows of a vertical toolbar, columns of a
	 * horizontal one.
	 */
	private GBC cell(int index)
	{
		int line = index / BUTTONS_ACROSS;
		int across = index % BUTTONS_ACROSS;
		if (getOrientation() == SwingConstants.VERTICAL)
		{
			return new GBC(across, line);
		}
		return new GBC(line, across);
	}

	/**
	 * Shows the given configurable actions in place of the current ones and tells the listeners.
	 *
	 * @param newActions the configurable actions, by category
	 * @param saveInProperties whether listeners should save the new layout
	 */
	public void changeActions(Map<String, List<Action>> newActions, boolean saveInProperties)
	{
		// The fixed categories are copied first, since removeAllToolbarComponents clears the map.
		Map<String, List<Action>> fixed = copy(categories, null);
		fixed.keySet().removeAll(configurableCategories);
		removeAllToolbarComponents();
		// Fixed groups go first, so the user's groups always follow them.
		addActionsToTheirCategory(fixed, false);
		addActionsToTheirCategory(newActions, true);
		revalidate();
		repaint();
		// A copy is iterated, so a listener may remove itself while being told.
		for (IActionsToolbarListener listener : new ArrayList<IActionsToolbarListener>(listeners))
		{
			listener.onActionsChanged(newActions, saveInProperties);
		}
	}

	/**
	 * Opens the configuration dialog for the configurable actions and applies the result.
	 */
	public void configure()
	{
		// The window is the owner itself, else the owner's window, else the toolbar's own.
		Window window = owner == null ? SwingUtilities.getWindowAncestor(this)
				: owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		// When the window is not a Frame, the dialog gets no owner.
		Frame frame = window instanceof Frame ? (Frame) window : null;
		String current = ActionList.generateToolbarActionProperty(getConfigurableActionsRegroupement());
		ActionList available = allActions != null ? allActions : new ActionList(getActions());
		ToolbarConfigurationGui gui = new ToolbarConfigurationGui(frame, available, current, null, null, null, true);
		gui.setTitle(Language.translate("Configure toolbar"));
		gui.setVisible(true);
		// Only an OK result is applied, and it is always marked for saving.
		if (gui.isOk())
		{
			changeActions(gui.getResultActions(), true);
		}
	}

	private void rebuild()
	{
		// An empty toolbar has nothing to rebuild.
		if (categories.isEmpty())
		{
			return;
		}
		Map<String, List<Action>> all = copy(categories, null);
		Set<String> configurable = new HashSet<String>(configurableCategories);
		removeAllToolbarComponents();
		for (Map.Entry<String, List<Action>> entry : all.entrySet())
		{
			// Categories are re-added one by one, keeping their order and each one's configurable
			// flag, so separators return in the same places.
			Map<String, List<Action>> one = new LinkedHashMap<String, List<Action>>();
			one.put(entry.getKey(), entry.getValue());
			addActionsToTheirCategory(one, configurable.contains(entry.getKey()));
		}
		revalidate();
		repaint();
	}
}
