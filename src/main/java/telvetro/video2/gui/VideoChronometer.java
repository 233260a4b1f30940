package telvetro.video2.gui;

import javax.swing.JLabel;

/**
 * Implementation of a Video Chronometer displaying durations in the video.
 *
 */
public class VideoChronometer extends JLabel {
	
	private static final long serialVersionUID = -4476815177754151606L;

	// Timestamps
	private long videoStartTimeInMicro;
	private long videoDurationInMicro;
	
	/**
	 * Creates a Video Elapsed Time Display, defining a video duration.
	 * Elapsed time is updated by method setTimeInMicroSeconds()
	 */
	public VideoChronometer (long videoStartTimeInMicro, long videoDurationInMicro) {
		this.videoStartTimeInMicro = videoStartTimeInMicro;
		this.videoDurationInMicro = videoDurationInMicro;
	}
	
	/**
	 * Updates Elapsed Time Display, using as input the Current Video TimeStamp.
	 * @param timeInMicros current video timestamp in microseconds
	 */
	void setTimeInMicroSeconds(long timeInMicros) {
		// Elapsed time is measured from the video start timestamp, not from zero.
		long actualElapsedTime = timeInMicros - videoStartTimeInMicro;
		if (actualElapsedTime > videoDurationInMicro)
			// Extend the displayed duration when playback goes beyond it (e.g. live video still being stored)
			videoDurationInMicro = actualElapsedTime;
		setText(convertTimeInMicrosToString(actualElapsedTime) + " / " + convertTimeInMicrosToString(videoDurationInMicro));
	}

	public static String convertTimeInMicrosToString(long timeInMicros) {
		// The integer division truncates before rounding, so 1,999,999 µs shows as 1 s. For
		// example, 125,000,000 µs gives 125 s, shown as "2:05".
		int seconds = Math.round ( timeInMicros / (1000 * 1000) );
		int minutes = seconds / 60;
		seconds = seconds % 60;
		
		String secondsStr =String.valueOf(seconds);
		// Pads single-digit seconds so 65 s reads "1:05", not "1:5".
		if (String.valueOf(seconds).length() == 1) secondsStr = "0" + secondsStr;
		String displayedText = String.valueOf(minutes) + ":" + secondsStr ;
		// Any text starting with a minus sign is replaced rather than shown.
		if (displayedText.startsWith("-"))
			displayedText = "N/A"; // negative durations are not displayed
		return displayedText;
	}
}
