/*
 * Shows a study's dynamic image sequences as a grid of playing slices, one DynamicImageWindowSlice
 * per sequence. A DynamicImageSequenceManager drives them; it is built lazily from the first
 * refreshed image and kept on the DICOM study. As images arrive, refreshImageSlice feeds them to
 * the manager and rebuilds the slices on the Swing thread. Once headers are loaded, a control
 * panel with play/pause, a speed slider and grid buttons is added once. A shared java.util.Timer
 * carries the slices' frame tasks and a window task that re-aligns every sequence to the reference
 * sequence once per global cycle.
 */
package telvetro.om.image.dynamic;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.ImageIconManager;
import lorratec.awt.TinyButton;
import lorratec.momo.BasicDownloadStrategy;
import lorratec.momo.IDownloadStrategy;
import lorratec.momo.IDownloadStrategyFactory;
import lorratec.net.ViewerURL;
import lorratec.om.image.Clut;
import lorratec.om.image.ClutManager;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.geometry.PatientPosition3D;

public class DynamicImageWindow extends ImageWindow implements IDownloadStrategyFactory {

    private static final long serialVersionUID = 1L;
	
	private final boolean playbackCardview;
	/**
	 * Single timer thread shared with the slices, which schedule their frame tasks on it through
	 * getTimer; removeNotify cancels it.
	 */
	private Timer timer = new Timer("Dynamic Image Window Timer");
	/**
	 * Periodic re-alignment task, replaced rather than added to by updateSynchronizationTask;
	 * while it is non-null, onHeadersLoaded returns early.
	 */
	private TimerTask synchronizationTask;
	/**
	 * Flipped once by compareAndSet, so the control panel is built at most once even when
	 * onHeadersLoaded is reached from several threads.
	 */
	private final AtomicBoolean headersLoadedHandled = new AtomicBoolean(false);
	private DynamicControlPanel controlPanel;
	/**
	 * Sequence whose image count turns slider speed into cycle length: the reference sequence for
	 * the full grid, or the sequence at the first slice in 1x1 mode.
	 */
	private DynamicImageSequence currentSequence;
	private DynamicImageWindowSlice dynamicImageWindowSlice;

	
	public DynamicImageWindow(DisplayedStudy study) {
		super(study);
		// Replaces the study's slice indexes with dynamic ones starting at 0.
		getBaseDisplayedStudy().getImageWindowParam().setSliceIndexes(new DynamicImageSliceIndex(0));

		// Read once; when true, the control panel starts playback as soon as it is built, and
		// refreshImageSlice redraws on the first image of each sequence.
		playbackCardview = getImageWindowParam().isPlaybackCardview();
	}
	
	/**
	 * Toolbar shown above the images; through the listener callbacks it mirrors the manager's
	 * playing state and global duration, so changes made elsewhere update the button icon and the
	 * slider.
	 */
	private class DynamicControlPanel extends JPanel 
		implements DynamicImageSequenceManager.DynamicImageSequenceStateListener {
				
		TinyButton matrix1Button;
		TinyButton	matrixFullButton;	
		ImageIcon iconPlay = ImageIconManager.getInstance().retrieveDefaultIcon("videoPlay.png");
		ImageIcon iconPlayPressed = ImageIconManager.getInstance().retrieveDefaultIcon("videoPlay-p-24.png");
		ImageIcon iconPause = ImageIconManager.getInstance().retrieveDefaultIcon("videoPause.png");
		ImageIcon iconPausePressed = ImageIconManager.getInstance().retrieveDefaultIcon("videoPause-p-24.png");
		TinyButton playPause = new TinyButton(iconPlay);
		JSlider speed = new JSlider();
		private static final int MAX_RATE = 60;
		
		public DynamicControlPanel() {
			playPause.setPressedIcon(iconPausePressed);
			playPause.setBorderPainted(false);
			playPause.setContentAreaFilled(false);
			playPause.addActionListener(new ActionListener() {
			
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Starting aligns all sequences at once and then schedules re-alignment once per
				// global cycle; pausing only cancels that task.
				if (!getSequenceManager().isPlaying()) {
					getSequenceManager().setPlaying(true);
					synchronize();
					updateSynchronizationTask(getSequenceManager()
							.getGlobalDuration());
				} else {
					getSequenceManager().setPlaying(false);
					synchronizationTask.cancel();
				}
			}
		});
		{
			currentSequence = getSequenceManager().getRefSequence();
			JLabel currentValue = new JLabel();	
			speed.setFocusable(false);
			speed.setMinimum(1);
			speed.setMaximum(MAX_RATE);
			speed.addChangeListener(new ChangeListener() {
	
				@Override
				public void stateChanged(ChangeEvent e) {
					// Slider value is images per second; e.g. 25 gives round(1000/25) = 40 ms per
					// image, so 30 images make 1200 ms, shown as round(12000/1000)/10 = 1.2
					// s/cycle.
					int value = speed.getValue();
					int rate = Math.round(1000f / value);
					int durationInMillis = currentSequence.getNumberOfImages()
							* rate;
					float duration = Math.round(durationInMillis * 10f / 1000f) / 10f;
	
					currentValue.setText(duration + " s/cycle");
					
					int oldDur = getSequenceManager().getGlobalDuration();
					// Only a real change is pushed to the manager, so the slider echo from
					// onDurationChanged stops here when the recomputed duration matches.
					if (oldDur != durationInMillis) {
						getSequenceManager().setGlobalDuration(durationInMillis);
						synchronize();
						updateSynchronizationTask(durationInMillis);
					}
	
				}
			});
			// The initial duration is set first; moving the slider to the matching rate then fires
			// the listener, which recomputes the duration from the rounded slider value.
			getSequenceManager().setGlobalDuration(currentSequence.computeInitialDurationInMillis());
			modifySpeedValue(currentSequence);
			add(playPause);
			add(speed);
			add(currentValue);
			
			matrix1Button  = new TinyButton(ImageIconManager.getInstance().retrieveDefaultIcon("1x1.gif"));
			matrix1Button.addActionListener(new ActionListener()
		       	{
		        	public void actionPerformed(ActionEvent e)
		        	{
		        		setMatrixDimSingle();
		        	}
		    	});
			
			matrixFullButton  =  new TinyButton(ImageIconManager.getInstance().retrieveDefaultIcon("3x3.gif"));
			matrixFullButton.addActionListener(new ActionListener()
		       	{
		        	public void actionPerformed(ActionEvent e)
		        	{
		        		setMatrixDimAll();
		        	}
		    	});
	    	add(matrix1Button);
	    	add(matrixFullButton);
		}
		
		
		// From here on, changes to the manager's duration and playing state update the slider and
		// the button.
		getSequenceManager().addListener(this);
		// With cardview playback the panel starts playing on creation, as if play had been
		// pressed.
		if (playbackCardview) {
			getSequenceManager().setPlaying(true);
			synchronize();
			updateSynchronizationTask(getSequenceManager().getGlobalDuration());
		}
		
		}
		
		public void modifySpeedValue(DynamicImageSequence sequence){
			// When the slider already holds the target, it is first set to 0 (clamped to the
			// minimum of 1) so the following setValue can fire the change listener and re-apply
			// the duration.
			if (computeInitialeRateInMilli(sequence) == speed.getValue()) {
				speed.setValue(0);
			}
			speed.setValue(computeInitialeRateInMilli(sequence));
			
		}
		
		private int computeInitialeRateInMilli(DynamicImageSequence sequence){
			// Converts the sequence's initial display interval to images per second, capped at
			// MAX_RATE; e.g. 40 ms gives 25, and 10 ms gives 100, capped to 60.
			return Math.min(MAX_RATE, Math.round(1000f /(sequence.getDisplayInitialRateInMillis())));
		}
		@Override
		public void removeNotify() {
			super.removeNotify();
			// Detaches from the shared manager; only the first registered listener of each control
			// is removed.
			getSequenceManager().removeListener(this);
			playPause.removeActionListener(playPause.getActionListeners()[0]);
			speed.removeChangeListener(speed.getChangeListeners()[0]);
		}
		
		@Override
		public void onDurationChanged(int duration) {
			// Inverts the duration into images per second: 1200 ms over 30 images is 40 ms per
			// image, about 25 per second, truncated by the int cast.
			int rate = (int) (1f / (duration
					/ (float) currentSequence.getNumberOfImages() / 1000f));
			speed.setValue(rate);
		}

		@Override
		public void onPlaying(boolean playing) {
			if (playing) {
				// Icons show the action the button will perform next.
				playPause.setIcon(iconPause);
				playPause.setPressedIcon(iconPausePressed);
			} else {
				playPause.setIcon(iconPlay);
				playPause.setPressedIcon(iconPlayPressed);
			}
		}
		public TinyButton getMatrix1Button() {
			return matrix1Button;
		}
		public TinyButton getMatrixFullButton() {
			return matrixFullButton;
		}
	}

	
	@Override
	public void setMatrixDimSingle()
	{
		getImageWindowParam().setMatrixDimension(new Dimension(1, 1));
		getImageWindowParam().setOptimizeMatrixDim(false);
		applyMatrixDimensionModification();
		// The single cell shows the sequence at the first slice number, so the speed slider is
		// re-based on that sequence's image count and initial duration.
		currentSequence = getSequenceManager().getSequence(getImageWindowParam().getNumberOfFirstSlice(getDicomStudy()));
		getSequenceManager().setGlobalDuration(currentSequence.computeInitialDurationInMillis());
		controlPanel.modifySpeedValue(currentSequence);
	}
	
	@Override
	protected void setMatrixPreviousDim() {
		// Returning to the previous layout always means the full grid, re-based on the reference
		// sequence.
		setMatrixDimAll();
		currentSequence = getSequenceManager().getRefSequence();
		getSequenceManager().setGlobalDuration(currentSequence.computeInitialDurationInMillis());
		controlPanel.modifySpeedValue(currentSequence);
	}
	
	public void setMatrixDimAll()
	{
		// The grid size comes from computeMatrix and display starts at the first sequence;
		// optimisation is turned off so the chosen dimension stays as set.
		getImageWindowParam().setMatrixDimension(computeMatrix());
		getImageWindowParam().setOptimizeMatrixDim(false);
		getImageWindowParam().setNumberOfFirstSlice(0);
		propagateOffsetAndChangings();
		createImageSlices();
	}
	
	public DynamicImageSequenceManager getSequenceManager() {
		return getDicomStudy().getDynamicSequenceManager();
	}
	
	@Override
	protected synchronized void refreshImageSlice(int image, DicomImageAndParam displayedImage) {
		DynamicImageSequenceManager sequenceManager = getSequenceManager();
		boolean createSlices = false;
		// The manager is created lazily from the first refreshed image and stored on the study;
		// the method is synchronized, so two concurrent refreshes in this window cannot both
		// create one.
		if (sequenceManager == null) {
			sequenceManager = new DynamicImageSequenceManager(
					getBaseDisplayedStudy());
			createSlices = sequenceManager.init();
			getDicomStudy().setDynamicSequenceManager(sequenceManager);
		}
		final boolean addImage = sequenceManager.addImage(image, displayedImage);
		
		// Slices are rebuilt when init or addImage reports a change; the rebuild is posted to the
		// Swing thread and skipped while no sequence exists.
		createSlices = createSlices || addImage;
		if (createSlices) {
			int numberOfSequences = sequenceManager.getNumberOfSequences();
			if(numberOfSequences > 0){
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						createSlicesFromSequences();
					}
				});
			} 
			// Headers may already be complete here, so the one-time control panel setup is tried
			// as well.
			if (sequenceManager.areHeadersLoaded()) {
				onHeadersLoaded();
			}
			
		} else if (playbackCardview && sequenceManager.getNumberOfSequences() > 1
				&& sequenceManager.isFirstImageOfSequence(image)) {

			// In cardview playback with several sequences, the arrival of a sequence's first image
			// redraws the window without rebuilding slices.
			redrawInside();
		}
	}


	private void createSlicesFromSequences() {
		getImageWindowParam().setMatrixDimension(computeMatrix());
		propagateOffsetAndChangings();
		createImageSlices();
		// Playback is stopped after every rebuild.
		getSequenceManager().setPlaying(false);
	}

	private Dimension computeMatrix() {
		// Asks for a default grid using the number of viewers from getViewersForPropagation plus
		// one; the same count converts slice indexes in createImageSlice and updateSlice.
		return getImageWindowParam().findDefaultMatrix(getDicomStudy(), getViewersForPropagation(false, true)
				.size() + 1, false);
	}
	
	@Override
	protected ImageWindowSlice createImageSlice( int index)
	{
		DynamicImageSequenceManager sequenceManager = getSequenceManager();
		if (sequenceManager == null) {
			return null;
		} else {
			// The grid position is converted to a sequence index; a missing manager or sequence
			// yields no slice.
			index = getImageWindowParam().getConvertedIndex(index, 
					getViewersForPropagation(false, true).size() + 1);
			DynamicImageSequence sequence = sequenceManager.getSequence(index);
			if (sequence == null) {
				return null;
			}
			// The field keeps only the most recently created slice, and cleanMemory later cleans
			// that slice.
			dynamicImageWindowSlice = new DynamicImageWindowSlice(this, sequence);
			if (!sequence.isEmpty()) {
				dynamicImageWindowSlice.setDisplayedImage(sequence.getImage(0));
			}
			// getImage(0) is read even for an empty sequence and null-checked; when present, the
			// cell background takes colour 0 of that image's CLUT preset.
			DicomImageAndParam imgAndParam = sequence.getImage(0);
			if(imgAndParam != null){ 
				String clutName = imgAndParam.getParameters().getClutName();
				Clut clut = (Clut)ClutManager.getInstance().getPreset(clutName);
				if(clut != null){
					dynamicImageWindowSlice.setBackgroundColor(clut.getColor(0));
				}
			}
			return dynamicImageWindowSlice;
		}
	}
	
	public Timer getTimer() {
		return timer;
	}
	
	private void updateSynchronizationTask(final int durationInMillis) {
		// The previous task is cancelled and purged from the timer queue before its replacement is
		// scheduled, so this method keeps one alignment task at a time.
		if (synchronizationTask != null) {
			synchronizationTask.cancel();
			timer.purge();
		}
		synchronizationTask = new TimerTask() {
			@Override
			public void run() {
				synchronize();
			}
		};
		
		// The first run waits out the current sequence's remaining time and then repeats each
		// cycle; e.g. 300 ms left of a 1200 ms cycle aligns at 300, 1500 and 2700 ms. Timer
		// rejects a negative delay or a non-positive period, so those cases schedule nothing.
		long remainingDuration = currentSequence.getRemainingDuration();
		if (remainingDuration >=0 && durationInMillis > 0) {			
			timer.scheduleAtFixedRate(synchronizationTask, remainingDuration, durationInMillis);
		}
	}
	
	@Override
	public void setDecompressionFinished() {
		super.setDecompressionFinished();
		// Finishing decompression is another trigger for the one-time control panel setup.
		onHeadersLoaded();
	}

	private void onHeadersLoaded() {
		// Runs once per window: the first visible call with a sequence manager builds the control
		// panel, and hidden windows are skipped.
		if ( (getSequenceManager() == null) ||( (synchronizationTask != null) ) || (!this.isVisible())){
			return;
		}
		if (!headersLoadedHandled.compareAndSet(false, true)) {
			return;
		}
		// The manager is notified on the calling thread, and the Swing work is posted to the event
		// thread.
		getSequenceManager().onHeadersLoaded();
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				controlPanel = new DynamicControlPanel();
				mainPanel.add(controlPanel, BorderLayout.NORTH);
				mainPanel.doLayout();
				// With a single sequence the grid buttons have nothing to switch between, so they
				// are hidden.
				if(getSequenceManager().getNumberOfSequences() == 1){ 
					controlPanel.getMatrix1Button().setVisible(false);
					controlPanel.getMatrixFullButton().setVisible(false);
				}
				redrawInside();
			}
		});
	}

	@Override
	public void removeNotify() {
		
		super.removeNotify();
		if (synchronizationTask != null) {
			synchronizationTask.cancel();
		}
		// Cancelling the timer also stops every slice task scheduled on it.
		timer.cancel();
	}
	
	@Override
	protected void updateSlice(int slice) {
		// Maps the slice position to a sequence index the same way createImageSlice does; a
		// missing sequence becomes an empty placeholder.
		int index = getImageWindowParam().getConvertedIndex(slice,
				getViewersForPropagation(false, true).size() + 1);
		DynamicImageSequenceManager sequenceManager = getSequenceManager();
		if (sequenceManager == null) {
			return;
		}
		DynamicImageSequence sequence = sequenceManager.getSequence(index);
		if (sequence == null) {
			sequence = new DynamicImageSequence();
		}
		// A sequence handed to a slice is paused first; its current image is shown only while the
		// window is playing.
		if (sequence.isPlaying()) {
			sequence.setPlaying(false);
		}
		((DynamicImageWindowSlice) myImageSlices[slice]).updateSequence(sequence);
		DicomImageAndParam image = sequence.getCurrentImage();
		if (image != null && isPlaying()) {
			myImageSlices[slice].setDisplayedImage(image);
		}
	}

	@Override
	public void redrawInside() {
		// The playing state is read before the base redraw and re-applied after it, then all
		// sequences are re-aligned.
		final boolean playing = isPlaying();
		super.redrawInside();
		if (playing) {
			setPlaying(true);
		}
		synchronize();
	}

	private void synchronize() {
		DynamicImageSequenceManager sequenceManager = getSequenceManager();
		if (sequenceManager == null || sequenceManager.getRefSequence() == null) {
			return;
		}
		// Aligns every sequence to the reference sequence's elapsed time; null is passed where
		// changeNavigationDisplay passes a source sequence.
		sequenceManager.setAtTime(null, sequenceManager.getRefSequence()
				.getElapsedTime());
	}
	
	@Override
	public void changeNavigationDisplay(ImageSlice imageSlice, int diffInPixel, boolean absolute, boolean quality, boolean isAdjusting)
	{
		DynamicImageWindowSlice slice = (DynamicImageWindowSlice) imageSlice;
		// Steps the dragged slice by one image, then pushes its new elapsed time through the
		// manager so the other sequences follow.
		slice.navigate(diffInPixel, absolute);
		long time = slice.getImageSequence().getElapsedTime();
		getSequenceManager().setAtTime(slice.getImageSequence(), time);
	}

	@Override
	public void handleEndNavigationTool(ImageSlice imageSlice)
	{
		// nothing to do
	}
	
	@Override
	protected DicomStudyViewer createNewInstance(DisplayedStudyList studies, ViewerURL viewerURL, ViewerType viewerType) 
	{ 
		// The copy is built from the first study only and gets this window's tools; its URL name
		// is this window's name plus " (Copy)".
		DynamicImageWindow iw = new DynamicImageWindow(studies.get(0));
		if (iw instanceof ImageWindow)
		  copyLeftAndRightTools(iw);
		viewerURL.setName(getURL().getName()+" (Copy)");
		return iw;
	}
	
	@Override
	public boolean isImageSelectionAllowed() {
		return false;
	}
	
	@Override
	public boolean isNavigationActorAllowed()
	{
		return false;
	}
	
	@Override
	public synchronized IDownloadStrategy getDownloadStrategy() {
		// Each call returns a new BasicDownloadStrategy.
		return new BasicDownloadStrategy();
	}
	
	public boolean isPlaying() {
		DynamicImageSequenceManager sequenceManager = getSequenceManager();
		// Both accessors tolerate a manager that refreshImageSlice has not yet created: isPlaying
		// then reports false and setPlaying does nothing.
		return sequenceManager != null && sequenceManager.isPlaying();
	}
	
	public void setPlaying(boolean playing) {
		DynamicImageSequenceManager sequenceManager = getSequenceManager();
		if (sequenceManager != null) {
			sequenceManager.setPlaying(playing);
		}
	}
	
	@Override
	public PatientPosition3D getFocusPoint() {
		return null;
	}
	
	@Override
	public void cleanMemory() {
		super.cleanMemory();
		// Any error from the slice cleanup is logged and not rethrown.
		try {
			dynamicImageWindowSlice.cleanMemory();
		} catch (Throwable t) {
			LOGGER.error(" trying to clean " + this, t);
		}
	}
	
}
