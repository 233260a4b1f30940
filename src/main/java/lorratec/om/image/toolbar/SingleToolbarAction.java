/*
 * Stands in on the single toolbar for an action known only by its identity. Running it, checking
 * its validity and finding the live action all go through the SingleToolbarManager singleton. Its
 * button shows the stored name and the long name as tooltip. It highlights the concerned viewer
 * while hovered, and for groups it records the pressed button on the current action.
 */
package lorratec.om.image.toolbar;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.AbstractButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.om.image.MouseActionGroup;

public class SingleToolbarAction extends Action {

  private boolean isActionGroup = false;

  private boolean highlightConcernedViewer;

  private String buttonName = null;

  public SingleToolbarAction(Action action) {
    super(action.getActionIdentity());
    // The exact class is compared, so only MouseActionGroup itself loses highlighting, not its
    // subclasses.
    this.highlightConcernedViewer = (action.shouldHighlightConcernedViewer() && (!action.getClass().equals(MouseActionGroup.class)));
    if (action instanceof ActionGroup) {
      isActionGroup = true;
    }
    this.buttonName = action.getToolbarButtonName();
  }

	@Override
  public void actionPerformed(ActionEvent e) {
    // Clears any hover highlight before the manager performs the action.
    if (this.highlightConcernedViewer) {
      SingleToolbarManager.getInstance().triggerHighlightCurrentViewer(false);
    }
    SingleToolbarManager.getInstance().performAction(e, this.getActionIdentity());
  }

	@Override
  public AbstractButton getToolbarButton() {
    AbstractButton button = super.getToolbarButton();
    // Returns null when the manager reports the identity as invalid or the action is not
    // toolbarable, even if a button exists.
    if (button != null && this.isValid() && this.isToolbarable()) {
      this.setIcon();
      button.setText(this.buttonName);
      button.setToolTipText(this.getLongName());
      MouseAdapter adapter = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          // The live action is looked up by identity at press time, because the wrapped action
          // itself is not kept.
          Action action = SingleToolbarManager.getInstance().getCurrentAction(SingleToolbarAction.this.getActionIdentity());
          // Records the button only when this wrapper was made from a group and the current action
          // is also a group.
          if (SingleToolbarAction.this.isActionGroup && action instanceof ActionGroup) {
            action.setLastButtonUsed(button, Calendar.getInstance());
          }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          // A disabled button never starts a highlight, but leaving it always clears one.
          if (highlightConcernedViewer && SingleToolbarAction.this.getButtonModel().isEnabled()) {
            SingleToolbarManager.getInstance().triggerHighlightCurrentViewer(true);
          }
        }

        @Override
        public void mouseExited(MouseEvent e) {
          if (highlightConcernedViewer) {
            SingleToolbarManager.getInstance().triggerHighlightCurrentViewer(false);
          }
        }
      };
      if (button != null) {
        // The mouse adapter is attached only while the button sits in a component tree and removed
        // when it leaves it.
        button.addAncestorListener(new AncestorListener() {
          @Override
          public void ancestorAdded(AncestorEvent event) {
            button.addMouseListener(adapter);
          }

          @Override
          public void ancestorRemoved(AncestorEvent event) {
            button.removeMouseListener(adapter);
          }

          @Override
          public void ancestorMoved(AncestorEvent event) {
            //Nothing to do there
          }
        });
      }
      return button;
    } else {
      return null;
    }
  }

  public void setButtonName(String buttonName) {
    this.buttonName = buttonName;
  }

  public void setActionGroup(boolean isActionGroup) {
    this.isActionGroup = isActionGroup;
  }

	@Override
  public boolean isValid() {
    // Validity is never decided locally; it depends entirely on the manager's state for this
    // identity.
    return SingleToolbarManager.getInstance().isActionValid(this.getActionIdentity());
  }

	@Override
  public String toString() {
    return this.getName();
  }
} //SingleToolbarAction
