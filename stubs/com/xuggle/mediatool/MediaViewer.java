// Stand-in for Xuggler (com.xuggle.mediatool.MediaViewer): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows the pictures a reader decodes in a window, closed when the reader closes.
 */
class MediaViewer extends MediaListenerAdapter {

	private final boolean showStats;
	private IConverter converter;
	private long pictureCount;
	private JFrame frame;
	private JLabel label;

	/**
	 * @param showStats whether the window title shows the number and time of the picture shown
	 */
	MediaViewer(boolean showStats) {
		this.showStats = showStats;
	}

	@Override
	public void onVideoPicture(IVideoPictureEvent event) {
		IVideoPicture picture = event.getPicture();
		if (converter == null) {
			converter = ConverterFactory.createConverter("XUGGLER-BGR-24", picture);
		}
		BufferedImage image = converter.toImage(picture);
		pictureCount++;
		String title = showStats
				? String.format("stream %d, picture %d at %.3f s", event.getStreamIndex(), pictureCount, picture.getTimeStamp() / 1e6)
				: "stream " + event.getStreamIndex();
		SwingUtilities.invokeLater(() -> {
			if (frame == null) {
				frame = new JFrame();
				label = new JLabel();
				frame.add(label);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			}
			label.setIcon(new ImageIcon(image));
			frame.setTitle(title);
			if (!frame.isVisible()) {
				frame.pack();
				frame.setVisible(true);
			}
		});
	}

	@Override
	public void onClose(ICloseEvent event) {
		SwingUtilities.invokeLater(() -> {
			if (frame != null) {
				frame.dispose();
			}
		});
	}
}
