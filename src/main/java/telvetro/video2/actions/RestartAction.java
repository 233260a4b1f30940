/*
 * Sends restart to the video controller when the action fires; the controller decides what restart
 * does with position and play state.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;

public class RestartAction extends AbstractImageControlsPanelAction {
  private static final long serialVersionUID = 1L;

  public RestartAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
    super(tmAbstractLauncher, imageControlsPanel);
  }

  public void actionPerformed(ActionEvent ae) {
    getVideoController().restart();
  }
}
