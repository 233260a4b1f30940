/*
 * Paints the current left-button tool's help image as a framed overlay on the slice the pointer
 * last entered. isVisible chains checks: slice size, parameters, a loaded image, no navigation or
 * special paint mode, and an ActionObject tool with a help image. It hides the overlay when the
 * image exceeds the threshold fraction of the slice. paint computes and stores the frame that
 * getBounds returns; before the first paint, getBounds reports a 1x1 rectangle.
 */
package lorratec.om.image.displayedtexts;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.layer.actions.ActionObject;

public class DisplayedTextHelpImages extends DisplayedText implements
		DisplayedTextPainter {
	/**
	 * This is the largest share of the slice width or height the image may take. A 200-pixel-wide
	 * image on a 400-pixel slice gives 0.5 and is hidden.
	 */
	private static float displayThreshold = .4f;
	private Rectangle bounds;
	private Image image = null;
	private int border = 10;
	private Rectangle imageBounds;

	public DisplayedTextHelpImages(ImageSlice imageSlice, DisplayedTextList.Corner corner,
			float priority) {
		super(imageSlice, corner, priority);
		setPainter(this);
	}

	@Override
	public Object getText() {
		// The hash code makes each instance's text distinct.
		return "HelpImage"+this.hashCode();
	}

	@Override
	public boolean isVisible() {
		ImageSliceViewer imageSliceViewer = getImageSlice()
				.getImageSliceViewer();
		
		if(!isSliceLargeEnoughToDisplayText()) {
			return false;
		}

		if (getImageSlice().getSliceParam() == null)
			return false;

		if (imageSliceViewer == null)
			return false;
			
		// state 2: no image available
		if (getImageSlice().getCurrentDisplayedImage() == null
				|| getImageSlice().getCurrentlyDisplayedDicomImage().getState() == 2) {
			return false;
		}
	
		if (getImageSlice().getImageSliceViewer().getLastEnteredImageSlice() != getImageSlice()) 
			return false;
		
		if(getImageSlice().isNavigating())
			return false;

		if (getImageSlice().specialPaintMode)
			return false;
		
		MouseToolsManager mouseToolsManager = imageSliceViewer
				.getMouseToolsManager();
		ActionManager currentAction = mouseToolsManager.getTool(
				MouseToolsManager.ToolSides.LEFT).getTool();

		if (!(currentAction instanceof ActionObject))
			return false;

		if (currentAction.getHelpImage() == null)
			return false;
		
		
		// The float cast avoids integer division, which would yield 0 for any image narrower than
		// the slice.
		if((float)getSize().width/getImageSlice().getSize().width > displayThreshold) {
			return false;
		}
		
		if((float)getSize().height/getImageSlice().getSize().height > displayThreshold) {
			return false;
		}

		
		return true;
	}

	@Override
	public Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner corner,
			Point position, Object value) {
		ActionManager currentAction = getImageSlice()
				.getImageSliceViewer()
				.getMouseToolsManager().getTool(MouseToolsManager.ToolSides.LEFT).getTool();
		image = currentAction.getHelpImage();
		Dimension size = getSize();

		// The anchor marks the image box's bottom edge plus the border. In the bottom-right corner
		// the box shifts left by its width plus the border, otherwise right by the border.
		// Example: position (500,400) with a 100x50 image at bottom right gives a box at
		// (390,340).
		imageBounds = new Rectangle(position.x, position.y - size.height
				- border, size.width, size.height);
		if (corner == DisplayedTextList.Corner.BOTTOMRIGHT)
			imageBounds.x = imageBounds.x - imageBounds.width - border;
		else
			imageBounds.x = imageBounds.x + border;
		bounds = new Rectangle(imageBounds);
		// The returned and stored frame adds the border on every side of the image box.
		bounds.grow(border, border);
		float alpha = 1f;
		Graphics2D g2 = (Graphics2D) g.create();

		g2.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
		g2.setColor(new Color(0x8b9ab0));
		// This draws a 20% translucent rounded backdrop; full opacity is restored afterwards for
		// the image area.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.2f * alpha));
		g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height,
				border, border);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				alpha));

		g2.setColor(Color.darkGray);
		g2.fillRect(imageBounds.x, imageBounds.y, imageBounds.width,
				imageBounds.height);

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				alpha));

		g2.drawImage(image, imageBounds.x, imageBounds.y, null);
		return bounds;
	}

	private Dimension getSize() {
		// When the displayHelpImages property is off, the size is zero.
		if(!isValid()) {
			return new Dimension(0,0);
		}
		ActionManager currentAction = getImageSlice()
				.getImageSliceViewer().getMouseToolsManager()
				.getTool(MouseToolsManager.ToolSides.LEFT).getTool();
		
		return currentAction.getHelpImageDimension();
	}
	
	@Override
	public Rectangle getBounds() {
		if (bounds == null)
			return new Rectangle(0, 0, 1, 1);
		return bounds;
	}

	@Override
	public boolean isValid() {
		return thisLorratecApplication.getBooleanProperty("displayHelpImages",
				true);
	}

	@Override
	public DisplayedTextList.Corner getCorner() {
		return getCornerForMammo(super.getCorner());
	}
}
