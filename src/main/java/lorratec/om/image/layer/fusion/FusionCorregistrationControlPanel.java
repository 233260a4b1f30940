/*
 * Horizontal Swing panel for shifting the fusion coregistration offset. It holds decrement and
 * increment buttons for X, Y and Z, then a "use mouse" toggle, and every control is wired to the
 * same model. The constructor first registers a model listener and then builds the GUI. The
 * listener copies the model's mouse-use flag into the toggle whenever a mouse-activation event
 * arrives, so the toggle tracks changes made elsewhere.
 */
package lorratec.om.image.layer.fusion;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorratec.awt.JToggleButtonWithTooltip;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ToggleAction;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/** Displays the controls needed to update the fusion corregistration offset. */
public class FusionCorregistrationControlPanel extends JPanel {

  /** Controller */
  private FusionCorregistrationModel controller;

  /** The "use mouse" button */
  private FusionCorregistrationToggleButton useMouseBut;

  /**
   * Creates a new instance of <code>FusionCorregistrationControlPanel</code>.
   * 
   * @param model
   *          the fusion corregistration model
   */
  public FusionCorregistrationControlPanel(final FusionCorregistrationModel model) {
    // Assigned first because both the listener and buildGUI use this model.
    this.controller = model;

    // Add listener on model to modify "use mouse" toggle button
    controller.addFusionCorregistrationListener(new IEventListener() {

      public void eventReceived(final Event evt) {
        // The listener is registered before buildGUI creates useMouseBut, so the null check covers
        // events that arrive before the button exists.
        if (evt instanceof FusionCorregistrationMouseActivationEvent && useMouseBut != null) {
          final FusionCorregistrationModel evtModel = (FusionCorregistrationModel) evt.getSource();
          final boolean isSelected = evtModel.isUsingMouse();
          // Reacts only to events from this panel's own model, and only when the button disagrees
          // with it, so an unchanged state does not trigger setSelected and its item listeners
          // again.
          if (evtModel == controller && isSelected != useMouseBut.isSelected()) {
            // Modify selection of button
            useMouseBut.setSelected(isSelected);
          }

        }
      }

    });

    buildGUI();
  }

  private void buildGUI() {
    // LINE_AXIS lays the buttons out in a single row that follows the component's text
    // orientation.
    this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

    // 1. X
    Action decX = new FusionCorregistrationDecrXAction(controller);
    // Decrement buttons put their label to the left of the icon and increment buttons to the
    // right, so each pair reads outward, for example "R" on the left and "L" on the right for X.
    FusionCorregistrationButton decXBut = new FusionCorregistrationButton(decX, SwingConstants.LEFT);
    add(decXBut);

    Action incX = new FusionCorregistrationIncrXAction(controller);
    FusionCorregistrationButton incXBut = new FusionCorregistrationButton(incX, SwingConstants.RIGHT);
    add(incXBut);

    // Glue between the axis groups takes up spare width, so the groups spread apart while the
    // buttons keep their preferred size.
    add(Box.createHorizontalGlue());

    // 2. Y
    Action decY = new FusionCorregistrationDecrYAction(controller);
    FusionCorregistrationButton decYBut = new FusionCorregistrationButton(decY, SwingConstants.LEFT);
    add(decYBut);

    Action incY = new FusionCorregistrationIncrYAction(controller);
    FusionCorregistrationButton incYBut = new FusionCorregistrationButton(incY, SwingConstants.RIGHT);
    add(incYBut);

    add(Box.createHorizontalGlue());

    // 3. Z
    Action decZ = new FusionCorregistrationDecrZAction(controller);
    FusionCorregistrationButton decZBut = new FusionCorregistrationButton(decZ, SwingConstants.LEFT);
    add(decZBut);

    Action incZ = new FusionCorregistrationIncrZAction(controller);
    FusionCorregistrationButton incZBut = new FusionCorregistrationButton(incZ, SwingConstants.RIGHT);
    add(incZBut);

    add(Box.createHorizontalGlue());

    // 4. "use mouse" button
    ToggleAction useMouse = new FusionCorregistrationUseMouseAction(controller);
    // Kept in a field so the model listener can update its selection later.
    this.useMouseBut = new FusionCorregistrationToggleButton(useMouse);

    add(useMouseBut);
  }

  /** Fusion corregistration button to display action */
  private static class FusionCorregistrationButton extends JButton {
    /** Action */
    private Action action;

    /**
     * Creates a new instance of <code>FusionCorregistrationButton</code>.
     * @param act the action to set
     * @param textAlign text align (left/right)
     */
    public FusionCorregistrationButton(final Action act, final int textAlign) {
      // A null action is rejected at once, because buildGUI reads its icon, tooltip and name.
      if (act == null) {
        throw new IllegalArgumentException("The provided action cannot be null!");
      }

      this.action = act;

      setAction(action);

      buildGUI(textAlign);
    }

    private void buildGUI(final int textAlign) {
      setFocusPainted(false);
      // These buttons never take keyboard focus and draw no focus ring.
      setFocusable(false);

      // The action's icon must be an ImageIcon, or the cast fails; it is scaled to 10 by 10 to fit
      // the 30 by 20 button.
      setIcon(new ImageIcon(((ImageIcon) action.getIcon()).getImage().getScaledInstance(10, 10, Image.SCALE_SMOOTH)));

      setToolTipText(action.getTooltip());

      setIconTextGap(4);
      setHorizontalTextPosition(textAlign);
      setHorizontalAlignment(SwingConstants.CENTER);

      // The fixed preferred size, together with the zero margin below, keeps the label and the
      // small icon inside a compact button.
      setPreferredSize(new Dimension(30, 20));
      setText(action.getName());

      setMargin(new Insets(0, 0, 0, 0));
    }
  }

  /** "Use mouse" toggle button */
  private static class FusionCorregistrationToggleButton extends JToggleButtonWithTooltip {

    /** Action */
    private ToggleAction action;

    /**
     * Creates a new instance of <code>FusionCorregistrationToggleButton</code>.
     * @param action the action
     */
    public FusionCorregistrationToggleButton(final ToggleAction action) {
      // The label given here is only temporary; setText("") below clears it so that only the icon
      // shows.
      super(action.getName());

      this.action = action;

      // Shares the action's button model, so pressing the button and the setSelected calls from
      // the panel listener both change the action's own selection state.
      setModel(action.getButtonModel());
      // Each change of selection refreshes the tooltip so it matches the new state.
      this.action.getButtonModel().addItemListener(new ItemListener() {

        public void itemStateChanged(final ItemEvent arg0) {
          updateGUI();
        }
      });

      setFocusPainted(false);
      setFocusable(false);

      setIconTextGap(0);

      setPreferredSize(new Dimension(25, 20));
      // The icon is scaled to 16 by 16 and, as with the other buttons, must be an ImageIcon.
      setIcon(new ImageIcon(((ImageIcon) this.action.getIcon()).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)));
      setMargin(new Insets(0, 0, 0, 0));
      setText("");
      setHorizontalAlignment(SwingConstants.CENTER);

      // Sets the first tooltip from the state the shared model starts with.
      updateGUI();
    }

    // Update GUI
    private void updateGUI() {
      // A true value from action.getValue() counts as selected and shows the selected tooltip;
      // otherwise the normal tooltip is shown.
      if (action.getValue()) {
        // selected
        setToolTipText(action.getSelectedTooltip());
      } else {
        setToolTipText(action.getTooltip());
      }
    }
  }

}
