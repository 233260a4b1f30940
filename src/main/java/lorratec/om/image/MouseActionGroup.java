/*
 * Builds a toolbar action group for one mouse side of a slice viewer. Its actions are gathered
 * lazily on the first request that finds the viewer's action set, by asking the side's tool for
 * its action managers and looking each one up by action name plus side text. The toolbar button is
 * restyled from UIManager highlight keys, the icon follows the tool currently chosen for the side,
 * and popups show the menu given at construction.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.util.Language;

public class MouseActionGroup extends ActionGroup {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  private final ImageSliceViewer sliceViewer;
  private final MouseToolsManager.ToolSides side;
  /**
   * Becomes true once the viewer's action set has been seen, after which getActions no longer
   * looks anything up.
   */
  private boolean initialised;
  /**
   * Each non-null button returned by getToolbarButton is appended here, so repeated calls add one
   * entry each.
   */
  private final List<AbstractButton> toolbarButtons = new ArrayList<AbstractButton>();
  private JPopupMenu newMenu;

  @Override
  public List<? extends lorratec.awt.actions.Action> getActions() {
    if( !initialised ) {
      List<ActionManager> mgrs = sliceViewer.getMouseToolsManager().getTool(side).getActionManagers();
      for (ActionManager mgr : mgrs) {
        ImageSliceViewerActions actions = sliceViewer.getActions();
        // without actions, initialised stays false so that a later call retries
        if( actions != null ) {
          // The key is the manager's action name with the side text appended, so one manager maps
          // to a separate action per side.
          Action mouseAction = actions.getAction(mgr.getActionName() + side.getText());
          if( mouseAction != null ) {
            addAction(mouseAction);
          }
          // Set even when the lookup found nothing, so names missing from the action set are not
          // tried again on later calls.
          initialised = true;
        }
      }
    }
    return super.getActions();
  }


  public MouseActionGroup(ImageSliceViewer isv, MouseToolsManager.ToolSides side, JPopupMenu newMenu) {
    super("MouseActionGroup" + side.getText(), null, Language.translate(side.getDisplayedText()), "custom.gif",
        isv);
    this.sliceViewer = isv;
    this.side = side;
    this.newMenu = newMenu ;
    setTooltip(side.getToolTip());
  }

  public AbstractButton getToolbarButton() {
    AbstractButton b = super.getToolbarButton();
    if (b != null) {
      // A configured UI class is instantiated by reflection; if that fails the error is logged and
      // the button keeps its current UI.
      Class ui = (Class) UIManager.get("Lorratec.Toolbar.highlight.ButtonUI");
      b.setAlignmentX(0.5f);
      b.setAlignmentY(0.5f);
      if (ui != null) {
        try {
          b.setUI((ButtonUI) ui.newInstance());
        }
        catch (InstantiationException e) {
          LOGGER.error(e.getMessage(), e);
        }
        catch (IllegalAccessException e) {
          LOGGER.error(e.getMessage(), e);
        }
      }
      Color bgcolor = UIManager.getColor("Lorratec.Toolbar.highlight.backgroundcolor");
      if (bgcolor != null) {
        b.setBackground(bgcolor);
        // Opaque is needed for the background colour to be painted.
        b.setOpaque(true);
      }
      Color fgcolor = UIManager.getColor("Lorratec.Toolbar.highlight.foregroundcolor");
      if (fgcolor != null) {
        b.setForeground(fgcolor);
      }

      toolbarButtons.add(b);
    }
    return b;
  }


  protected void updateIcon() {
    this.setIcon(getIcon());
  }

  public Icon getIcon() {
    // With no viewer there is no tool to ask, so no icon is returned.
    if (sliceViewer == null) {
      return null;
    }
    ActionManager action = null;
    if (sliceViewer != null && sliceViewer.getMouseToolsManager() != null
        && sliceViewer.getMouseToolsManager().getTool(side) != null) {
      action = sliceViewer.getMouseToolsManager().getTool(side).getTool();

      if (action != null) {
        // The icon belongs to the tool currently selected for this side, so it changes when the
        // user picks another tool; the group's own icon is the fallback.
        Icon icon = action.getIcon(false, side);
        if (icon != null) {
          return icon;
        }
      }
    }
    return super.getIcon();
  }

  protected void showPopup(JPopupMenu menu, Component invoker, int x, int y) {
    // The menu passed in is ignored; the menu given to the constructor is shown in its place.
    super.showPopup(newMenu, invoker, x, y);
  }

  public String getLongName() {
    return Language.translate(side.getToolTip());
  }

  public String getToolbarButtonName() {
    return Language.translate(side.getDisplayedText());
  }

  public synchronized boolean isActionEnabled() {
    // The viewer's mouse tools manager and the side's tool entry must both be non-null here; only
    // an unset current tool is handled, and it disables the group.
    ActionManager tool = sliceViewer.getMouseToolsManager().getTool(side).getTool();
    if (tool == null) {
      return false;
    }
    return tool.isActionEnabled(sliceViewer);
  }



  @Override
  public boolean isToolbarable() {
    return super.isToolbarable();
  }
}
