/*
 * Turns slider changes into seeks on the video controller. Unless the slider is moving a bound,
 * each change reads the slider's long value and jumps the controller there. The requested target,
 * the timestamp then reported by the controller and the slider position are recorded. When the
 * slider's current max seek is non-zero, targets beyond it are dropped. The whole handling runs
 * under this listener's lock.
 */
package telvetro.video2.actions;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvetro.video2.gui.VideoSlider;
import telvetro.video2.launchers.TMAbstractVideoController;

public class VideoSliderChangeListener implements ChangeListener {
	boolean needAdustment = false;

	public  VideoSliderChangeListener(TMAbstractVideoController player, VideoSlider slider) {
		setiPlayer(player);
		setSlider(slider);
	}

	/**
	 * lastIgnored holds the slider value of the latest event; the other three record the last seek
	 * actually issued.
	 */
	private long lastIgnored = -1;
	private long lastRequestedSeek = -1;
	private long lastResultSeek = -1;
	int lastSeekSliderPosition = -1;

	@Override
	public void stateChanged(ChangeEvent e) {
		synchronized (this) {
			// Bound drags change the slider without seeking or touching the recorded fields.
			if (slider.isMovingBound) {
				return;
			}
			lastIgnored = getSlider().getLongValue();
			if (lastIgnored >= lastRequestedSeek && lastIgnored <= lastResultSeek || lastIgnored <= lastRequestedSeek && lastIgnored >= lastResultSeek) {
				//at the same place iPlayer is adjusting
				needAdustment = true;
			} else {
				//jump - should adjust
				needAdustment = true;
			}
			float pc = (float)((getSlider().getValue() - getSlider().getMinimum())* 100) / (getSlider().getMaximum()-getSlider().getMinimum());
			if (needAdustment) {
				if (getSlider().getCurrentMaxSeek() == 0) {
					//playing from file
					getVideoController().jumpToTimeMicro(lastIgnored);
					lastRequestedSeek = lastIgnored;
					// Read right after the jump, so it is whatever timestamp the controller
					// reports at that moment.
					lastResultSeek = getVideoController().getCurrentImageTS();
					lastSeekSliderPosition = getSlider().getValue();
				} else {
					// The value is divided by the scaling factor before comparing; e.g. 12000000
					// with factor 1000 gives 12000, which against a max seek of 10000 is dropped
					// and leaves the recorded fields unchanged.
					if( lastIgnored/slider.getTimeScalingFactor() > getSlider().getCurrentMaxSeek() ) {
						//beyond the furthest seekable point: ignore
						return;
					}
					getVideoController().jumpToTimeMicro(lastIgnored);
					lastRequestedSeek = lastIgnored;
					lastResultSeek = getVideoController().getCurrentImageTS();
					lastSeekSliderPosition = getSlider().getValue();
				}

				needAdustment = false;
			} else {
				//iPlayer should adjust
				//check if needs correction
				getSlider().setLongValue(getVideoController().getCurrentImageTS());
			}
		}
	}


	private VideoSlider slider;


	private void setSlider(VideoSlider slider2) {
		this.slider = slider2;
	}

	private VideoSlider getSlider() {
		return slider;
	}


	private TMAbstractVideoController tmAbstractLauncher; 
	private void setiPlayer(TMAbstractVideoController player) {
		this.tmAbstractLauncher = player;
	}

	private TMAbstractVideoController getVideoController() {
		return tmAbstractLauncher;
	}


}
