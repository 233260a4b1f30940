/*
 * Fills and outlines a volume contour polygon on one slice, only when the contour is painted and
 * visible there. The fill is drawn at 30% opacity, either in the object color or, in highlighter
 * mode, in a hue- and brightness-shifted version of it. The outline is then drawn with the
 * composite that was in effect before the fill.
 */
package lorratec.om.image.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import lorratec.om.image.ImageSlice;

/**
 * Actor for object volume.
 */
public class BasicObjectVolumeContourActor extends BasicObjectPolylineActor {
	/**
	 * Constructor.
	 *
	 * @param relatedPolyline
	 * @param imageSlice
	 * @param addActorInImageSlice
	 */
	public BasicObjectVolumeContourActor(BasicObjectVolumeContour relatedPolyline, ImageSlice imageSlice,
			boolean addActorInImageSlice) {
		super(relatedPolyline, imageSlice, addActorInImageSlice);
	}

	/**
	 * Constructor.
	 *
	 * @param relatedPolyline
	 * @param imageSlice
	 */
	public BasicObjectVolumeContourActor(BasicObjectVolumeContour relatedPolyline, ImageSlice imageSlice) {
		this(relatedPolyline, imageSlice, true);
	}

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		if (relatedPolyline.getParams().isPainted() && displayedOnThisSlice()) {

			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Sets alpha.
			if (relatedPolyline.getParams().isAlphaEnabled()) {
				// This alpha also applies to the outline, because this composite is restored after
				// the fill.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, relatedPolyline.getParams().getAlpha()));
			}
			// Sets color
			g2.setColor(relatedPolyline.getComplexObject().getColor());
			// Sets stroke.
			g2.setStroke(new BasicStroke(getWidthWithoutFocusDrawing()));
			// Large thickness replaces only the width, keeping the cap, join, miter and dash
			// settings of the current stroke.
			if (relatedPolyline.getComplexObject() != null && relatedPolyline.getComplexObject().isLargeThickness()) {
				BasicStroke curStroke = (BasicStroke) g2.getStroke();
				g2.setStroke(new BasicStroke(LARGE_THICKNESS, curStroke.getEndCap(), curStroke.getLineJoin(), curStroke.getMiterLimit(),
						curStroke.getDashArray(), curStroke.getDashPhase()));
			}
			adaptPolygon();
			// Saved after any alpha setting, so the outline below uses that alpha, not the 0.3
			// fill opacity.
			Composite originalComposite = g2.getComposite();
			float[] hsv = new float[3];

			if (((BasicObjectVolumeContour) this.getRelatedBasicObject()).isHighlighter()) {
				Color color = g2.getColor();
				Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsv);

				// Hue moves back by 0.1 and brightness by half toward the other end, e.g. hue 0.5,
				// brightness 0.8 becomes hue 0.4, brightness 0.3. For hue below 0.1 the remainder
				// is negative, and HSBtoRGB uses only its fractional part, so -0.05 acts as 0.95.
				hsv[0] = (hsv[0] - 0.1f) % 1.0f;
				if (hsv[2] > 0.5)
					hsv[2] -= 0.5f;
				else
					hsv[2] += 0.5f;
				g2.setColor(new Color(Color.HSBtoRGB(hsv[0], hsv[1], hsv[2])));
				g2.setComposite(AlphaComposite.SrcOver.derive(0.3f));
			} else {
				g2.setComposite(AlphaComposite.SrcOver.derive(0.3f));
			}

			g2.fillPolygon(displayedPolygon);
			g2.setComposite(originalComposite);
			g2.drawPolygon(displayedPolygon);
		}
	}

	@Override
	public boolean displayedOnThisSlice() {
		boolean display = super.displayedOnThisSlice();

		// The actor is also hidden when the related contour reports it should not be shown on this
		// slice.
		display &= this.relatedBasicObject.isSliceToDisplay(this.imageSlice);
		return display;
	}

}
