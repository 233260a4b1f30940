package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.util.geometry.ImagePoint;

/**
 * ComplexObject representing at least two point to point {@code ComplexObjectLines}
 *
 */
public class ComplexObjectLines extends ComplexObject {

    /**
     * A lines object is drawn with two clicks.
     */
    protected int nbOfClicks = 2;
    /**
     * list of all lines
     */
    protected List<BasicObjectLine> basicLines = new ArrayList<>();
    private MoveGroup linesGroup = new MoveGroup(this);

    /**
     * ComplexObjectLines constructor
     */
    public ComplexObjectLines() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ComplexObjectParams initialiseParams() {
        return new ComplexObjectLinesParams();
    }

    /**
     * Add a line to this complex objects
     *
     * @param point1 {@link ImagePoint} represents first extremity of this lines
     * @param point2 {@link ImagePoint} represents second extremity of this lines
     * @param thickness line thickness
     * @param alpha line alpha value
     * @param paintPriority line paint priority
     */
    public void addBasicLine(ImagePoint point1, ImagePoint point2,
            double thickness, double alpha, double paintPriority) {

        addBasicLine(point1, point2, thickness, alpha, paintPriority, this);
    }

    /**
     * Add a line to complex objects {@code oo}
     *
     * @param point1 {@link ImagePoint} represents first extremity of this lines
     * @param point2 {@link ImagePoint} represents second extremity of this lines
     * @param thickness line thickness
     * @param alpha line alpha value
     * @param paintPriority line paint priority
     * @param oo complex object to which is added this lines
     */
    protected void addBasicLine(ImagePoint point1, ImagePoint point2,
            double thickness, double alpha, double paintPriority,
            ComplexObject oo) {

        // The line is tied to oo, which may differ from this object when a subclass builds lines
        // for another complex object.
        BasicObjectLine basicLine = new BasicObjectLine(point1, point2, oo);
        basicLine.getParams().setPainted(true);
        basicLine.getParams().setThickness(thickness);
        basicLine.setAlpha((float) alpha);
        basicLine.getParams().setPaintPriority(paintPriority);
        // Kept both in basicLines and in the base object list; removing from one does not remove
        // from the other.
        basicLines.add(basicLine);

        addBasicObject(basicLine, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionWhenClick(MouseEvent me) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionWhenMove(MouseEvent me) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNbOfClicks() {
        return nbOfClicks;
    }

    @Override
    protected void removeMoveGroups() {
        linesGroup.clearAll();
    }

    @Override
    protected void actionWhenPressed(MouseEvent me) {
    }

    @Override
    protected void actionWhenDragged(MouseEvent me) {
    }

    /**
     * @return actions associates to this ComplexObjectLines object
     */
    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>();
        actions.addAll(getCommonActions());
        actions.add(new ComplexObjectAction.ComplexObjectActionModifyPolyline(this));
        return actions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComplexObject newComplexObject() {
        return new ComplexObjectLines();
    }

    /**
     * Always reported as volumic.
     */
    @Override
    public boolean isVolumic() {
        return true;
    }

    @Override
    protected List<MoveGroup> getMoveGroups() {
        List<MoveGroup> groups = new ArrayList<>();
        groups.add(linesGroup);
        return groups;
    }

    @Override
    public ComplexObjectLinesParams getParams() {
        return (ComplexObjectLinesParams) super.getParams();
    }

    /**
     * Params of any other type are silently ignored, keeping getParams() cast-safe.
     */
    @Override
    public void setParams(ComplexObjectParams complexObjectParams) {
        if (!(complexObjectParams instanceof ComplexObjectLinesParams)) {
            return;
        }
        super.setParams(complexObjectParams);
    }
}
