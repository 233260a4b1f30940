package lorratec.awt.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;

import lorratec.awt.LorratecSwingUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecKeyStroke;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.properties.IFunctionProperties;
import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * The Class ActionList.
 */
public class ActionList implements java.beans.PropertyChangeListener, IStringProperties, IEventProducer 
{
	/**
	 * One logger shared by every instance.
	 */
	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The default separator. */
	private static Object separator = new Object();

	/** Actions list. */
	protected Vector<Action> actions = new Vector<Action>();

	/** Accelerators list. */
	private Hashtable<KeyStroke,Action> accelerators = new Hashtable<KeyStroke,Action>();

    /**
     * Keystrokes set through custom accelerators, kept apart from defaults so a default cannot
     * reuse a key a custom accelerator holds.
     */
    private Hashtable<KeyStroke,Action> customAccelerators = new Hashtable<KeyStroke,Action>();
    
	/**
	 * Default keystrokes that no custom accelerator held when they were registered.
	 */
	private Hashtable<KeyStroke,Action> defaultAccelerators = new Hashtable<KeyStroke,Action>();


	private DefaultEventProducer eventProducer = new DefaultEventProducer();


	/** Reevaluation lock. */
	private Object reevaluationLock = new Object();

	/** Reevaluation timer*/
    private Timer reevaluationTimer = null;

    /** Reevaluation delay*/
    private int reevaluationTimerDelay = 100;

     /** is in adjusting mode */
    private boolean isAdjusting = false;

    /** modified while in adjusting mode */
    private boolean isModifiedWhileAdjusting = false;


	/**
	 * Construct an empty list of Actions.
	 */ 
	public ActionList() {
	}

	/**
	 * Construct a list of Actions.
	 *
	 * @param actionsToAdd List of actions to add.
	 */ 
	public ActionList(Collection<? extends Action> actionsToAdd) {
		addActions(actionsToAdd);
	}

	/**
	 * Return true if this list contains the action.
	 *
	 * @param action Action in test.
	 * @return Return true if this list contains the action.
	 */ 
	public boolean containsAction(Action action) {
		return actions.contains(action);
	}

	/**
	 * Returns action count.
	 *
	 * @return Action count.
	 */ 
	public int size() {
		return actions.size();
	}


	/**
	 * Return the action at the specific index.
	 *
	 * @param index Index requierd.
	 * @return Element at the specific index.
	 */ 
	public Action elementAt(int index) {
		return actions.elementAt(index);
	}

	/**
	 * Add a new action to the list.
	 *
	 * @param action New Action.
	 */
	public void addAction(Action action) {
		// The default is registered before the custom accelerator, so for a shared key the custom
		// action is what stays in the accelerator table.
		actions.addElement(action);

		// Updates the list of accelerators
		onNewAccelerator(action, null, action.getDefaultAccelerator(), "DefaultAccelerator");
		onNewAccelerator(action, null, action.getCustomAccelerator(), "CustomAccelerator");

		// Later custom accelerator changes reach this list through propertyChange; only changes
		// made after this call are seen.
		action.addPropertyChangeListener(this);
	}


	/**
	 * Add a list of new actions to the list.
	 * @param actionsToAdd Collection of actions to add.
	 */
	public void addActions(Collection<? extends Action> actionsToAdd) {
		if (actionsToAdd!=null) {
			for (Action action : actionsToAdd) {
				addAction(action);
			}
		}
	}
	
	/**
	 * Add a list of new actions to the list makin sure that there is no duplication of ID.
	 * @param actionsToAdd Collection of actions to add.
	 */
	public void addActionsWithoutDuplicate(Collection<? extends Action> actionsToAdd) {
		// Duplicates are found with contains, that is by equals on the action, not by comparing
		// ids.
		for (Action action : actionsToAdd) {
			if (! actions.contains(action)) {
				addAction(action);
			}
		}
	}

	
	/**
	 * Update the list of actions from the given list. Args given in the list is destroyed after this operation.
	 * @param actionList Given action list.
	 */
	public void updateActions(ActionList actionList) {
		// Adjusting mode holds back the event from each removal so listeners get a single
		// ActionListModifiedEvent when the update ends.
		setIsAdjusting(true);
		List<Action> actionsToRemove = new ArrayList<Action>();

		// Remove unnecessary items.
		for (Action action : actions) {
			if (actionList.getAction(action.getId())==null) {
				actionsToRemove.add(action);
			}
		}
		for (Action action : actionsToRemove) {
			removeAction(action);
		}

		// Add new actions and remove them from the old list.
		for (Action action : new Vector<Action>(actionList.actions)) {
			if (getAction(action.getId())==null) {
				addAction(action);
				// Actions moved into this list are removed from the given one so the cleanup below
				// only frees those left behind, those whose id was already present here.
				actionList.actions.remove(action);
			}
		}


		// Free the memory for the old list.
		for (Action action : actionList.getActions()) {
			action.cleanMemory();
		}
		setIsAdjusting(false);
	}

	/**
	 * Remove an action from the list.
	 *
	 * @param action Action to remove.
	 */
	protected void removeAction(Action action) {
		action.removePropertyChangeListener(this);
		onNewAccelerator(action, action.getCustomAccelerator(), null, "CustomAccelerator");
		onNewAccelerator(action, action.getDefaultAccelerator(), null, "DefaultAccelerator");
		actions.remove(action);
		fireEvent(new ActionListModifiedEvent(this));
	}

	/**
	 * Return an action with the given id.
	 *
	 * @param id The id of the looked for action
	 * @return The action with the id, null if nothing found
	 */
	public Action getAction(String id) {
		// Ids match ignoring case and the first match wins; a null id throws before the try block.
		String lowerId = id.toLowerCase();
		if (actions != null) {
			try {
				Iterator iterator = actions.iterator();
				while(iterator.hasNext()) {
					Action action = (Action)iterator.next();
					if (action.getId().toLowerCase().equals(lowerId)) {
						return action;
					}
				}
			}
			catch (Throwable t) {
				LOGGER.error("Cannot get the action with the id : "+id, t);
			}
		}
		return null;
	}


	/**
	 * Return the action with the given accelerator.
	 *
	 * @param keystroke Keystroke.
	 * @return Action with the given accelerator.
	 */ 
	public Action getAction(KeyStroke keystroke) {
		return accelerators.get(keystroke);
	}	

	/**
	 * Add the list of actions to the menu.
	 *
	 * @param menu Menu to feed.
	 * @param actionList String representing a list of actions, coma separated.
	 * @return True if some actions have been added to the menu.
	 */ 
	public boolean addActionsToMenu(Container menu, String actionList) {
		// Action ids that cannot be found are dropped, so the menu only gets known actions and
		// separators.
		Vector actionsToAdd = parseActionProperty(actionList); 
		return addActionsToMenu(menu, actionsToAdd); 
	}



	/**
	 * Add the list of actions to the menu.
	 *
	 * @param menu Menu to feed.
	 * @param actions Actions.
	 * @return True if some actions have been added to the menu.
	 */ 
	public static boolean addActionsToMenu(Container menu, List actions) {
		Object elt;
		boolean eltsAdded = false;
		// Separators in a row collapse into one; a leading separator is still added because the
		// flag starts false.
		boolean isSeparatorAdded = false;

		// Add elements
		for (Object s : actions) {
			elt = s;
			if (elt==getSeparatorObject()) {
				if (! isSeparatorAdded) {
					// Only JMenu and JPopupMenu get a separator; for other containers it is
					// skipped but still counts as added.
					if (menu instanceof JMenu) {
						((JMenu)menu).addSeparator();
					}
					else if (menu instanceof JPopupMenu) {
						((JPopupMenu)menu).addSeparator();
					}
					isSeparatorAdded = true;
				}
			}
			else if (addActionMenuItem(menu, (Action) elt)!=null) {
				eltsAdded = true;
				isSeparatorAdded = false;
			}
		}
		return eltsAdded;
	}
	

	/**
	 * Add to the menu the menu item for the action with the given id. The menu item is added to the menu 
	 * only if the action is declared.
	 *
	 * @param menu Menu where the menu item must be added.
	 * @param id ID of the action that has to be added.
	 * @return The created menu Item. Null if nothing has been added.
	 */
	public JMenuItem addActionMenuItem(Container menu, String id) {
		Action action = getAction(id);
		return addActionMenuItem(menu, action);
	}
	
	/**
	 * Add to the menu the menu item for the given action. The menu item is added to the menu 
	 * only if the action is not null.
	 *
	 * @param menu Menu where the menu item must be added.
	 * @param action Action that has to be added.
	 * @return The created menu Item. Null if nothing has been added.
	 */
	public static JMenuItem addActionMenuItem(Container menu, Action action) {
		JMenuItem item = null;
		if (action!=null) {
			item = action.getMenuItem();
			if (item!=null) {
				// Icons that are not the default are scaled to 16x16 so menu rows keep the same
				// height.
				if (! action.getActionIdentity().isDefaultIcon() && action.getIcon() instanceof ImageIcon) {
					item.setIcon(new ImageIcon(((ImageIcon)action.getIcon()).getImage().getScaledInstance(16, 16, Image.SCALE_DEFAULT)));
				}
				menu.add(item);
			}
		}
		return item;
	}

	/**
	 * Add to the menu the menu item for the action with the given id. The menu item is added to the menu 
	 * only if the action is declared. A separator is added if the item is added.
	 *
	 * @param menu Menu where the menu item must be added.
	 * @param id ID of the action that has to be added.
	 * @return The created menu Item. Null if nothing has been added.
	 */
	public JMenuItem addActionMenuItemAndSeparator(JMenu menu, String id) {
		JMenuItem item = addActionMenuItem(menu, id);
		if (item != null) {
			menu.addSeparator();
		}
		return item;
	}

	
	/**
	 * Return the separator object use in parseActionProperty.
	 * @return Separator object.
	 */
	public static Object getSeparatorObject() {
		return separator;
	}


	/**
	 * Returns defined accelerators, only the ones registered in this action list. 
	 *
	 * @return defined accelerators
	 */ 
	public Hashtable<KeyStroke,Action> getAccelerators() {
		return accelerators;
	}

    public Hashtable<KeyStroke,Action> getCustomAccelerators() {
		return customAccelerators;
	}

	public Hashtable<KeyStroke, Action> getDefaultAccelerators() {
		return defaultAccelerators;
	}

	/**
	 * Parse a list of actions and return the list. Actions are coma separated and you must separate menu
     * with a - hyphen
	 * @param propertyValue List of actions, Actions separated by ; or , Object corresponding to separator that have to be added to the menu.
	 * @return Vector of  Actions and separators. 
	 */
	public Vector parseActionProperty(String propertyValue) {
		Vector result = new Vector();
		Action action;
		String actionId;
		// Both ';' and ',' split ids. For example "open, -; save" gives [open action, separator,
		// save action].
		StringTokenizer st = new StringTokenizer(propertyValue, ";,");
		while (st.hasMoreTokens()) {
			actionId = st.nextToken().trim();
			if ("-".equals(actionId)) {
				result.addElement(getSeparatorObject());
			} 
            else {
                action = getAction(actionId);
                if (action == null)
                {
                    // When the plain id is unknown, the same id with "Left" appended is tried
                    // next.
                    action = getAction(actionId+"Left");
                }
				if (action!=null) {
					result.addElement(action);
				}
			}
		}
		return result;
	}

    /**
     * Groups ids by category and keeps the category order. Unknown ids become GhostAction entries,
     * so they stay in the result and are written out again by generateToolbarActionProperty.
     */
    public Map<String, List<Action>> parseRegroupedActionsString(String actionsString) {
        Map<String, List<Action>> regroupedActions = new LinkedHashMap<String, List<Action>>();

        if (actionsString == null || actionsString.isEmpty()) {
            return regroupedActions;
        }

        // Unicity is on, so an id listed in several groups is kept only in the first one.
        Map<String, List<String>> actionIDs = groupActionsFromString(actionsString, true);
        for (String category : actionIDs.keySet()) {
            List<Action> actionsCollectedForRegroupment = new ArrayList<Action>();
            for (String id : actionIDs.get(category)) {
                Action action = getAction(id);
                if (action != null) {
                    actionsCollectedForRegroupment.add(action);
                } else {
                    actionsCollectedForRegroupment.add(new GhostAction(id));
                }
            }
            regroupedActions.put(category, actionsCollectedForRegroupment);
        }

        return regroupedActions;
    }


    /**
     * Parses "[Cat] id1,id2;[Other] id3;id4". For example "[Tools] a,b;c" gives {TOOLS=[a,b],
     * DEFAULT=[c]}. Returns null for a null or empty value, not an empty map.
     */
    public static Map<String, List<String>> groupActionsFromString(String value, boolean checkUnicity) {

        if (value == null || value.isEmpty()) {
            return null;
        }
        Map<String, List<String>> mapCategory2Actions = new LinkedHashMap<String, List<String>>();
        List<String> globalList = new ArrayList<String>();

        String[] shrapnelsRregroupment = value.split(";");

        // The group is greedy, so "[a]x[b]" yields the category "A]X[B".
        Pattern regex = Pattern.compile("\\[(.+)\\]");

        // Start parsing
        String[] shrapnelsActions;
        List<String> actions;

        for (String regroupment : shrapnelsRregroupment) {
            regroupment = regroupment.trim();

            // Segments with no bracketed name go into DEFAULT; names are trimmed and upper-cased,
            // so "[tools]" and "[TOOLS]" merge.
            String catName = "DEFAULT";
            Matcher matcher = regex.matcher(regroupment);
            if (matcher.find()) {
                if (1 <= matcher.groupCount()) {
                    catName = matcher.group(1).trim().toUpperCase();
                }
            }
            regroupment = regroupment.replaceAll("\\[(.+)\\]", "").trim();

            // Empty tokens, as in "a,,b", are kept as empty strings.
            shrapnelsActions = regroupment.split(",");
            if (!mapCategory2Actions.containsKey(catName)) {
                mapCategory2Actions.put(catName, new ArrayList<String>());
            }
            actions = mapCategory2Actions.get(catName);

            //fill catergory with the actions found
            for (String action : shrapnelsActions) {
                action = action.trim();
                // With checkUnicity on, an id seen in any earlier segment or category is skipped.
                if (!checkUnicity || !globalList.contains(action)) {
                    globalList.add(action); // remember all actions so we have them only once
                    actions.add(action);
                }
            }
        }
        return mapCategory2Actions;
    }

    /**
     * Inverse of groupActionsFromString. For example {TOOLS=[a,b], DEFAULT=[c]} gives
     * "[TOOLS]a,b;[DEFAULT]c;". Null entries are skipped, and a null map gives an empty string.
     */
    public static String generateToolbarActionProperty(Map<String, List<Action>> actions) {
        if (actions == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String cat : actions.keySet()) {
            sb.append("[").append(cat).append("]");
            boolean isTheFirstAction = true;
            for (Action action : actions.get(cat)) {
                if (action != null) {
                    if (!isTheFirstAction) {
                        sb.append(",");
                    }
                    sb.append(action.getId());
                    isTheFirstAction = false;
                }
            }
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Flattens the groups into parseActionProperty form, with a separator between groups. For
     * example {A=[a], B=[b]} gives "a;-;b;". No separator is written before the first action.
     */
    public String generateActionProperty(Map<String, List<Action>> map) {
        StringBuilder sb = new StringBuilder();
        boolean isInit = false;
        for (String cat : map.keySet()) {
            if (isInit) {
                sb.append("-;");
            }
            for (Action act : map.get(cat)) {
                sb.append(act.getId()).append(";");
                // Set only once an action has been written, so empty leading groups add no
                // separator.
                isInit = true;
            }
        }
        return sb.toString();
    }

	/**
	 * Called when an action object is modified. 
	 */
	public void propertyChange(java.beans.PropertyChangeEvent evt) {
		// The property name is compared by reference, not by equals. Only custom accelerator
		// changes are tracked after registration.
		if (evt.getPropertyName() == "CustomAccelerator") {
			onNewAccelerator((Action)evt.getSource(), (KeyStroke)evt.getOldValue(), (KeyStroke)evt.getNewValue(), evt.getPropertyName());
		}
	}


	/**
	 * Called when a new accelerator must be added to the accelerator table.
	 *
	 * @param oldValue Old value of accelerator.
	 * @param newValue New valur of accelerator.
	 */
	private void onNewAccelerator(Action action, KeyStroke oldValue, KeyStroke newValue, String type) {
		// Updates the accelerator tables when an action's keystroke changes, then tells keyboard
		// managers through an AcceleratorEvent. Invalid actions are ignored.
		Action existingAction = null;
		if (newValue!=null) {
			existingAction = getAction(newValue);
		}
		if (existingAction!=null && LOGGER.isDebugEnabled()) {
			LOGGER.debug("Overwrite accelerator: "+newValue+" existing= "+existingAction.getId()+" new="+action.getId());
		}
		
		if (action.isValid()) {
			// The old key is dropped only if it still maps to this action, so a key already taken
			// over by another action stays bound.
			if ((oldValue != null) && (accelerators.get(oldValue) == action)) {
				accelerators.remove(oldValue);
			}
            if (oldValue != null) {
                if (type == "CustomAccelerator") {
                if (customAccelerators.get(oldValue) == action) {
                    customAccelerators.remove(oldValue);
                    }
                }
               else if (type == "DefaultAccelerator") {
                    if (defaultAccelerators.get(oldValue) == action) {
                        defaultAccelerators.remove(oldValue);
                    }
                }
            }
			if (newValue != null) {
                if (type == "CustomAccelerator") {
                    customAccelerators.put(newValue, action);
                }
                else if (type == "DefaultAccelerator") {
                    // We don't want duplicate accelerators, if a CustomAccelerator is set to this value then it is already used.
                    if (!getCustomAccelerators().containsKey(newValue)) {
                        // This default is not recorded, nor written to the accelerator table,
                        // when a custom accelerator of another action holds the key.
                        defaultAccelerators.put(newValue, action);
                    }
                    else if (customAccelerators.get(newValue) != action) {
                        return;
                    }
                }

				accelerators.put(newValue, action);
			}
			if (newValue != null || oldValue != null) {
				// Fired only when there is something to register or unregister.
				eventProducer.fireEvent(new AcceleratorEvent(this, action, newValue, oldValue));
			}
		}
	}

    /**
     * Clears the default accelerator of each action whose default key is also used by a custom
     * accelerator.
     */
    public void removeDuplicateDefaultAccelerators() {
        // Remove duplicate default accelerator in case they have the same one as a custom accelerator
        Action defaultAction = null;
        for (Iterator accel = customAccelerators.keySet().iterator(); accel.hasNext();)
        {
            KeyStroke keyStroke = (KeyStroke) accel.next();
            defaultAction = defaultAccelerators.get(keyStroke);
            if (defaultAction != null)
            {
                defaultAction.setDefaultAccelerator(null);
            }
        }
    }

	/**
	 * Add a set of custom accelerator. Reset the previous custom accelerators
	 * @param propertyValue String of accelerators (for example: "action1,CT_A;action2,CT_SHIFT_CR")
	 */
	public void addCustomAccelerators(String propertyValue) {

		if (propertyValue == null) {
			return;
		}

		Vector<String> shortcutStrings = StringUtilities.getEscapedTokensHE(propertyValue, ';');

		Map<Action, KeyStroke> customAcceleratosList = new HashMap<Action, KeyStroke>();

		for(int i=0; i<shortcutStrings.size(); i++) {

			String shortcutString = shortcutStrings.elementAt(i);
			if (! shortcutString.isEmpty()) {
				

				// Get the Action Id and keystroke
				int pos = shortcutString.indexOf(',');
				if (pos < 0) {
					LOGGER.error("Invalid shortcut description '"+shortcutString+"' in '"+propertyValue+"'");

				}
				else {
					String actionId = shortcutString.substring(0, pos);
					String keystrokeString = shortcutString.substring(pos+1);

					// Action
					Action action = getAction(actionId);
					if (action == null) {
						LOGGER.error("In shortcut description, action not found '"+actionId+"' ('"+propertyValue+"')");
					}
					else {

						// Keystroke
                        KeyStroke keyStroke = LorratecKeyStroke.getKeyStroke(keystrokeString);
						if (keyStroke == null) {
							LOGGER.error("In shortcut description, invalid keystroke '"+keystrokeString+"' ('"+propertyValue+"')");
						}
						else {
							if (!isKeyboardShortcutAllowed(keyStroke)) {
								LOGGER.error("In shortcut description, forbidden keystroke '" + keystrokeString + "' ('"
										+ propertyValue + "')");
							} else {
								// Check if a keystroke has been defined twice

								// Update
								if (customAcceleratosList.containsValue(keyStroke)) {
									// The shortcut already exists. 
									LOGGER.info("In shortcut description, keystroke defined twice '"+keystrokeString+"' in action "+action.getId()+"('"+propertyValue+"')");
								}
								else {
									customAcceleratosList.put(action, keyStroke);
								}
							}
						}
					}
				}
			}
		}

		// Reset actions that are not in the custom shortcut description
		for(int i=0; i<actions.size(); i++) {
			Action action = actions.elementAt(i);
			if (!customAcceleratosList.containsKey(action)) {
				action.setCustomAccelerator(null);
            // Resets the override mark so a default shadowed earlier can take effect again.
            action.isDefaultAcceleratorOverwritten = false;
			}
		}

		// Add the shortcuts
		for (Map.Entry<Action, KeyStroke> pairs : customAcceleratosList.entrySet()) {
			KeyStroke keyStroke = pairs.getValue();
			Action action = pairs.getKey();			
			
			// Looked up before the new binding replaces it, so the action that held the key can be
			// marked as overwritten.
			Action alreadyBoundAction = getAction(keyStroke);
			if (alreadyBoundAction != null && alreadyBoundAction != action) {
				// The shortcut already exists. Mark the default accelerator of the bound action as overwritten.
				LOGGER.info("In shortcut description, keystroke already used '"+LorratecKeyStroke.toString(keyStroke)+"' in action "+action.getId()+"('"+propertyValue+"')");
		        alreadyBoundAction.isDefaultAcceleratorOverwritten = true;
			}
			
			if (action.getCustomAccelerator() != null) {
				// Clearing first sends a change event with the old key, so the tables and key
				// bindings drop it before the new key is set.
				action.setCustomAccelerator(null);
			}
			action.setCustomAccelerator(keyStroke);
		}
		
		// Runs after all custom keys are set, so defaults that clash with any of them are cleared.
		removeDuplicateDefaultAccelerators();
	}

	/**
	 * Return the custom accelerator property value for the given list. Custom accelerators are derived from a 
	 * change to the default shortcut of an action.
	 * @param table List of actions.
	 * @return Action property.
	 */
	public static String getAcceleratorsPropertyValue(Hashtable<Action, KeyStroke> table) {
		// Writes the format addCustomAccelerators reads, for example "a,CT_A;b,CT_B", with ';'
		// escaped inside the keystroke text. The order follows Hashtable enumeration.
		StringBuilder result = new StringBuilder();
		Action action;
		KeyStroke keystroke;
		Enumeration<Action> keys = table.keys();
		while (keys.hasMoreElements()) {
			action = keys.nextElement();
			keystroke = table.get(action);
			result.append(action.getId()).append(",").append(StringUtilities.escapeString(LorratecKeyStroke.toString(keystroke), ';', '\\'));
			if(keys.hasMoreElements()) {
				result.append(";");
			}
		}
		return result.toString();
	}


	/**
	 * Reevaluate all enabled actions.
	 */
	public void reevaluateEnabledActions() {

		// Debounces calls: a burst of calls within the delay (100 ms by default) leads to one
		// reevaluation pass after the last call.
		synchronized (reevaluationLock) {

			if (reevaluationTimer!=null && reevaluationTimer.isRunning()) {
				reevaluationTimer.restart();
			}
			else {

				// Invoke enable function
				reevaluationTimer = new Timer(reevaluationTimerDelay, new ActionListener() {
						// The Swing Timer runs this on the event dispatch thread. The loop checks
						// for null each time because cleanMemory may clear the list.
						public void actionPerformed(ActionEvent e) {
							try {
								if (actions==null) {
									return;
								}
								for(int i=0;actions!=null && i<actions.size(); i++) {
									Action action = actions.elementAt(i);
									action.reevaluateEnabledAction();
								}
							}
							finally {
								synchronized (reevaluationLock) {
									// Cleared in finally so the next call creates a new timer even
									// if a reevaluation throws.
									reevaluationTimer = null;
								}
							}
						}
					});
					// Fires once; each new burst of calls creates a new timer.
					reevaluationTimer.setRepeats(false);
					reevaluationTimer.start();
			}
		}


	}

	/**
	 * Reevaluate all toggle actions.
	 */
	public void reevaluateToggleActions() {
			// Toggle actions are reevaluated without a timer.
			SwingUtilities.invokeLater(new Runnable() {

				// Runs later on the event dispatch thread, with no debouncing.
				public void run() {
					if (actions==null) {
						return;
					}
					for(int i=0; i<actions.size(); i++) {
						Action action = actions.elementAt(i);
						if (action instanceof ToggleAction) {
							((ToggleAction)action).onValueChanged();
						}
					}
				}

			});

	}

	public Vector<Action> getActions() {
		return actions;
	}

	/**
	 * Clean memory resources.
	 */
	public void cleanMemory() {
		// After this call the lists, tables and event producer are null. Only the methods that
		// check for null (getAction by id, the reevaluations) can still be called safely.
		if (actions!=null) {
			Action action;
			for (Enumeration<Action> enumeration=actions.elements(); enumeration.hasMoreElements(); ) {
				action = enumeration.nextElement();
				// The listener is removed before cleanup so cleaning the action does not call back
				// into this list.
				action.removePropertyChangeListener(this);
				action.cleanMemory();
			}
			actions.removeAllElements();
			actions = null;
		}
		accelerators = null;
        customAccelerators = null;
		defaultAccelerators = null;
		eventProducer = null;
	}



	// ******************************
	// Properties
	// ******************************

	/**
	 *  Return category
	 */
	public String getCategory() {
		return "actions";
	}

	/**
	 * Return the availables properties. Available properties are : accelerators and actions.
	 * @return Available property names as a Vector of strings.
	 */
	public Vector<String> getAvailablePropertyNames() {
		Vector<String> result = new Vector<String>();
		result.addElement("accelerators");
		result.addElement("actions");
		return result;
	}

	/**
	 * Return property value.
	 * @param property Property name.
	 * @return Value object.
	 */
	public Object getPropertyValue(String property) throws PropertiesException {
		if ("actions".equals(property)) {
			// Wraps the live vector, so later changes to the list show through it.
			return new VectorPropertiesAdapter<Action>(getActions());
		}
		else if ("accelerators".equals(property)) {
			Vector result = new Vector();
			KeyStroke keystroke;
			Enumeration accelEnum = accelerators.keys();

			while (accelEnum.hasMoreElements()) {
				keystroke = (KeyStroke)accelEnum.nextElement();
				result.addElement(new Accelerator(keystroke));
			}
			return new VectorPropertiesAdapter<Accelerator>(result);
		}
		throw new PropertiesException(this, property);
	}


	/**
	 * Keyboard accelated action.
	 */
	public class Accelerator implements IFunctionProperties {
		private final KeyStroke keyStroke;

		/**
		 * Returns category.
		 */
		public String getCategory() {
			return "accelerator";
		}


		/**
		 * Construct a keyboard shortcut.
		 * @param keyStroke Keystroke.
		 */
		Accelerator(KeyStroke keyStroke) {
			this.keyStroke = keyStroke;
		}


		/**
		 * Return keystroke.
		 */
		public String getKeyStroke() {
			return LorratecKeyStroke.toString(keyStroke);
		}

		/**
		 * Return the action bound to the keystroke.
		 */
		public Action getAction() {
			// Resolved at call time, so it follows the current binding of the key, which may be
			// another action or null.
			return getAccelerators().get(keyStroke);
		}

	}


	/**
	 * Implementation of the accelerator keyboard action manager.
	 */
	public class KeyboardAcceleratorManager implements IEventListener {
		/**
		 * Keeps a component's keyboard bindings in line with this list's accelerator table, using
		 * the AcceleratorEvents it receives.
		 */
		private final JComponent component;

		/**
		 * Construct a keyboard shortcut.
		 *
		 * @param component Component to monitor.
		 */
		public KeyboardAcceleratorManager(JComponent component) {
			this.component = component;
			// Registers the bindings that exist now, then listens for later changes.
			registerKeyboardActions();
			addEventListener(this);
		}

		/**
		 * Add keyboard  actions to the component.
		 */
		public  void registerKeyboardActions() {
			for (Enumeration<KeyStroke> keys=getAccelerators().keys(); keys.hasMoreElements(); ) {
				KeyStroke keyStroke = keys.nextElement();
				Action action = getAction(keyStroke);
				registerKeyboardAction(action, keyStroke);
			}
		}


		/**
		 * Add keyboard action for the given action.
		 *
		 * @param action Action.
		 * @param keyStroke Keystroke.
		 */
		public void registerKeyboardAction(final Action action, KeyStroke keyStroke) {
			AbstractAction wrappedAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					// Validity and enabled state are checked when the key is pressed, not when it
					// is registered.
					if (action.isValid() && action.isEnabled()!=false) {
						action.actionPerformed(e);
					}
				}
			};
			// The binding works whenever the component's window has focus. Registering the same
			// keystroke again replaces the earlier binding.
			component.registerKeyboardAction(wrappedAction, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		}

		/**
		 * Remove keyboard  actions from the component.
		 */
		public  void unregisterKeyboardActions() {
			for (Enumeration<KeyStroke> keys=getAccelerators().keys(); keys.hasMoreElements(); ) {
				KeyStroke keyStroke = keys.nextElement();
				unregisterKeyboardAction(keyStroke);
			}
		}

		/**
		 * Remove keyboard action for the given keystroke.
		 *
		 * @param keystroke Keystroke.
		 */
		public void unregisterKeyboardAction(KeyStroke keystroke) {
			component.unregisterKeyboardAction(keystroke);
		}

		/**
		 * Free all memory allocated by this object.
		 */
		public void clean() {
			// Only stops listening; the registered key bindings stay on the component.
			removeEventListener(this);
		}

		/**
		 * Evet receveid.
		 * @param event Event received.
		 */
		public void eventReceived(Event event) {
			if (event instanceof AcceleratorEvent) {
				AcceleratorEvent evt = (AcceleratorEvent)event;

				// The old key is unregistered first, unless another action still holds it, so when
				// an action rebinds to the same key it ends up registered.
				if (evt.getOldKeyStroke()!=null && getAction(evt.getOldKeyStroke())==null) {
					this.unregisterKeyboardAction(evt.getOldKeyStroke());
				}
				if (evt.getNewKeyStroke()!=null) {
					registerKeyboardAction(evt.getAction(), evt.getNewKeyStroke());
				}
			}
		}

	}

	/**
	 * Represents the plug of an extension to the menu bar.
	 */
	public interface IExtensionAction {

		/**
		 * Return the menu plug. For instance [menu1][submenu][submenu..]
		 * @return Parent menu name.
		 */
		public String getMenu();
	}


	/**
	 *  Returns true if the shortcut combination is allowed. This can be usefull to define shortcuts that break the default behaviour of some special widget (for instance pump by.
	 *  space key).
	 * @param keyStroke Keyboard shortcut.
	 * @return True if the keyboard shortcut combinaison is allowed.
	 */
	public boolean isKeyboardShortcutAllowed(KeyStroke keyStroke) {
		// Always allows the keystroke; subclasses can override it to reject some keystrokes.
		return true;
	}



	/**
	 * Returns shortcut listener.
	 * @param component Component to monitor.
	 * @return Keyboard manager. If null, no keyboard action is activated.
	 */
	public KeyboardAcceleratorManager getKeyboardAcceleratorManager(JComponent component) {
		return new KeyboardAcceleratorManager(component);
	}


	/**
	 * Add an event listener.
	 * @param listener Event listener.
	 */
	public void addEventListener(IEventListener listener) {
		eventProducer.addEventListener(listener);
	}

	/**
	 * Remove an event listener.
	 * @param listener Event listener.
	 */
	public void removeEventListener(IEventListener listener) {
		eventProducer.removeEventListener(listener);
	}

	/**
	 * Fire an event.
	 * @param event Event.
	 */
	public void fireEvent(Event event) {
		// While adjusting, the event itself is discarded and only a flag is set; one
		// ActionListModifiedEvent replaces all of them later.
		if (isAdjusting) {
			this.isModifiedWhileAdjusting = true;
		}
		else {
			this.eventProducer.fireEvent(event);
		}
	}

	/**
	 * Defines the adjusting mode.
	 *
	 * @param isAdjusting Adjusting mode.
	 */
	public void setIsAdjusting(boolean isAdjusting) {
		// Calls that do not change the mode do nothing, so nested true/false pairs are not counted
		// and the first false ends adjusting.
		if (this.isAdjusting==isAdjusting) {
			return;
		}

		this.isAdjusting = isAdjusting;
		if (! isAdjusting) {
			if (isModifiedWhileAdjusting) {
				fireEvent(new ActionListModifiedEvent(this));
			}
			isModifiedWhileAdjusting = false;
		}
	}


    /**
     * Applies to timers created after the call; a timer already running keeps its delay.
     */
    public void setReevaluationTimerDelay(int reevaluationTimerDelay) {
        this.reevaluationTimerDelay = reevaluationTimerDelay;
    }

   /**
    * Places each extension action under the menu it names in the owner's menu bar. Actions whose
    * menu is empty, or cannot be found, go into a plugin menu that is returned; null is returned
    * if that menu stays empty.
    */
   public JMenu addPlugins(JFrame owner, String defaultMenu) {
        JMenu menu = null;
        JMenu pluginMenu = null;
        JMenuItem menuItem;
        Action action;
        IExtensionAction exAction;

       try {
           pluginMenu = new JMenu(Language.translate(defaultMenu));
           for (int i=0; i<size(); i++) {
               action = elementAt(i);
               if (! (action instanceof IExtensionAction)) {
                   LOGGER.error("The action "+action.getName()+" is not a extension action");
               }
               else {
                   exAction = (IExtensionAction)action;
                   String menuName = exAction.getMenu();
                   menu = null;
                   // Only an empty name goes straight to the plugin menu; a null name goes through
                   // the menu bar lookup below.
                   if ((menuName!=null) && (menuName.isEmpty())) {
                       LOGGER.info("Menu entry undefined for extension "+action.getName());
                       menu = pluginMenu;
                   }
                   else {
                       menu = LorratecSwingUtilities.getMenu(Language.translate(menuName), owner.getRootPane().getJMenuBar());
                       if ((menu==null) && defaultMenu.equals(Language.translate(menuName))) {
                           menu = pluginMenu;
                       }
                       if (menu==null) {
                           LOGGER.error("Unable to find the menu "+exAction.getMenu());
                            menu = pluginMenu;
                       }
                   }
                   // Matched by name, so an item with the same name already in that menu stops the
                   // action from being added twice.
                   menuItem = LorratecSwingUtilities.getMenuItem(menu, action.getName());
                   if (menuItem==null) {
                       addActionMenuItem(menu, action.getId());
                   }
                   else {
                        LOGGER.error("Extension Action : the item "+action.getName()+" already exists in the menu "+exAction.getMenu());
                   }
               }
           }
       } catch (Throwable t) {
           LOGGER.error("Exception in Plugin menu", t);
       }
       finally {
       if ((pluginMenu != null) && (pluginMenu.getItemCount() == 0))
       {
           pluginMenu = null;
           }
       }
        return pluginMenu;
    }
	
}
