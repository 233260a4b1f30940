/*
 * Mutable holder for a video's width, height and duration, a preview image and icon, and a flag
 * set through setXuggleVideo; each field keeps its Java default (zero, false or null) until its
 * setter is called.
 */
package telvetro.video2.utils;

import java.awt.Image;

import javax.swing.ImageIcon;

public class VideoSizeAndPreview {
	private Image previewImage;
	/**
	 * Stored apart from previewImage, so setting one leaves the other unchanged.
	 */
	private ImageIcon previewIcon;
	private boolean isXuggleVideo;
	private int width;
	private int height;
	private long duration;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int heigth) {
		this.height = heigth;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Image getPreviewImage() {
		return previewImage;
	}
	
	public void setPreviewImage(Image previewImage) {
		this.previewImage = previewImage;
	}

	public ImageIcon getPreviewIcon() {
		return previewIcon;
	}
	
	public void setPreviewIcon(ImageIcon previewIcon) {
		this.previewIcon = previewIcon;
	}
	
	public boolean isXuggleVideo() {
		return isXuggleVideo;
	}
	
	public void setXuggleVideo(boolean isXuggleVideo) {
		this.isXuggleVideo = isXuggleVideo;
	}

}
