/*
 * Toggles playback based on the controller's current state: a playing video is paused, and any
 * other state calls unpause. Only the controller is called here.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;

public class PlayPauseAction extends AbstractImageControlsPanelAction {
  private static final long serialVersionUID = 1L;


  public PlayPauseAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
    super(tmAbstractLauncher, imageControlsPanel);
  }

  public void actionPerformed(ActionEvent ae) {
    if (getVideoController().isPlaying()) {
      getVideoController().pause();
    }
    else {
      getVideoController().unpause();
    }
  }
}
