/*
 * Each time it fires, this action copies the panel's loop-mode state onto the video controller, so
 * the controller follows whatever the panel control shows.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;

public class ToggleLoopModeAction extends AbstractImageControlsPanelAction {

	private static final long serialVersionUID = 1L;

	public ToggleLoopModeAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
		super(tmAbstractLauncher, imageControlsPanel);
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		getVideoController().setLoopModeActive(getImageControlsPanel().isLoopModeActive());
	}

}
