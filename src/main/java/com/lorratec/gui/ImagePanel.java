/*
 * Draws one image at the top left corner of a transparent panel, whose preferred and minimum sizes
 * are fixed to the image size read when the panel is built.
 */
package com.lorratec.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that shows an image at its own size.
 */
public class ImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Image image;

	public ImagePanel(Image image) {
		this.image = image;
		setOpaque(false);
		// A size that is not yet known is -1, and Math.max turns it into 0.
		Dimension size = new Dimension(Math.max(image.getWidth(null), 0), Math.max(image.getHeight(null), 0));
		setPreferredSize(size);
		setMinimumSize(size);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, this);
	}
}
