/*
 * Paints a base-line distance measurement. It first recomputes the derived extremities from the
 * current base line and points, then lets the distance actor paint with the object's color and
 * stroke. Finally it draws the distance line and the two perpendiculars from the base line to the
 * measured points.
 */
package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.ScreenPoint;

public class BasicObjectTAGTActor extends BasicObjectDistanceActor {

    private final BasicObjectTAGT relatedTAGT;

    public BasicObjectTAGTActor(final BasicObjectTAGT relatedTAGT, ImageSlice imageSlice) {
        super(relatedTAGT, imageSlice);
        this.relatedTAGT = relatedTAGT;
    }

    @Override
    public void paint(Graphics g, IRenderingStrategy s) {
        if (!displayedOnThisSlice()) {
            return;
        }

        // Recomputed on every paint, so moving the base line or either point is reflected without
        // any other update.
        relatedTAGT.adaptIntersections();

        // A copy is configured and passed to super.paint, so the caller's Graphics keeps its own
        // settings.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(relatedTAGT.getComplexObject().getColor());
        g2.setStroke(new BasicStroke(getWidthWithoutFocusDrawing()));

        super.paint(g2, s);

        ScreenPoint screenFirstExtremity = getRelatedBasicObject().getComplexObject().
                toScreenPoint(relatedTAGT.getFirstExtremity().getParams().getImagePoint(), imageSlice);
        ScreenPoint screenSecondExtremity = getRelatedBasicObject().getComplexObject().
                toScreenPoint(relatedTAGT.getSecondExtremity().getParams().getImagePoint(), imageSlice);
        ScreenPoint screenFirstPoint = getRelatedBasicObject().getComplexObject().
                toScreenPoint(relatedTAGT.getFirstPoint().getParams().getImagePoint(), imageSlice);
        ScreenPoint screenSecondPoint = getRelatedBasicObject().getComplexObject().
                toScreenPoint(relatedTAGT.getSecondPoint().getParams().getImagePoint(), imageSlice);
        // base line in image coordinates
        LineSegment imageLine = new LineSegment(
                relatedTAGT.getBaseLine().getFirstExtremity().getParams().getImagePoint(),
                relatedTAGT.getBaseLine().getSecondExtremity().getParams().getImagePoint());
        // Projected in image coordinates the same way adaptIntersections does, so each
        // perpendicular starts where that method's circle was centered.
        ScreenPoint tagtFirstPoint = getRelatedBasicObject().getComplexObject().
                toScreenPoint(relatedTAGT.getFirstPoint().getParams().getImagePoint().
                computeNearestPoint(imageLine.getLine()), imageSlice);
        ScreenPoint tagtSecondPoint = getRelatedBasicObject().getComplexObject().
                toScreenPoint(relatedTAGT.getSecondPoint().getParams().getImagePoint().
                computeNearestPoint(imageLine.getLine()), imageSlice);

        // distance line, then the perpendiculars from the base line to both points
        g2.drawLine(
                (int) screenFirstExtremity.getX(), (int) screenFirstExtremity.getY(),
                (int) screenSecondExtremity.getX(), (int) screenSecondExtremity.getY());
        g2.drawLine(
                (int) tagtFirstPoint.getX(), (int) tagtFirstPoint.getY(),
                (int) screenFirstPoint.getX(), (int) screenFirstPoint.getY());
        g2.drawLine(
                (int) tagtSecondPoint.getX(), (int) tagtSecondPoint.getY(),
                (int) screenSecondPoint.getX(), (int) screenSecondPoint.getY());
    }
}
