/*
 * Before each paint, sets the label of a distance difference to "diff: " followed by the
 * difference limited to one decimal and the overlay's unit, then lets the label actor draw it.
 */
package lorratec.om.image.layer;

import java.awt.Graphics;

import lorratec.om.image.ImageSlice;
import lorratec.util.MathTools;

public class BasicObjectDistanceDifferenceActor
extends BasicObjectLabelActor
{
    private final BasicObjectDistanceDifference relatedDistanceDifference;

    public BasicObjectDistanceDifferenceActor(BasicObjectDistanceDifference relatedDistanceDifference,
            ImageSlice imageSlice)
    {
        super(relatedDistanceDifference, imageSlice);

        this.relatedDistanceDifference = relatedDistanceDifference;
    }

    public void paint(Graphics g, IRenderingStrategy s)
    {
        // Recomputed on every paint, which measures both distances again.
        relatedDistanceDifference.getParams().setLabelText(new String[] {
        "diff: " + MathTools.limitDecimals(relatedDistanceDifference.computeDifference(), 1) + " " +
        relatedDistanceDifference.getComplexObject().getObjectOverlayParams().getMeasureDisplayUnit() });

        super.paint(g, s);
    }
}
