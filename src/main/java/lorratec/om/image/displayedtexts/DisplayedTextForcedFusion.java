/*
 * Draws an overlay marker on an image slice while its viewer is in forced-fusion mode and the
 * slice is not being navigated. The marker is a warning icon followed by the translated label,
 * upper-cased and in orange. The constructor registers the object as its own painter, so drawing
 * goes through paint, which returns the area it covered.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ImageIcon;

import lorratec.awt.ImageIconManager;
import lorratec.om.image.ImageSlice;
import lorratec.util.Language;

public class DisplayedTextForcedFusion extends DisplayedText implements DisplayedTextPainter {
	private static final ImageIcon WARNING_IMAGE = ImageIconManager.getInstance().retrieveDefaultIcon("dialog-warning-orange_16.png");
	private static final int SEPARATOR_SIZE = 10;

	
	public DisplayedTextForcedFusion(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
		super(imageSlice, corner, priority);
		setPainter(this);
	}

	@Override
	public boolean isVisible() {
		// The checks run left to right, so a null slice or viewer stops the test before anything
		// is dereferenced.
		return getImageSlice()!=null && !getImageSlice().isNavigating() && getImageSlice().getImageSliceViewer()!=null && getImageSlice().getImageSliceViewer().isForcedFusion();
	}

	@Override
	public Object getText() {
		return Language.translate("Forced fusion");
	}
	
	@Override
	public Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner corner, Point position, Object value) {
		Rectangle bounds = new Rectangle(position);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.drawImage(WARNING_IMAGE.getImage(), position.x, position.y, null);
		Font font = getImageSlice().getTextFont(getImageSlice().getDefaultFontSize());
		String text = getText().toString().toUpperCase();
		g2.setColor(Color.ORANGE);
		g2.setFont(font);
		// The text starts ten pixels after the icon, and its baseline sits on the icon's bottom
		// edge.
		g2.drawString(text, position.x+WARNING_IMAGE.getIconWidth()+SEPARATOR_SIZE, position.y+WARNING_IMAGE.getIconHeight());
		
		FontMetrics fm = getImageSlice().getFontMetrics(font);
		int width = fm.stringWidth(text);
		// The height is the icon height plus the separator; it is not measured from the font.
		bounds.setSize(new Dimension(WARNING_IMAGE.getIconWidth()+SEPARATOR_SIZE+width, WARNING_IMAGE.getIconHeight()+SEPARATOR_SIZE));
		return bounds;
	}

	
}
