/*
 * This action toggles its frame between maximized and normal by flipping the MAXIMIZED_BOTH bits
 * of the extended state.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.util.Language;

public class MaximizeAndRestoreAction extends Action {

  private final JFrame frame;

  public MaximizeAndRestoreAction(JFrame frame) {
    super("maximizeOrRestoreWindow", Language.translate("Maximize/Restore window"), "maximize_32.png");
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // XOR leaves the other state bits alone. From NORMAL (0) it yields MAXIMIZED_BOTH (6), and
    // from 6 it returns to 0.
    frame.setExtendedState(frame.getExtendedState() ^ JFrame.MAXIMIZED_BOTH);
  }

}
