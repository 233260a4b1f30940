/*
 * Tracks which original action each container supplies for every action identity, and keeps three
 * category-keyed maps of toolbar wrappers for common, display and user actions. addActions records
 * each original against its container, then wraps it into the map chosen by ActionType and listens
 * to it for icon and button-model changes. refreshSingleToolbarActionState walks every wrapper and
 * copies enabled state, identity and icon from the given container's original, or disables the
 * wrapper when that container supplied none. Per-container ActionLists are kept alongside and
 * merged on demand. A current-viewer change event triggers the same refresh.
 */
package lorratec.om.image.toolbar;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ActionIdentity;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ToggleAction;
import lorratec.om.image.toolbar.events.SingleToolbarCurrentViewerChangeEvent;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

public class SingleToolbarActionsManager implements IEventListener
{
    /**
     * Chooses which of the three global wrapper maps addActions consolidates into; the mapping of
     * originals is the same for every type.
     */
    public enum ActionType
    {
        COMMON_ACTIONS, DISPLAY_ACTIONS, USER_ACTIONS
    }

    private static final Logger SINGLE_TOOLBAR_LOGGER = LoggerFactory.getInstance().getLogger(
        LoggerCategory.TM_SINGLE_TOOLBAR);

    /**
     * Created in the constructor and handed out by getEventProducer for other code to register
     * with.
     */
    private IEventProducer eventProducer;

    /**
     * Category name to wrapper actions for COMMON_ACTIONS, filled through addActions and emptied
     * only by resetInternalState.
     */
    private Map<String, List<Action>> globalCommonSingleActions;

    private Map<String, List<Action>> globalDisplaySingleActions;

    private Map<String, List<Action>> globalUserSingleActions;

    /**
     * Identity to container to original action. An identity key is removed once its last container
     * goes, so a present sub-map is normally non-empty. The outer map is synchronized; the inner
     * HashMaps are not.
     */
    private Map<ActionIdentity, Map<SingleToolbarAble, Action>> actionsMapping;

    /**
     * One ActionList per container; addActionList keeps the first one registered for a container.
     */
    private Map<SingleToolbarAble, ActionList> availableActionLists;

    /**
     * Action listener used to refresh the SingleToolbarAction information.
     */
    private PropertyChangeListener actionPropertyChangeListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Only icon changes trigger a refresh here; other property changes are ignored. The
            // refresh re-reads every wrapper against the current viewer, not only the one whose
            // original changed.
            if (evt.getPropertyName().equals("SmallIcon"))
            {
                // On change l'icone
                refreshSingleToolbarActionState(SingleToolbarManager.getInstance().getCurrentViewer());
            }
        }
    };

    /**
     * Action listener used to refresh the enabled information of all the actions in the action manager.
     */
    private ChangeListener actionChangeListener = new ChangeListener()
    {
        @Override
        public void stateChanged(ChangeEvent e)
        {
            // Any change reported by an original's button model refreshes all wrappers against the
            // current viewer, so this runs often and must stay cheap.
            refreshSingleToolbarActionState(SingleToolbarManager.getInstance().getCurrentViewer());
        }
    };

    public SingleToolbarActionsManager()
    {
        this.eventProducer = new DefaultEventProducer();

        globalCommonSingleActions = new HashMap<>();
        globalDisplaySingleActions = new HashMap<>();
        globalUserSingleActions = new HashMap<>();

        // Wrapped as synchronized because it is read during refreshes started from listeners and
        // events as well as from the add and remove calls.
        actionsMapping = Collections.synchronizedMap(new HashMap<ActionIdentity, Map<SingleToolbarAble, Action>>());

        // HashMap pour les ActionList des listes globales
        availableActionLists = new HashMap<>();
    }

    /**
     * Returns the original that this container registered for the identity, or null when either
     * argument is null or nothing was registered for the pair.
     */
    public Action getActionByIdentityAndContainer(ActionIdentity actionIdentity, SingleToolbarAble container)
    {
        if (actionIdentity == null || container == null)
        {
            return null;
        }

        Map<SingleToolbarAble, Action> subMap = actionsMapping.get(actionIdentity);
        if (subMap == null || subMap.isEmpty())
        {
            return null;
        }

        return subMap.get(container);
    }

    /**
     * Takes no container: collects the non-null originals of every container registered for the
     * identity, in HashMap order. A null or unknown identity yields an empty list, never null.
     */
    public List<Action> getActionsByIdentityAndContainer(ActionIdentity actionIdentity)
    {
        List<Action> resultActions = new ArrayList<>();

        if (actionIdentity != null)
        {
            Map<SingleToolbarAble, Action> subMap = actionsMapping.get(actionIdentity);
            if (subMap != null && !subMap.isEmpty())
            {
                for (SingleToolbarAble sta : subMap.keySet())
                {
                    Action act = subMap.get(sta);
                    if (act != null)
                    {
                        resultActions.add(act);
                    }
                }
            }
        }

        return resultActions;
    }

    /**
     * A null map is ignored. Every action is mapped before consolidation, so if a null action or
     * null container makes addToActionsMapping throw IllegalArgumentException, the actions already
     * processed stay mapped and no wrappers are created.
     */
    public void addActions(Map<String, List<Action>> actionsRegroupement, SingleToolbarAble container,
        ActionType actionType)
    {
        if (actionsRegroupement != null)
        {
            if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
            {
                SINGLE_TOOLBAR_LOGGER.debug("SingleToolbarActionsManager - Add global " + actionType
                    + " into the ActionsManager for the container : " + container);
            }

            /*
             * On met à jour la mapping map
             */
            for (String cat : actionsRegroupement.keySet())
            {
                for (Action act : actionsRegroupement.get(cat))
                {
                    addToActionsMapping(act, container);
                }
            }

            // A null actionType throws NullPointerException at this switch, after the mapping
            // above has already been updated.
            switch (actionType)
            {
                case COMMON_ACTIONS:
                    globalSingleActionsConsolidate(globalCommonSingleActions, actionsRegroupement);
                    break;
                case DISPLAY_ACTIONS:
                    globalSingleActionsConsolidate(globalDisplaySingleActions, actionsRegroupement);
                    break;
                case USER_ACTIONS:
                    globalSingleActionsConsolidate(globalUserSingleActions, actionsRegroupement);
                    break;
            }
        }
    }

    /**
     * Only undoes the identity-to-container mapping; wrappers stay in the global maps. The next
     * refresh then disables them, because their identity no longer has an original for that
     * container.
     */
    public void removeActions(Map<String, List<Action>> actionsRegroupement, SingleToolbarAble container,
        ActionType actionType)
    {
        if (actionsRegroupement != null)
        {
            if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
            {
                SINGLE_TOOLBAR_LOGGER.debug("SingleToolbarActionsManager - Remove global " + actionType
                    + " from the ActionsManager for the container : " + container);
            }

            for (String cat : actionsRegroupement.keySet())
            {
                for (Action act : actionsRegroupement.get(cat))
                {
                    removeFromActionsMapping(act, container);
                }
            }
        }
    }

    /**
     * If the container already has an action for this identity, the earlier one is kept and the
     * new one ignored.
     */
    private void addToActionsMapping(Action action, SingleToolbarAble container)
    {
        if (action != null && container != null)
        {
            if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
            {
                SINGLE_TOOLBAR_LOGGER.debug("SingleToolbarActionsManager - Add action [" + action.getId()
                    + "] into the general mapping linked to the container : " + container);
            }

            // The sub-map is created on first use of an identity, so lookups elsewhere can treat a
            // missing key as "no container".
            if (!actionsMapping.containsKey(action.getActionIdentity()))
            {
                actionsMapping.put(action.getActionIdentity(), new HashMap<SingleToolbarAble, Action>());
            }

            Map<SingleToolbarAble, Action> subMap = actionsMapping.get(action.getActionIdentity());
            if (!subMap.containsKey(container))
            {
                subMap.put(container, action);
            }
        }
        else
        {
            throw new IllegalArgumentException("The provided action and his container cannot be null!");
        }
    }

    /**
     * Throws IllegalArgumentException for a null action or container.
     */
    private void removeFromActionsMapping(Action action, SingleToolbarAble container)
    {
        if (action != null && container != null)
        {
            if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
            {
                SINGLE_TOOLBAR_LOGGER.debug("SingleToolbarActionsManager - Remove action [" + action.getId()
                    + "] from the general mapping linked to the container : " + container);
            }

            synchronized (this)
            {
                Map<SingleToolbarAble, Action> subMap = actionsMapping.get(action.getActionIdentity());
                if (subMap != null)
                {
                    subMap.remove(container);

                    // Si c'est vide, on l'enleve de la map globale
                    if (subMap.isEmpty())
                    {
                        actionsMapping.remove(action.getActionIdentity());
                    }
                }
            }
        }
        else
        {
            throw new IllegalArgumentException("The provided action and his cannot be null!");
        }
    }

    /**
     * For each original, builds a fresh wrapper of matching kind and adds it under its category
     * unless an equal wrapper is already there. Presence is decided by the wrappers' equals
     * through contains and lastIndexOf. The listeners are attached to every original passed in,
     * whether or not its wrapper is added.
     */
    public void globalSingleActionsConsolidate(Map<String, List<Action>> mappingOfActionsWithCategory,
        Map<String, List<Action>> mapToAdd)
    {
        // Only the target map is checked; mapToAdd is dereferenced without a check.
        if (mappingOfActionsWithCategory == null)
        {
            throw new IllegalArgumentException("The provided map to fill cannot be null");
        }

        for (String category : mapToAdd.keySet())
        {

            for (Action action : mapToAdd.get(category))
            {

                // A category key is created only when its list holds at least one action, so an
                // empty list in mapToAdd adds no key.
                if (!mappingOfActionsWithCategory.containsKey(category))
                {
                    mappingOfActionsWithCategory.put(category, new ArrayList<Action>());
                }

                List<Action> actions = mappingOfActionsWithCategory.get(category);

                // On install un listener sur l'action pour mettre à jour le SingleToolbarAction
                action.addPropertyChangeListener(actionPropertyChangeListener);
                action.getButtonModel().addChangeListener(actionChangeListener);

                Action singleToolbarAction;

                if (action instanceof ToggleAction)
                {
                    singleToolbarAction = new SingleToolbarToggleAction(action);
                }
                else
                {
                    singleToolbarAction = new SingleToolbarAction(action);
                }

                // A wrapper is added only if no equal one exists and the original is toolbarable.
                // Otherwise an existing equal wrapper, if any, may receive the button name, so a
                // second container can supply a name that the first left empty.
                if (!actions.contains(singleToolbarAction) && action.isToolbarable())
                {
                    actions.add(singleToolbarAction);
                }
                else
                {
                    /*
                     * Une action similaire est déjà présente. On rajoute le bouton si celui ci n'est pas encore
                     * associé
                     */
                    int oldIndex = actions.lastIndexOf(singleToolbarAction);
                    Action oldAction = oldIndex >= 0 ? actions.get(oldIndex) : null;

                    // Only a wrapper without a name is updated. Plain wrappers also take the
                    // ActionGroup flag from the new original; toggle wrappers take just the button
                    // name.
                    if (oldAction != null && oldAction.getName() == null)
                    {
                        if (oldAction instanceof ToggleAction)
                        {
                            ((SingleToolbarToggleAction) oldAction).setButtonName(singleToolbarAction
                                .getToolbarButtonName());
                        }
                        else
                        {
                            ((SingleToolbarAction) oldAction).setButtonName(singleToolbarAction
                                .getToolbarButtonName());
                            ((SingleToolbarAction) oldAction).setActionGroup(action instanceof ActionGroup);
                        }
                    }
                }
            }
        }

    }

    /**
     * Shallow copy: the outer map is new, but the category lists are the same objects as inside
     * this manager, so changing them changes its state.
     */
    public synchronized Map<String, List<Action>> getCommonActions()
    {
        return new HashMap<>(globalCommonSingleActions);
    }

    public synchronized Map<String, List<Action>> getDisplayActions()
    {
        return new HashMap<>(globalDisplaySingleActions);
    }

    public synchronized Map<String, List<Action>> getUserActions()
    {
        return new HashMap<>(globalUserSingleActions);
    }

    /**
     * Method that refresh the action state (enabled or not) with the current container.<br>
     * <br>
     * The spawned actions will be modified directly from the action of the container :
     * <ul>
     * <li>setEnabled</li>
     * <li>setActionIdentity</li>
     * <li>setIcon</li>
     * </ul>
     * <br>
     * You should indicate which container you want to refresh, typically the current viewer.
     * 
     * @param container Container which will be used as a mask, the other will be set as disabled
     */
    public void refreshSingleToolbarActionState(SingleToolbarAble container)
    {
        if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
        {
            SINGLE_TOOLBAR_LOGGER
                .debug("SingleToolbarActionsManager - Refresh the SingleToolbarActions with the actions linked to the container : "
                    + container);
        }

        // All three maps are refreshed under one lock on this, in the order common, display, user.
        synchronized (this)
        {
            refreshSingleToolbarActionState(container, globalCommonSingleActions);
            refreshSingleToolbarActionState(container, globalDisplaySingleActions);
            refreshSingleToolbarActionState(container, globalUserSingleActions);
        }
    }

    /**
     * For every wrapper: no registered original for its identity, or none for this container,
     * disables it; otherwise the original is re-evaluated and its enabled state, identity and icon
     * are copied. Example: identity X registered only by viewer A; refreshing with viewer B
     * disables X's wrapper, with viewer A it mirrors A's action. A null container disables every
     * wrapper, since null is never stored as a container key.
     */
    private void refreshSingleToolbarActionState(SingleToolbarAble container, Map<String, List<Action>> mapToCheck)
    {
        for (String cat : mapToCheck.keySet())
        {
            for (Action act : mapToCheck.get(cat))
            {
                Map<SingleToolbarAble, Action> subMap = actionsMapping.get(act.getActionIdentity());

                if (subMap != null && !subMap.isEmpty())
                {
                    Action originalAction = subMap.get(container);

                    if (originalAction == null)
                    {
                        /*
                         * Cette action a été trouvée mais la container consierée n'est pas dedans! On désactive la
                         * fonction
                         */
                        act.setEnabled(false);
                    }
                    else
                    {
                        originalAction.reevaluateEnabledAction();
                        act.setEnabled(originalAction.isEnabled());

                        if (originalAction.getActionIdentity() != null)
                            act.setActionIdentity(originalAction.getActionIdentity());

                        // A null icon on the original leaves the wrapper's current icon in place.
                        if (originalAction.getIcon() != null)
                        {
                            act.setIcon(originalAction.getIcon());
                        }

                        // Toggle wrappers are told to re-read their value, which they take from
                        // the current viewer's action.
                        if (act instanceof ToggleAction)
                        {

                            ((ToggleAction) act).onValueChanged();
                        }

                    }
                }
                else
                {
                    act.setEnabled(false);
                }
            }
        }
    }

    /**
     * Ignored when the container already has a list; removeActionList must run first to replace
     * it.
     */
    public void addActionList(SingleToolbarAble container, ActionList actionList)
    {
        synchronized (this)
        {
            if (!availableActionLists.keySet().contains(container))
            {
                if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
                {
                    SINGLE_TOOLBAR_LOGGER
                        .debug("SingleToolbarActionsManager - Add the ActionList linked to the container : "
                            + container);
                }

                availableActionLists.put(container, actionList);
            }
        }
    }

    public void removeActionList(SingleToolbarAble container)
    {
        if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
        {
            SINGLE_TOOLBAR_LOGGER.debug("SingleToolbarActionsManager - Remove the ActionList linked to the container : "
                + container);
        }

        synchronized (this)
        {
            availableActionLists.remove(container);
        }
    }

    /**
     * Builds a new ActionList on every call, merging each container's actions through
     * addActionsWithoutDuplicate in HashMap order.
     */
    public ActionList getGlobalActionList()
    {
        ActionList actionList = new ActionList();

        for (SingleToolbarAble container : availableActionLists.keySet())
        {
            actionList.addActionsWithoutDuplicate(availableActionLists.get(container).getActions());
        }

        return actionList;
    }

    /**
     * Method that reset the complete internal state of the actions manager.
     */
    public void resetInternalState()
    {
        if (SINGLE_TOOLBAR_LOGGER.isDebugEnabled())
        {
            SINGLE_TOOLBAR_LOGGER.debug("SingleToolbarActionsManager - Reset the internal state");
        }

        actionsMapping.clear();

        globalCommonSingleActions.clear();
        globalDisplaySingleActions.clear();
        globalUserSingleActions.clear();

        availableActionLists.clear();
    }

    public IEventProducer getEventProducer()
    {
        return eventProducer;
    }

    /**
     * Only current-viewer change events are handled; all other events are ignored.
     */
    @Override
    public void eventReceived(Event event)
    {
        if (event instanceof SingleToolbarCurrentViewerChangeEvent)
        {
            SingleToolbarCurrentViewerChangeEvent stc = (SingleToolbarCurrentViewerChangeEvent) event;
            refreshSingleToolbarActionState(stc.getCurrentViewer());
        }
    }
}
