package lorratec.om.image.toolbar.gui;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.border.Border;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ActionToolbarPopupListener;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.actions.IActionsToolbarListener;
import lorratec.awt.icon.IconEffectsUtilities;
import lorratec.om.image.toolbar.ChangeSingleToolbarNbColumnsActionGroup;
import lorratec.om.image.toolbar.EnableDisplayTextBelowIconAction;
import lorratec.om.image.toolbar.SingleToolbarManager;
import lorratec.om.image.toolbar.SwitchToSingleToolbarAction;
import lorratec.om.image.toolbar.events.SingleToolbarConfiguredActionsEvent;
import lorratec.om.image.toolbar.events.SingleToolbarViewerOpenEvent;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Vertical, non-floating toolbar whose buttons are grouped by category and rebuilt from
 * SingleToolbarManager whenever a viewer opens or the actions are reconfigured.
 */
public class SingleToolbar extends ActionsToolbar implements IEventListener, IActionsToolbarListener {
  public static final Border TOOLBAR_BORDER = null;

  public SingleToolbar() {

    // Actions are not passed at construction; updateToolbarActions fills them once the layout and
    // text settings are in place.
    super(null, null);

    popupActionList.addAction(new ChangeSingleToolbarNbColumnsActionGroup(this));
    popupActionList.addAction(new EnableDisplayTextBelowIconAction());
    popupActionList.addAction(new SwitchToSingleToolbarAction());

    // allows users to customize this toolbar (eg using the popup menu)
    setCustomisable(true);

    setOrientation(SwingConstants.VERTICAL);

    setRollover(true);
    setFloatable(false);
    // The column count is read once here; a later change in the manager needs a new layout to take
    // effect.
    setLayout(new CategorizedSingleToolbarLayout(SingleToolbarManager.getInstance().getSingleToolbarNbColumns()));
    setBorder(TOOLBAR_BORDER);
    setTextDisplayed(SingleToolbarManager.getInstance().isSingleToolbarTextDisplay());
    updateToolbarActions();

    // add as a listener
    addChangeListener(this);
  }

  /**
   * Clears every component before re-adding, so repeated calls never duplicate buttons; common,
   * display then user actions set the category order.
   */
  protected void updateToolbarActions() {

    // remove all registered actions
    removeAllToolbarComponents();

    setCommonActions(SingleToolbarManager.getInstance().getActionsManager().getCommonActions());
    setDisplayActions(SingleToolbarManager.getInstance().getActionsManager().getDisplayActions());
    setUserActions(SingleToolbarManager.getInstance().getActionsManager().getUserActions());

    // Buttons were added to a live container, so it must revalidate and repaint to show them.
    validate();
    repaint();
  }

  /**
   * Returns the manager's global list, not the toolbar's own actions.
   */
  public ActionList getAllActions() {
    return SingleToolbarManager.getInstance().getGlobalActionList();
  }

  private void setCommonActions(Map<String, List<Action>> commonActions) {
    // no separator
    addActionsToTheirCategory(commonActions, false);
  }

  private void setDisplayActions(Map<String, List<Action>> displayActions) {
    // no separator
    addActionsToTheirCategory(displayActions, false);
  }

  private void setUserActions(Map<String, List<Action>> userActions) {
    // add separator
    addActionsToTheirCategory(userActions, true);
  }

  // ==========================================================================
  // IEventListener Interface Methods

  /**
   * It's time to update actions since opening a viewer or configuring actions
   * changes actions.
   */
  public void eventReceived(Event event) {
    // Other events, such as viewer close, leave the buttons as they are.
    if (event instanceof SingleToolbarViewerOpenEvent || event instanceof SingleToolbarConfiguredActionsEvent) {
      updateToolbarActions();
    }
  }

  /**
   * Bind each button to a mouse listener that will pop up the actions that can
   * be selected for this button.
   */
  @Override
  public void addAContainer(Component comp, int index, String category) {
    // add mouseListener AND KEEP THE REFERENCE TO THE TOOLBAR - NEEDED TO
    // POPULATE THE SELECT ACTIONS MENU
    comp.addMouseListener(new ActionToolbarPopupListener(this));

    // The category string is the constraint CategorizedSingleToolbarLayout groups by; without it
    // the component gets no bounds.
    add(comp, category);
    // Applied after adding, once the component is in the toolbar.
    IconEffectsUtilities.applyIconEffectsOnButton(comp);
  }

  public void onActionsChanged(Map<String, List<Action>> actions, boolean saveInProperties) {
    // The GUI is refreshed only when the manager's event comes back; saveInProperties is ignored
    // here.
    SingleToolbarManager.getInstance().applyActionsConfiguration(actions);
    // events are thrown by manager with event SingleToolbarConfiguredActionsEvent
    // this class receive it and can refresh GUI
  }

}
