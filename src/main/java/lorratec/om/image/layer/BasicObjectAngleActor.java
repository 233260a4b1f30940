package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * Draws an angle: its lines when asked, the arc at the vertex, then the label with the value.
 */
public class BasicObjectAngleActor extends BasicObjectLabelActor {

	private final BasicObjectAngle relatedAngle;

	public BasicObjectAngleActor(BasicObjectAngle relatedAngle, ImageSlice imageSlice) {
		super(relatedAngle, imageSlice);
		this.relatedAngle = relatedAngle;
	}

	/**
	 * Called before anything is drawn, for subclasses whose geometry follows other points.
	 */
	protected void updateGeometry() {
		// The text is refreshed on each paint, so the value follows extremities while they are
		// dragged.
		relatedAngle.updateLabelText();
	}

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		if (!relatedAngle.getParams().isPainted() || !displayedOnThisSlice()) {
			return;
		}
		updateGeometry();
		// Work is done on a copy of the Graphics, so the hints and stroke set here do not reach
		// super.paint, which draws on g.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		applyStrategy(g2, s);
		// A large thickness overrides the stroke chosen by the strategy.
		if (relatedAngle.getComplexObject().isLargeThickness()) {
			g2.setStroke(new BasicStroke(LARGE_THICKNESS));
		}
		if (relatedAngle.getParams().isDisplayLines()) {
			drawLine(g2, relatedAngle.getFirstLine());
			drawLine(g2, relatedAngle.getSecondLine());
		}
		// The arc is drawn only when the lines share a vertex. Otherwise there is no centre for
		// it.
		if (relatedAngle.getParams().isDisplayArc() && relatedAngle.hasVertex()) {
			drawArc(g2);
		}
		g2.dispose();
		super.paint(g, s);
	}

	private ScreenPoint toScreen(ImagePoint point) {
		return relatedAngle.getComplexObject().toScreenPoint(point, imageSlice);
	}

	private void drawLine(Graphics2D g2, BasicObjectLine line) {
		ScreenPoint p1 = toScreen(line.getFirstExtremity().getParams().getImagePoint());
		ScreenPoint p2 = toScreen(line.getSecondExtremity().getParams().getImagePoint());
		g2.drawLine((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
	}

	/**
	 * The arc goes from the first line to the second, the short way round, at a radius of the arc
	 * radius factor times the shorter line on screen.
	 */
	private void drawArc(Graphics2D g2) {
		ScreenPoint vertex = toScreen(relatedAngle.getFirstLine().getFirstExtremity().getParams().getImagePoint());
		ScreenPoint end1 = toScreen(relatedAngle.getFirstLine().getSecondExtremity().getParams().getImagePoint());
		ScreenPoint end2 = toScreen(relatedAngle.getSecondLine().getSecondExtremity().getParams().getImagePoint());
		double length1 = vertex.computeDistanceTo(end1);
		double length2 = vertex.computeDistanceTo(end2);
		// Below one screen pixel the directions are unreliable, so no arc is drawn.
		if (length1 < 1d || length2 < 1d) {
			return;
		}
		double radius = relatedAngle.getParams().getArcRadiusFactor() * Math.min(length1, length2);
		// Screen y goes down, Arc2D angles go counter-clockwise with y up.
		double start = Math.toDegrees(Math.atan2(-(end1.getY() - vertex.getY()), end1.getX() - vertex.getX()));
		double end = Math.toDegrees(Math.atan2(-(end2.getY() - vertex.getY()), end2.getX() - vertex.getX()));
		double extent = end - start;
		// The extent is brought into [-180, 180] so the arc takes the short way. For example a
		// start of 170 and an end of -170 give -340, which becomes 20.
		if (extent > 180d) {
			extent -= 360d;
		} else if (extent < -180d) {
			extent += 360d;
		}
		// The bounding box is the square around the circle centred on the vertex.
		g2.draw(new Arc2D.Double(vertex.getX() - radius, vertex.getY() - radius, 2 * radius, 2 * radius, start, extent, Arc2D.OPEN));
	}
}
