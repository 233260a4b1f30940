package lorratec.awt.actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import lorratec.awt.AbstractDialog;
import lorratec.awt.IActionProvider;
import lorratec.awt.JLargeMenu;
import lorratec.util.Condition;
import lorratec.util.VectorUtilities;

/**
 * This Action is designed to represent a group a actions,
 * in order to define a subset of menus.
 */

public class ActionGroup extends Action implements IActionProvider 
{
    /**
     * A list of actions the user can choose from
     */
    private List<Action> actions= new ArrayList<Action>();

    private Component parent= null;
	
    /**
     * A click position when right clicking a viewer.
     * When not null, a popup menu will appear at that position.
     * If null and the last button used (lastButtonUsed) is visible,
     * a menu next to the button.
     */
	private Point lastClickPosition= null;

	public ActionGroup(String id, List<Action> actions, String name, String iconFile, Component parent)
	{
		super(id, name, iconFile);
		this.parent= parent;
		// A null list keeps the empty default list; a given list is used as is, not copied, so
		// later changes by the caller show up here.
		if (actions != null) this.actions= actions;
	}

	public ActionGroup(String id, List<Action> actions, String name, Component parent)
	{
		super(id, name);
		this.parent= parent;
		if (actions != null) this.actions= actions;
	}

	protected ActionGroup(String id, List<Action> actions, Component parent)
	{
		super(id);
		this.parent= parent;
		if (actions != null) this.actions= actions;
	}
	
	protected void addActions(List<? extends Action> actionsToAdd)
	{
		actions.addAll(actionsToAdd);
	}
    public void addAction(Action action)
    {
        actions.add(action);
    }
	protected void removeAction(Action action)
	{
		actions.remove(action);
	}
	protected void clear()
	{
		actions.clear();
	}

	public void actionPerformed(ActionEvent e)
	{
		// A group that contains itself would recurse forever in isValid and isActionEnabled, so
		// this is refused early.
		if (getActions().contains(this)) {
			throw new IllegalArgumentException("ActionGroup is part of its actions");
		}
		
		final JPopupMenu menu= new JPopupMenu();
		// Nothing is shown when the group is invalid or no item could be added.
		if (addActionsToMenu(getActions(), menu))
		{
			// A last button used more than 20 seconds ago is not taken into account
			Calendar timeout = Calendar.getInstance();
            // Older than this, the stored button no longer anchors the popup.
            timeout.add(Calendar.SECOND, -20);					
			if (lastClickPosition!= null)
			{
				// A recorded click wins and is used once only, centred vertically on the click
				// point. Invoker is lastButtonUsed, which may be null.
				showPopup(menu,
						  lastButtonUsed,
						  lastClickPosition.x,
						  lastClickPosition.y - (menu.getPreferredSize().height / 2));
				lastClickPosition= null;
			} 
			else if (lastButtonUsed != null
					 && lastButtonUsed.isVisible()
					 && lastButtonUsedTime.after(timeout))
                    
			{
				// Shown at the button's right edge, centred vertically on its bottom edge, then
				// cleared so it is used once only.
				showPopup(menu,
						  lastButtonUsed,
						  lastButtonUsed.getSize().width,
						  lastButtonUsed.getSize().height - (menu.getPreferredSize().height / 2));
				lastButtonUsed= null;
			}
			else
			{
				if (parent != null)
				{
					if (parent instanceof Window)
						AbstractDialog.positionRelativeToOwner(menu, parent);
					else
						AbstractDialog.positionRelativeToOwner(SwingUtilities.getWindowAncestor(parent), menu);
					Point location= menu.getLocation();
					// The menu is placed in screen coordinates, but show() expects coordinates
					// relative to the invoker.
					SwingUtilities.convertPointFromScreen(location, parent);
					showPopup(menu, parent, location.x, location.y);
				}
				else
				{
					AbstractDialog.positionRelativeToScreen(menu);
					showPopup(menu, null, menu.getLocation().x, menu.getLocation().y);
				}
			}
		}
	}
	/**
	 * Shows a popup menu.
	 */
	public void showPopup(Point p, Component parent)
	{
		if (getActions().contains(this)) {
			throw new IllegalArgumentException("ActionGroup is part of its actions");
		}
		
		final JPopupMenu menu= new JPopupMenu();
		if (addActionsToMenu(getActions(), menu)) showPopup(menu, parent,  p.x,  p.y);
	}
	
	protected void showPopup(JPopupMenu menu, Component invoker, int x, int y)
	{
		menu.show(invoker, x, y);
	}
	
	/**
	 * Get a menu.
	 */
	public JMenuItem getMenuItem()
	{
		List<? extends Action> actionsToAdd= getActions();                
		
		if (actionsToAdd.contains(this)) {
			throw new IllegalArgumentException("ActionGroup is part of its actions");
		}
		
		// Only valid sub-actions count; the menu is returned only if at least one remains and the
		// group itself is valid.
		actionsToAdd= VectorUtilities.collect(actionsToAdd, new Condition<Action>()
		{
			public boolean test(Action object)
			{
				return object.isValid();
			}
		});
		
		// Build an ActionListMenu item
		ActionGroupMenu subMenu= new ActionGroupMenu();
		
        return ((!actionsToAdd.isEmpty() && isValid()) ? subMenu : null);
	}
	
	/**
	 * A hook to dynamically change the menu items values.
	 * More powerful and simpler than defining ActionListGroup.
	 */
	protected void recomputeSubActionList()
	{
		
	}
		
	public class ActionGroupMenu extends JLargeMenu
	{
		public ActionGroupMenu()
		{
			super(ActionGroup.this.getName());
			addMenuListener(new MenuListener() 
				{
					public void menuSelected(MenuEvent e)
					{
						// Rebuilt each time the menu opens, so the contents follow the current
						// action list and validity.
						removeAll();
	
						ActionGroup.this.recomputeSubActionList();
						addActionsToMenu(getActions(), ActionGroupMenu.this);
	
						// Refresh the enabled state of each item
						for (int i= 0; i < getMenuComponentCount(); i++)
						{
							Component comp= getMenuComponent(i);
							if (comp instanceof ActionComponent)
							{
								Action theAction= ((ActionComponent) comp).getTheAction();
								if (theAction != null)
								{
									// The items' enabled state is read straight from each action's
									// isActionEnabled, not from the button model.
									comp.setEnabled(theAction.isActionEnabled());
								}
							}
						}	
					}
				
					public void menuDeselected(MenuEvent e)
					{
						// ignore deselection as we don't need this
					}
					
					public void menuCanceled(MenuEvent e)
					{
						// ignore cancellation as we don't need this
					}					
							
				});		
		}
	
		public ActionGroup getActionGroup()
		{
			return ActionGroup.this;
		}
		
		/**
		 * Recalculate the menu items displayed.
		 */
		public void recomputeSubActionList()
		{
			ActionGroup.this.recomputeSubActionList();
			// Items are added without removeAll first, so calling this on a filled menu adds them
			// again.
			addActionsToMenu(getActions(), this);
		}				
	}
	/**
	 * Adds all the actions and new Controller (menuItem) as children to the menu.
	 * Use this whenever you want to append action list items to a menu or popup menu.
     * Also reevaluates the enabled state of this group.
	 */
	private boolean addActionsToMenu(List<? extends Action> actionsToAdd, Container subMenu)
	{
		Action previousAction= null;
		Vector menuItems= new Vector();
		for (Action action : actionsToAdd)
		{
			// A separator is added only between items, never before the first one; an item that is
			// invalid still gets added, but with no separator.
			if (action.isValid()
				&& ((previousAction!= null &&
					 action instanceof ActionGroupItem &&
					 ((ActionGroupItem) action).addSeparatorBefore()) ||
					(previousAction!= null &&
					 previousAction instanceof ActionGroupItem &&
					 ((ActionGroupItem) previousAction).addSeparatorAfter())))
			{
				menuItems.add(ActionList.getSeparatorObject());
			}
			menuItems.add(action);
			previousAction= action;
		}
		
		// Add the action
		if (isValid() && ActionList.addActionsToMenu(subMenu, menuItems))
		{
            // Adding items refreshes the group's own enabled state.
            reevaluateEnabledAction();
		
			// Collect the menu items that were added
			List<JMenuItem> items = new ArrayList<JMenuItem>();
			
			if (subMenu instanceof JMenu)
			{
				JMenu menu= (JMenu) subMenu;
				for (int i= 0; i < menu.getItemCount(); i++)
				{
					JMenuItem submenuItem= menu.getItem(i);
					items.add(submenuItem);
				}
			}
			else if (subMenu instanceof JPopupMenu)
            {
                Component[] components = subMenu.getComponents();
                for (Component component : components)
                {
                    if (component instanceof JMenuItem)
                    {
                        items.add((JMenuItem) component);
                    }
                }				
            }

			// However, the name on the menu must be the one provided by the Action !
			for (JMenuItem submenuItem : items)
			{
				if (	(submenuItem instanceof ActionComponent)
					&&	(submenuItem instanceof AbstractButton) )
				{
					Action theAction= ((ActionComponent) submenuItem).getTheAction();
					if (theAction != null && theAction instanceof ActionGroupItem)
					{
						String submenuItemName= ((ActionGroupItem) theAction).getSubmenuItemName();
						if (submenuItemName != null)
						{
							((AbstractButton) submenuItem).setText(submenuItemName);
						}
					}
				}
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * An Action is not valid if all of it's ActionListItems aren't valid.
	 */
	public boolean isValid()
	{
		if (getActions().contains(this)) {
			throw new IllegalArgumentException("ActionGroup is part of its actions");
		}
		
			// Valid when at least one sub-action is valid, so an empty group is never valid.
			return VectorUtilities.atLeastOne(getActions(), new Condition<Action>()
		{
			public boolean test(Action object)
			{
				return object.isValid();
			}
		});
	}
	
	/**
	 * An empty group is disabled, because no action can be enabled.
	 */
	public synchronized boolean isActionEnabled()
	{
		if (getActions().contains(this)) {
			throw new IllegalArgumentException("ActionGroup is part of its actions");
		}
		
			// enabled if at least one of the actions is enabled
		return VectorUtilities.atLeastOne(getActions(), new Condition<Action>() {
				public boolean test(Action object)
				{
					return object.isActionEnabled();
				}
			});
	}
	
	/**
	 * @see lorratec.awt.actions.Action#getToolbarButton()
	 */
	public AbstractButton getToolbarButton()
	{
		final AbstractButton button= super.getToolbarButton();
		ActionListener listener= new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Records the press so actionPerformed can anchor the popup next to this
					// button for 20 seconds.
					lastButtonUsed= button;
					lastButtonUsedTime= Calendar.getInstance();
				}
			};
			
		if (button != null)
		{
			button.addAncestorListener( new AncestorListener()
			{
				public void ancestorAdded(AncestorEvent event)
				{	
					// Added only while the button is on screen and removed when it leaves, so
					// re-adding it does not register the listener twice.
					button.addActionListener(listener);
				}
				public void ancestorRemoved(AncestorEvent event)
				{
					button.removeActionListener(listener);
				}					
				public void ancestorMoved(AncestorEvent event) 
				{
				}
			});
		}
		return button;
	}

	/**
	 * When a request is made for showing this menu, notice this position;
	 * it will be used to position correctly the popup.
	 * @param currentPoint
	 */
	public void setLastClickPosition(Point currentPoint)
	{
		// Null clears it; actionPerformed also clears it after one use.
		lastClickPosition= currentPoint;
	}

	public Point getLastClickPosition()
	{
		return lastClickPosition;
	}
    
    public List<? extends Action> getActions()
    {
        // The internal list itself is returned, so callers can change the group's contents through
        // it.
        return actions;
    }    
}
