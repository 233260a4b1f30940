/*
 * Each action flips a flag kept here and passes it to the controller. When the event came from
 * anything but the play-mode toggle button, the button's pressed state is set to match.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;

public class ToggleSubsequencesReadAction extends AbstractImageControlsPanelAction{

	private static final long serialVersionUID = 1L;
	/**
	 * Starts false, so the first action switches subsequence mode on; the controller's own state
	 * is never read back.
	 */
	boolean subSequencesModeActivated = false;

	public ToggleSubsequencesReadAction(TMAbstractVideoController tmAbstractLauncher, VideoControlsPanel imageControlsPanel) {
		super(tmAbstractLauncher, imageControlsPanel);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		subSequencesModeActivated = !subSequencesModeActivated;
		getVideoController().setSubSequenceModeActive(subSequencesModeActivated);
		if( ae.getSource() !=getImageControlsPanel().getPlayModeToggleButton() ) {
			getImageControlsPanel().getPlayModeToggleButton().getModel().setPressed(subSequencesModeActivated);
		}
	}
	
}
