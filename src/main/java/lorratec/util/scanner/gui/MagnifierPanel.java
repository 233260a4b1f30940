package lorratec.util.scanner.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.JPanel;

/**
 * Shows an image reduced to a size, with a magnifying glass under the mouse that shows the image
 * at its full resolution.
 */
public class MagnifierPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Diameter of the magnifying glass, in pixels */
	private static final int GLASS_SIZE = 200;

	private Image image;

	private int imageWidth;

	private int imageHeight;

	/** Position of the mouse over the panel, null when it is outside */
	private Point mouse;

	public MagnifierPanel() {
		// The same adapter serves clicks and motion. Dragging moves the glass like a plain move.
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouse = e.getPoint();
				repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				mouseMoved(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				mouse = null;
				repaint();
			}
		};
		// Both registrations are needed: mouseExited comes through the mouse listener, while moved
		// and dragged come through the motion listener.
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
	}

	/**
	 * @param image the image
	 * @param width the width it is shown with
	 * @param height the height it is shown with
	 */
	public void setImage(Image image, int width, int height) {
		this.image = image;
		this.imageWidth = width;
		this.imageHeight = height;
		setPreferredSize(new Dimension(width, height));
		revalidate();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null) {
			return;
		}
		// Works on a copy of the graphics, so the clip and hint set here do not reach the caller.
		// The copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, imageWidth, imageHeight, this);
		int sourceWidth = image.getWidth(this);
		int sourceHeight = image.getHeight(this);
		// No glass when the mouse is beyond the shown image, or while the source size is still
		// unknown (getWidth and getHeight give -1 until it is loaded). That also keeps the
		// division below away from a zero or negative size.
		if (mouse != null && mouse.x < imageWidth && mouse.y < imageHeight && sourceWidth > 0 && sourceHeight > 0) {
			// the point of the full image under the mouse is at the centre of the glass
			int sx = mouse.x * sourceWidth / imageWidth;
			// Example: a 2000 pixel wide source shown 500 wide, mouse at x 100, gives sx 400.
			int sy = mouse.y * sourceHeight / imageHeight;
			int half = GLASS_SIZE / 2;
			Shape glass = new Ellipse2D.Double(mouse.x - half, mouse.y - half, GLASS_SIZE, GLASS_SIZE);
			g2.setClip(glass);
			g2.setColor(Color.WHITE);
			// White shows wherever the glass reaches past the edges of the source image.
			g2.fill(glass);
			// Copies a GLASS_SIZE square of the source around (sx, sy) onto the square around the
			// mouse, pixel for pixel. The clip makes it round.
			g2.drawImage(image, mouse.x - half, mouse.y - half, mouse.x + half, mouse.y + half, sx - half, sy - half, sx + half, sy + half, this);
			// The clip is removed so the outline is not cut to the inside of the glass.
			g2.setClip(null);
			g2.setColor(Color.DARK_GRAY);
			g2.draw(glass);
		}
		g2.dispose();
	}
}
