/*
 * Draws a line perpendicular to a given base line with two clicks on the current image slice. The
 * first click creates the perpendicular line at the clicked point and registers it and its two
 * extremities. Mouse moves then drag its second extremity. The second click fixes that extremity,
 * finishes the line, fills the move group and records the measure. The base line is fixed at
 * construction and passed on to the objects that newComplexObject makes.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * ComplexObjectPerpendicularLine
 */
public class ComplexObjectPerpendicularLine extends ComplexObject {

    private int nbOfClicks = 2;
    /**
     * Stays null when built with the no-argument constructor, which is the one
     * ComplexObjectPerpendicularLineParams.generateNewComplexObject uses.
     */
    private BasicObjectLine baseLine = null;
    /**
     * Null until the first-click branch runs; the second-click and move branches call methods on
     * it, so they rely on that order.
     */
    private BasicObjectPerpendicularLine perpendicularLine = null;
    private MoveGroup perpendicularLineGroup = new MoveGroup(this);

    public ComplexObjectPerpendicularLine() {
        this(null);
    }

    public ComplexObjectPerpendicularLine(BasicObjectLine baseLine) {
        super();
        this.baseLine = baseLine;
    }


    @Override
    protected ComplexObjectParams initialiseParams() {
        return new ComplexObjectPerpendicularLineParams();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNbOfClicks() {
        return nbOfClicks;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void actionWhenClick(MouseEvent me) {
        if (this.currentImageSlice != null && this != null) {

            ImagePoint meImagePoint = this.toImagePoint(new ScreenPoint(me.getX(), me.getY()), this.currentImageSlice);
            // With nbOfClicks at 2, this branch runs when the click counter is 1 and the next one
            // when it is 2.
            if (nbClicks == nbOfClicks - 1) {
                perpendicularLine = new BasicObjectPerpendicularLine(baseLine, meImagePoint, this);

                addBasicObject(perpendicularLine, false);

                addBasicObject(perpendicularLine.getFirstExtremity(), true);
                addBasicObject(perpendicularLine.getSecondExtremity(), true);

            } else if (nbClicks == nbOfClicks) {
                // The clicked point replaces whatever position the last mouse move gave the second
                // extremity.
                perpendicularLine.getSecondExtremity().getParams().setImagePoint(meImagePoint);

                perpendicularLine.finishLine();

                perpendicularLineGroup.addMovedBasicObject(perpendicularLine);
                perpendicularLineGroup.addIndependentBasicObject(perpendicularLine.getFirstExtremity());
                perpendicularLineGroup.addIndependentBasicObject(perpendicularLine.getSecondExtremity());
                setBasicObjectsActionsProducer();

                recordMeasure("Draw perpendicular line");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void actionWhenMove(MouseEvent me) {
        // Only tracks the mouse between the first and second clicks, while the counter equals 1.
        if (this.currentImageSlice != null && this != null && nbClicks == nbOfClicks - 1) {
            perpendicularLine.getSecondExtremity().getParams().setImagePoint(this.toImagePoint(new ScreenPoint(me.getX(), me.getY()), this.currentImageSlice));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void removeMoveGroups() {
        perpendicularLineGroup.clearAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void actionWhenPressed(MouseEvent me) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void actionWhenDragged(MouseEvent me) {
    }

    @Override
    public List<Action> getActions() {
        return getCommonActions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComplexObject newComplexObject() {
        // The new object shares this base line, so further lines drawn with it are perpendicular
        // to the same line.
        return new ComplexObjectPerpendicularLine(baseLine);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<MoveGroup> getMoveGroups() {
        List<MoveGroup> groups = new ArrayList<>();
        groups.add(perpendicularLineGroup);
        return groups;
    }

    @Override
    public ComplexObjectPerpendicularLineParams getParams() {
        return (ComplexObjectPerpendicularLineParams) super.getParams();
    }

    @Override
    public void setParams(ComplexObjectParams complexObjectParams) {
        if (!(complexObjectParams instanceof ComplexObjectPerpendicularLineParams)) {
            return;
        }
        super.setParams(complexObjectParams);
    }
}
