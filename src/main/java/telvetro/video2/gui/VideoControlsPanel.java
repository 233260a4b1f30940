/*
 * Builds the playback control bar of a video window: restart, play/pause and next-image buttons, a
 * time slider, a chronometer, a popup speed selector, loop and subsequence-only toggles, and
 * subsequence start/end buttons, plus an export button when the playing thread allows it. The
 * panel listens to two event sources. Record-model notifications switch the subsequence-dependent
 * controls on or off. Controller update events move the slider and chronometer to the current
 * image timestamp, and control events swap the play/pause icon. Speed picks from the popup go
 * straight to the controller as a speed ratio.
 */
package telvetro.video2.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.video2.actions.NextImageAction;
import telvetro.video2.actions.PlayPauseAction;
import telvetro.video2.actions.RestartAction;
import telvetro.video2.actions.SubsequenceEndAction;
import telvetro.video2.actions.SubsequenceExportToPacsAction;
import telvetro.video2.actions.SubsequenceStartAction;
import telvetro.video2.actions.ToggleLoopModeAction;
import telvetro.video2.actions.ToggleSubsequencesReadAction;
import telvetro.video2.actions.VideoSliderChangeListener;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.model.VideoRecordModel;
import telvetro.video2.utils.VideoPlayingTools;

public class VideoControlsPanel extends JPanel {

	private TMAbstractVideoController videoController;
	private VideoButton playPauseButton;
	private VideoButton nextButton;
	private VideoButton restartButton;
	private JToggleButton loopButton;
	private JButton subSeqStartButton;
	private JButton subSeqEndButton;
	private VideoButton exportToPacsButton;
	private VideoChronometer chrono;
	private JButton speedButton;
	private SpeedSelector speedSelector;
	private JToggleButton playModeToggleButton;
	private VideoSlider slider;
	private VideoSliderChangeListener sliderChangeListener;
	/**
	 * Preferred sizes in pixels for the slider, the icon buttons and the chronometer label.
	 */
	private static final Dimension SLIDER_DIMENSION = new Dimension(300, 30);
	private static final Dimension BUTTON_DIMENSION = new Dimension(32,32);
	private static final Dimension CHRONO_DIMENSION = new Dimension(94, 32);
	
	/**
	 * Window that owns this panel; it is asked whether it is streaming and is told when
	 * subsequences become available or unavailable.
	 */
	private VideoImageWindow viw;
	
	/**
	 * Flat icon-only button: no border, no painted background and not focusable, so clicking it
	 * leaves keyboard focus where it was. When built from an action, init runs after the action
	 * has configured the button, so the styling is kept.
	 */
	private class VideoButton extends JButton {
		public VideoButton() {
		  init();
		}
		
		public void init() {
			setBorder(null);
			setFocusable(false);
			setOpaque(false);
			setContentAreaFilled(false);
		}
		
		public VideoButton(Action action) {
			super(action);
			init();
		}
	}
	
	/**
	 * Toggle counterpart of VideoButton with the same flat, non-focusable styling.
	 */
	private class VideoToggleButton extends JToggleButton {
		public VideoToggleButton() {
		  init();
		}
		
		public void init() {
			setBorder(null);
			setFocusable(false);
			setOpaque(false);
			setContentAreaFilled(false);
		}
		
		public VideoToggleButton(Action action) {
			super(action);
			init();
		}
	}
	
	/**
	 * Popup with a vertical slider whose tick positions map to playback speed factors. The three
	 * arrays are parallel: index i gives the speed, its label text and its slider position, so
	 * position 100 means speed 1.0.
	 */
	private class SpeedSelector extends JPopupMenu implements ChangeListener{

		final double [] DEFAULT_VALUES = {0.1 , 0.25 , 0.50 , 1 , 1.50 , 2 , 5 , 10};
		final String [] DEFAULT_LABELS = {"0.10", "0.25", "0.50", "1.00", "1.50","2.00","5.00","10.00"};
		/**
		 * Positions are not proportional to the speeds; they only space the labels along the
		 * slider, which runs from 0 to the last position, 210.
		 */
		final int [] DEFAULT_LABEL_POSITIONS = {10, 25, 50, 100, 135, 170, 190, 210};
		final static int DEFAULT_SELECTION_INDEX = 3;
		
		double [] vals = DEFAULT_VALUES;
		String [] labels = DEFAULT_LABELS;
		int [] labelPositions = DEFAULT_LABEL_POSITIONS;
		int defaultIndex = DEFAULT_SELECTION_INDEX;
		

		JSlider slider;
		JLabel title;
		
		public SpeedSelector(){
			init(vals , labels , labelPositions , defaultIndex);
		}
		
		private void init(final double [] vals, final String [] labels,
				final int [] labelPositions, final int defaultIndex){
			
			setLayout(new GridBagLayout());
			
			title = new JLabel(Language.translate("Speed"));
			// Range 0 to 210, starting at the position of the default index 3, which is 100, the
			// ×1.00 speed.
			slider = new JSlider(JSlider.VERTICAL, 0, labelPositions[labelPositions.length - 1], labelPositions[defaultIndex]);
			Hashtable<Integer, Component> jlabels = 
				new Hashtable<Integer, Component>();
			for(int i = 0; i < labels.length; i++) {
				JLabel label = new JLabel(labels[i]);
				// The label of the default speed is drawn bold so normal speed stays recognisable.
				if (i == defaultIndex){
					Font defaultFont = label.getFont();
					label.setFont(new Font(defaultFont.getName() , Font.BOLD , defaultFont.getSize()));
				}
				jlabels.put(labelPositions[i], label);
			}
			slider.setLabelTable(jlabels);
			slider.setPaintLabels(true);
			slider.addChangeListener(this);
			
			add(title , new GBC(0,0));
			add(slider , new GBC(0,1).setFill(GridBagConstraints.HORIZONTAL).setAnchor(GridBagConstraints.CENTER));
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// Acts only once the user releases the slider; intermediate drag values are ignored.
			if (!slider.getValueIsAdjusting()){
				int val = slider.getValue();
				int sel = 0;
				// Picks the position nearest the released value; the strict comparison keeps the
				// lower index on a tie. Example: 150 is 15 from 135 and 20 from 170, so index 4
				// (×1.50) wins; 30 is nearest 25, giving ×0.25.
				for (int idx = 0; idx < labelPositions.length; idx++){
					if (Math.abs(labelPositions[idx] - val) < Math.abs(labelPositions[sel] - val))
						sel = idx;
				}
				
				// snap the slider to the nearest predefined speed
				final int idx = sel;
				// Snapping is deferred to a later event-dispatch pass. Setting the value fires
				// this listener again, which finds the same index; the second snap leaves the
				// value unchanged, so no further event follows.
				SwingUtilities.invokeLater(new Runnable(){
					public void run (){
						slider.setValue(labelPositions[idx]);
						updateButtonText(vals[idx]);
					}
				});
				
				// The speed is applied right away from the chosen index, without waiting for the
				// deferred snap.
				getVideoController().changeSpeedRatio(vals[sel]);
			}
		}
		
		void updateButtonText (double speed){			
			// For example, 1.5 shows as "x 1.50", formatted in the default locale.
			speedButton.setText(String.format("x %1.2f", speed));
		}
		
		/**
		 * Centres the popup horizontally under the given component and places it just below that
		 * component's bottom edge.
		 */
		public void show (Component comp){
			show (comp , comp.getWidth() / 2 - getWidth() / 2, comp.getHeight());
		}
	};
	
	/**
	 * The record-model listener is registered before any control exists, and the controller
	 * listener only after all controls are built.
	 */
	public VideoControlsPanel(final TMAbstractVideoController tmAbstractLauncher , VideoImageWindow viw) {
		
		this.viw = viw;
		
		// Observer pattern
		tmAbstractLauncher.getVideoRecordModel().getEventProducer().addEventListener(new IEventListener(){
			public void eventReceived(Event event) {
				final VideoRecordModel.Notification notif = (VideoRecordModel.Notification) event;
				update(notif);
			}
		});
		
		// Must come before the actions are created, because each action is built from
		// getVideoController().
		setVideoController(tmAbstractLauncher);
		
		setPlayPauseButton(new VideoButton());
		
		setNextButton(new VideoButton());
		
		setRestartButton(new VideoButton());
		
		// The export button is always created, even when it is never added, because
		// enableSubsequencesActions and disableSubsequencesActions touch it unconditionally.
		setExportToPacsButton(new VideoButton());
		
		// Add the restart button
		getRestartButton().setAction(new RestartAction(getVideoController() , this));
		// Icon, pressed icon and tooltip are set after the action, so these values override
		// whatever the action configured on the button.
		getRestartButton().setPreferredSize(BUTTON_DIMENSION);
		getRestartButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoRestart.png"));
		getRestartButton().setPressedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoRestart-p-24.png"));
		getRestartButton().setToolTipText(Language.translate("Restart"));		
		add(getRestartButton());
		
		// Add the pause / play button
		getPlayPauseButton().setAction(new PlayPauseAction(getVideoController() , this));
		getPlayPauseButton().setPreferredSize(BUTTON_DIMENSION);
		getPlayPauseButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoPause.png"));
		getPlayPauseButton().setPressedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoPlay-p-24.png"));
		getPlayPauseButton().setToolTipText(Language.translate("Play / Pause"));
		add(getPlayPauseButton());
		
		
		// Add the forward button
		getNextButton().setAction(new NextImageAction(getVideoController() , this));
		getNextButton().setPreferredSize(BUTTON_DIMENSION);
		getNextButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoNext.png"));
		getNextButton().setPressedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoNext-p-24.png"));
		getNextButton().setToolTipText(Language.translate("Next image"));
		add(getNextButton());
		
		// Add the slider
		long sliderStartTime = getVideoController().getStartTime();
		long sliderEndTime = 0;
		// For a streaming window with a header, the slider end comes from the header duration. A
		// non-positive duration marks the end as unknown (-1) until streaming updates it.
		if (getVideoController().getImageWindow().getDcmHeader() != null && viw.isStreaming()){
			long durationForDicomTag = VideoPlayingTools.getDurationFromHeader(viw);
			if (durationForDicomTag > 0)
				sliderEndTime = getVideoController().getStartTime() + durationForDicomTag;
			else 
				sliderEndTime = -1; // to be updated through streaming
		}
		
		// Without a usable header end, the controller's end time is used. If that is still not
		// after the start, a ten-second placeholder span is used; for example, a start of
		// 5,000,000 µs with an end of 0 gives an end of 15,000,000 µs.
		if (sliderEndTime <= 0)
			sliderEndTime = getVideoController().getEndTime();
		if (sliderEndTime <= sliderStartTime)
			sliderEndTime = sliderStartTime + 10000000L; // no duration, the slider will be repositionned later
		
		// The slider starts at the start time, with its thumb at the beginning.
		setSlider(new VideoSlider(getVideoController(), sliderStartTime, sliderEndTime, sliderStartTime));
		// The listener is kept in a field so update can detach it while the slider is moved by
		// code.
		setSliderChangeListener(new VideoSliderChangeListener(tmAbstractLauncher, getSlider()));
		getSlider().addChangeListener(getSliderChangeListener());
		add(getSlider());
		getSlider().setPreferredSize(SLIDER_DIMENSION);
		
		// A negative header duration means none is available, so the controller's duration is used
		// instead. The chronometer stretches its shown duration if playback runs past it.
		long duration = VideoPlayingTools.getDurationFromHeader(getVideoController().getImageWindow());
		if (duration < 0)
			duration = getVideoController().getDuration();
		setChrono(new VideoChronometer(getVideoController().getStartTime(), duration));
		getChrono().setPreferredSize(CHRONO_DIMENSION);
		getChrono().setToolTipText(Language.translate("Chronometer"));
		add(getChrono());
		
		// Speed Selector (based on a JSlider)
		speedSelector = new SpeedSelector();
		// The button text starts at "x 1.00", matching the selector's default index.
		speedButton = new JButton();
		speedButton.setToolTipText(Language.translate("Playback speed control"));
		speedSelector.updateButtonText(1.0);
		add(speedButton);
		// The popup opens on mouse press rather than through an action.
		speedButton.addMouseListener(new MouseAdapter (){
			public void mousePressed(MouseEvent e){
				speedSelector.show(speedButton);
			}
		});
		
		// Loop mode toggle button
		loopButton = new VideoToggleButton(new ToggleLoopModeAction(getVideoController(), this));
		loopButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoLoop24.png"));
		loopButton.setPressedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoLoop-p-24.png"));
		loopButton.setSelectedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoLoop-s-24.png"));
		loopButton.setToolTipText(Language.translate("Activate/deactivate loop mode"));
		// Besides its action, the loop button pushes its selected state straight to the controller
		// on every click; isLoopModeActive reads the same state back from the button.
		loopButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				videoController.setLoopModeActive(loopButton.isSelected());
			}
		});
		add(loopButton);
			
		// Subsequence-only playback toggle button
		setPlayModeToggleButton(new VideoToggleButton());
		// Disabled until the record model reports subsequences; enableSubsequencesActions turns it
		// on.
		getPlayModeToggleButton().setAction(new ToggleSubsequencesReadAction(tmAbstractLauncher, this));
		getPlayModeToggleButton().setPreferredSize(BUTTON_DIMENSION);
		getPlayModeToggleButton().setToolTipText(Language.translate("Read subsequence only"));
		getPlayModeToggleButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoSubseqMode24.png"));
		getPlayModeToggleButton().setPressedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoSubseqMode-p-24.png"));
		getPlayModeToggleButton().setSelectedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoSubseqMode-s-24.png"));
		// Remains disabled until a model notification finds at least one subsequence.
		getPlayModeToggleButton().setEnabled(false);
		add(getPlayModeToggleButton());

		
		// Start and end buttons receive their actions at construction, so the icons set afterwards
		// replace any icon coming from the action.
		subSeqStartButton = new VideoButton(new SubsequenceStartAction(tmAbstractLauncher, this));
		subSeqStartButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoSubseqStart24.png"));
		subSeqStartButton.setPressedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoSubseqStart-p-24.png"));
		subSeqStartButton.setToolTipText(Language.translate("Set start of subsequence"));
		subSeqEndButton = new VideoButton(new SubsequenceEndAction(tmAbstractLauncher, this));
		subSeqEndButton.setToolTipText(Language.translate("Set end of subsequence"));
		subSeqEndButton.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoSubseqEnd24.png"));
		subSeqEndButton.setPressedIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoSubseqEnd-p-24.png"));
		add(subSeqStartButton);
		add(subSeqEndButton);
		// Export is offered only when the playing thread allows recording and export. It starts
		// disabled, with the gray icon, until subsequences exist.
		if (getVideoController().getPlayingThread().allowRecordingAndExport()) {
			getExportToPacsButton().setAction(new SubsequenceExportToPacsAction(getVideoController(), this));
			getExportToPacsButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("file-export-icon-gray.png"));
			getExportToPacsButton().setPreferredSize(BUTTON_DIMENSION);
			getExportToPacsButton().setToolTipText(Language.translate("Export selection to PACS"));
			getExportToPacsButton().setEnabled(false);
			add(getExportToPacsButton());
		}
		// Update events carry the controller as their source and drive the slider and chronometer;
		// control events drive the play/pause icon.
		getVideoController().getEventProducer().addEventListener(new IEventListener(){
			public void eventReceived(Event event) {
				if (event instanceof TMAbstractVideoController.UpdateEvent) {
					// For a streaming window, the slider's end bound is refreshed before the
					// position, so the new timestamp can fit inside the range.
					if (getVideoController().getImageWindow().isStreaming())
						slider.updateSliderEndBound(tmAbstractLauncher , false);
					update((TMAbstractVideoController)event.getSource());
				}
				else if (event instanceof TMAbstractVideoController.ControlEvent) {
					updateControl((TMAbstractVideoController) event.getSource());
				}
			}
		});
		// Lays out the children once all of them have been added.
		this.validate();
 	} 
	
	public VideoImageWindow getVideoImageWindow(){
		return viw;
	}
	
	/**
	 * Switches to the coloured export icon and tells the window that subsequences exist, so it can
	 * react as well.
	 */
	private void enableSubsequencesActions() {
		getExportToPacsButton().setEnabled(true);
		getExportToPacsButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("file-export-icon.png"));
		getPlayModeToggleButton().setEnabled(true);
		// notify window about subsequence availability
		getVideoImageWindow().notifySubsequencesAvailable(true);
	}
	
	private void disableSubsequencesActions() {
		getExportToPacsButton().setEnabled(false);
		getExportToPacsButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("file-export-icon-gray.png"));
		getPlayModeToggleButton().setEnabled(false);
		getVideoImageWindow().notifySubsequencesAvailable(false);
	}

	private void setVideoController(final TMAbstractVideoController videoController) {
		this.videoController = videoController;
	}

	public TMAbstractVideoController getVideoController() {
		return videoController;
	}
	
	private void setNextButton(final VideoButton nextButton) {
		this.nextButton = nextButton;
	}

	private JButton getNextButton() {
		return nextButton;
	}
	
	private void setExportToPacsButton(final VideoButton exportButton) {
		this.exportToPacsButton = exportButton;
	}
	
	private JButton getExportToPacsButton() {
		return exportToPacsButton;
	}
	
	private void setSliderChangeListener(final VideoSliderChangeListener sliderObserver) {
		this.sliderChangeListener = sliderObserver;
	}
	
	private VideoSliderChangeListener getSliderChangeListener() {
		return sliderChangeListener;
	}
	
	/**
	 * The chronometer is updated at once on the calling thread, and again inside the deferred
	 * slider update.
	 */
	private void update(TMAbstractVideoController videoPlayer) {
		if (videoPlayer != null) {
			final TMAbstractVideoController player = videoPlayer;
			final long currentImageTS = player.getCurrentImageTS();
			getChrono().setTimeInMicroSeconds(currentImageTS);
			// The slider is left alone while the user drags it or while a seek is running, so
			// playback does not pull the thumb away from the user.
			if (slider != null && !slider.getValueIsAdjusting() && player.getPlayingThread() != null && !player.getPlayingThread().seekActive()) {
				// move the slider without triggering its change listener
				SwingUtilities.invokeLater(new Runnable(){
					public void run (){
						// The change listener is detached around the programmatic move, so this
						// move is not taken for a user seek and sent back to the controller.
						slider.removeChangeListener(sliderChangeListener);
						slider.setLongValue(player.getCurrentImageTS());
						slider.addChangeListener(sliderChangeListener);
						getChrono().setTimeInMicroSeconds(currentImageTS);						
					}
				});
			}
		}			
	}
	
	private void setPlayPauseButton(VideoButton playPauseButton) {
		this.playPauseButton = playPauseButton;
	}

	public JButton getPlayPauseButton() {
		return playPauseButton;
	}
	
	private void setSlider(VideoSlider slider) {
		this.slider = slider;
	}

	public VideoSlider getSlider() {
		return slider;
	}
	
	public VideoRecordModel getVideoRecordModel() {
		return getVideoController().getVideoRecordModel();
	}
	
	/**
	 * The notification content is not read; each notification re-checks whether the model's
	 * subsequence list is empty and switches the related controls to match, then repaints the
	 * slider.
	 */
	private void update(VideoRecordModel.Notification notification) {
		// Enable subsequence actions if subsequences are available
		if (getVideoRecordModel().getSubsequences().isEmpty()) {
			disableSubsequencesActions();
		} else {
			enableSubsequencesActions();
			
		}
		getSlider().validate();
		getSlider().repaint();
	}
	
	private void setRestartButton(VideoButton restartButton) {
		this.restartButton = restartButton;
	}

	private JButton getRestartButton() {
		return restartButton;
	}

	public JToggleButton getPlayModeToggleButton() {
		return playModeToggleButton;
	}

	private void setPlayModeToggleButton(JToggleButton playModeToggleButton) {
		this.playModeToggleButton = playModeToggleButton;
	}

	private VideoChronometer getChrono() {
		return chrono;
	}

	private void setChrono(VideoChronometer chrono) {
		this.chrono = chrono;
	}

	/**
	 * The icon follows the controller's playing state: pause while playing, play otherwise.
	 */
	private void updateControl(TMAbstractVideoController controller) {
		if (controller.isPlaying()) {
			getPlayPauseButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoPause.png"));
		} else {
			getPlayPauseButton().setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("videoPlay.png"));
		}
	}
	
	/**
	 * Loop mode is read from the toggle button's selection, not from the controller.
	 */
	public boolean isLoopModeActive () {
		return loopButton.isSelected();
	}

}
