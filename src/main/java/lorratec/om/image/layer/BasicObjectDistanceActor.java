/*
 * Paints a distance annotation, skipping it when the distance is hidden or not shown on this
 * slice. Otherwise it draws on a copy of the Graphics with antialiasing, the overlay colour and
 * the unfocused stroke width. Before handing over to the label painter it re-fits LINES and
 * POINT_LINE extremities, refreshes the segment and arrow, and sets the label to the measured
 * value limited to one decimal plus the overlay's unit, with "(calib.)" added for calibration
 * distances.
 */
package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import lorratec.om.image.ImageSlice;
import lorratec.util.MathTools;

public class BasicObjectDistanceActor
extends BasicObjectLabelActor
{
    private final BasicObjectDistance relatedDistance;

    public BasicObjectDistanceActor(BasicObjectDistance relatedDistance, ImageSlice imageSlice) {
        super(relatedDistance, imageSlice);
        this.relatedDistance = relatedDistance;
    }

    public void paint(Graphics g, IRenderingStrategy s)
    {
        if (!relatedDistance.getParams().isDisplayed() || !displayedOnThisSlice())
            return;

        // A copy keeps the hints, colour and stroke set here from reaching the caller's Graphics.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(relatedDistance.getComplexObject().getColor());
        g2.setStroke(new BasicStroke(getWidthWithoutFocusDrawing()));

        if ( (relatedDistance.getParams().getType() == BasicObjectDistanceParams.BasicObjectDistanceType.LINES) ||
             (relatedDistance.getParams().getType() == BasicObjectDistanceParams.BasicObjectDistanceType.POINT_LINE) )
        {
            // The extremities must be re-fitted before adaptSegment so the segment and arrow use
            // their new positions.
            relatedDistance.adaptDistanceExtremities();
        }

        relatedDistance.adaptSegment();

        if (relatedDistance.getParams().isDisplayedArrow())
            relatedDistance.setFirstArrowExtremity(relatedDistance.getParams().getArrowLineExtremity());

        // Every paint measures again; with no DICOM image measureDistance returns 0.0, and the
        // label shows that value.
        if (relatedDistance.getParams().isCalibration())
            relatedDistance.getParams().setLabelText(new String[] { MathTools.limitDecimals(
                    (float)relatedDistance.measureDistance(), 1) + " " +
                    relatedDistance.getComplexObject().getObjectOverlayParams().getMeasureDisplayUnit() + "(calib.)" });
        else
            relatedDistance.getParams().setLabelText(new String[] { MathTools.limitDecimals(
                    (float)relatedDistance.measureDistance(), 1) + " " +
                relatedDistance.getComplexObject().getObjectOverlayParams().getMeasureDisplayUnit() });

        super.paint(g2, s);
    }
}
