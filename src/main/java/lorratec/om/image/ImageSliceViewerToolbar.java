/*
 * Builds a vertical, fixed and customisable action toolbar for an image slice viewer. It fills the
 * bar from three groups: common actions from an application property with a default, display tools
 * from the viewer's window parameters, and user actions from their own property. If that user
 * property is not yet defined, the user actions are taken from older property names and then saved
 * under the current one. updateActions rebuilds the bar on the event dispatch thread and ends it
 * with a glue filler. Edits made by the user come back through onActionsChanged and replace the
 * user group, saving it when asked.
 */
package lorratec.om.image;

import java.awt.GridBagConstraints;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.ActionsToolbar;
import lorratec.awt.actions.IActionsToolbarListener;
import lorratec.awt.icon.IconEffectsUtilities;
import lorratec.generic.thisLorratecApplication;

public class ImageSliceViewerToolbar extends ActionsToolbar implements IActionsToolbarListener{

  public static final String TOOLBAR_COMMON_ACTION_PROPERTY_NAME = "viewerToolbarCommonActions";

  /**
   * Each group is a bracketed name followed by comma-separated action ids and closed by ';'.
   */
  public static final String TOOLBAR_COMMON_ACTION_DEFAULT_VALUE =
      "[GENERAL]Restore,changeMatrixGroup,CbPresetActionGroup;"
      + "[MOUSE]MouseActionGroupLeft,MouseActionGroupRight,MouseActionGroupCenter,MouseActionGroupWheel;";

  public static final String TOOLBAR_VIEWER_USER_ACTIONS_PROPERTY_NAME = "viewerToolbarUserActions";

  private static final String TOOLBAR_DISPLAY_TEXT_PROPERTY_NAME = "viewerMainToolBarDisplayText";
  private static final boolean TOOLBAR_DISPLAY_TEXT_DEFAULT_VALUE = true;
  /**
   * The older property names are only read while the current user-actions property is undefined.
   */
  private static final String TOOLBAR_MAIN_USER_ACTIONS_PROPERTY_NAME_V430 = "viewerMainToolBarActions";
  private static final String TOOLBAR_MPR_USER_ACTIONS_PROPERTY_NAME_V430 = "mprMainToolBarActions";

  private static final String TOOLBAR_MAIN_USER_ACTIONS_PROPERTY_NAME_V440 = "viewerToolbarMainUserActions";
  private static final String TOOLBAR_MPR_USER_ACTIONS_PROPERTY_NAME_V440 = "viewerToolbarMPRUserActions";

  protected Map<String, List<Action>> commonActions = null;
  protected Map<String, List<Action>> displayActions = null;
  protected Map<String, List<Action>> userActions = null;
  private ImageSliceViewer isv;

  protected ImageSliceViewerToolbar(ActionList actions, ImageSliceViewer imageSliceViewer){
    super(actions, imageSliceViewer);
    isv = imageSliceViewer;
    // Mouse tool buttons are created for the viewer before the toolbar's own settings are applied.
    imageSliceViewer.getMouseToolsManager().createToolButtons(imageSliceViewer);

    setCustomisable(true);
    setOrientation(SwingConstants.VERTICAL);

    setFloatable(false);
    // Button text is shown unless the property turns it off.
    setTextDisplayed(
        thisLorratecApplication.getBooleanProperty(TOOLBAR_DISPLAY_TEXT_PROPERTY_NAME, TOOLBAR_DISPLAY_TEXT_DEFAULT_VALUE));
    
    addContainerListener(new ContainerListener()
    {
        @Override
        public void componentRemoved(ContainerEvent e)
        {

        }
        
        @Override
        public void componentAdded(ContainerEvent e)
        {
        	// Every child added, including those re-added on each rebuild, gets the icon effects.
        	IconEffectsUtilities.applyIconEffectsOnButton(e.getChild());
        }
    });
  }

  /**
   * Groups are added in order: common, then display, then user. When getAllActions() is null
   * nothing is added and the maps keep their earlier values.
   */
  protected void addToolbarComponents(){
    String commonIds = thisLorratecApplication.getProperties(TOOLBAR_COMMON_ACTION_PROPERTY_NAME,
        TOOLBAR_COMMON_ACTION_DEFAULT_VALUE);
    if (getAllActions() != null)
    {
      commonActions = getAllActions().parseRegroupedActionsString(commonIds);
      // The common group is registered from its raw id string, while the other groups are added
      // from their parsed maps.
      addAnActionToMapping(commonIds, false);
    }

    if (isv != null)
    {
      ImageWindowParam iwp = isv.getImageWindowParam();
      if (iwp != null && getAllActions() != null)
      {
        String displayIds = iwp.getDisplayTools();
        displayActions = getAllActions().parseRegroupedActionsString(displayIds);
        addActionsToTheirCategory(displayActions, false);
      }
    }

    // Migration path: each lookup falls back to the older name, so if only the v430 main property
    // is set, user2DIds ends up with its value.
    if (! thisLorratecApplication.isPropertyDefined(TOOLBAR_VIEWER_USER_ACTIONS_PROPERTY_NAME)){
      String oldUser2DIds430 = thisLorratecApplication.getProperties(TOOLBAR_MAIN_USER_ACTIONS_PROPERTY_NAME_V430);
      String oldUser2DIds440 = thisLorratecApplication.getProperties(TOOLBAR_MAIN_USER_ACTIONS_PROPERTY_NAME_V440, oldUser2DIds430);
      // In this branch the current property is undefined, so this call yields the v440 or v430
      // fallback.
      String user2DIds = thisLorratecApplication.getProperties(TOOLBAR_VIEWER_USER_ACTIONS_PROPERTY_NAME, oldUser2DIds440);

      String oldUser3DIds430 = thisLorratecApplication.getProperties(TOOLBAR_MPR_USER_ACTIONS_PROPERTY_NAME_V430);
      String oldUser3DIds440 = thisLorratecApplication.getProperties(TOOLBAR_MPR_USER_ACTIONS_PROPERTY_NAME_V440, oldUser3DIds430);
      String user3DIds = thisLorratecApplication.getProperties(TOOLBAR_VIEWER_USER_ACTIONS_PROPERTY_NAME, oldUser3DIds440);
      if (getAllActions() != null)
      {
        // The 2D and 3D id strings are joined with ';' and parsed as one set of groups.
        userActions = getAllActions().parseRegroupedActionsString(user2DIds + ';' + user3DIds);
        addActionsToTheirCategory(userActions, true);

        // Saving defines the current property, so later builds take the else branch and skip
        // migration.
        saveUserActions();
      }
    }
    else
    {
      if (getAllActions() != null)
      {
        userActions = getAllActions().parseRegroupedActionsString(thisLorratecApplication.getProperties(TOOLBAR_VIEWER_USER_ACTIONS_PROPERTY_NAME));
        addActionsToTheirCategory(userActions, true);
      }
    }
  }

  public void updateActions()
  {
    // A call from another thread is reposted to the event dispatch thread and dropped there if no
    // actions exist yet.
    if(!SwingUtilities.isEventDispatchThread()){
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          if (getAllActions() != null)
          {
            updateActions();
          }
        }
      });
      return;
    }
    // The bar is cleared and rebuilt from the properties, discarding any components added since
    // the last build.
    removeAllToolbarComponents();
    addToolbarComponents();
    // The glue is added after all buttons with full weight, so it takes the leftover space.
    add(Box.createGlue(), new GBC(0,100).setWeight(1.0, 1.0).setSpan(2, 1).setFill(GridBagConstraints.BOTH));
    validate();
    repaint();
  }

  @Override
  public void changeActions(Map<String, List<Action>> newActions, 
                            boolean saveInProperties)
  {
    super.changeActions(newActions, saveInProperties);
    // The same filler is appended after the superclass installs the new actions, as it is after a
    // full rebuild.
    add(Box.createGlue(), new GBC(0,100).setWeight(1.0, 1.0).setSpan(2, 1).setFill(GridBagConstraints.BOTH));
  }

  @Override
  public void onActionsChanged(Map<String, List<Action>> actions, boolean saveInProperties){
    // The user group is read back from the toolbar's configurable regroupement rather than from
    // the map passed in.
    userActions = getConfigurableActionsRegroupement();

    if (saveInProperties)
    {
      saveUserActions();
    }
  }

  private void saveUserActions(){
    thisLorratecApplication.setProperty(TOOLBAR_VIEWER_USER_ACTIONS_PROPERTY_NAME,
        ActionList.generateToolbarActionProperty(userActions));

    // The property is set first, then persisted as a user parameter tied to this viewer.
    thisLorratecApplication.saveThisUserParameter(isv, TOOLBAR_VIEWER_USER_ACTIONS_PROPERTY_NAME);
  }

  public Map<String, List<Action>> getCommonActions(){
    return commonActions;
  }

  public Map<String, List<Action>> getDisplayActions(){
    return displayActions;
  }

  public Map<String, List<Action>> getUserActions(){
    return userActions;
  }
}
