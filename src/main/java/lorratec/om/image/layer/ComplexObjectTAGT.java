package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.util.Language;

/**
 * Manages a relative measure made on two slices at the same time. It uses a
 * {@link BasicObjectTAGT} object.
 */
@SuppressWarnings("serial")
public class ComplexObjectTAGT extends ComplexObjectWithOptionalAngle implements IComplexObjectCompleteLineListener
{

    /**
     * The click count is zero because the measure is built in the constructor from existing
     * objects rather than from mouse clicks; it is static and shared by every instance.
     */
    private static int                          nbOfClicks           = 0;

    /** The TAGT measure object. */
    private BasicObjectTAGT                     tagtMeasure;

    /** The group that manages the moving of the measure object. */
    private MoveGroup                           tagtGroup            = new MoveGroup(this);

    /** The line of reference. */
    private BasicObjectLine                     baseLine;
    /** One point on the first image of comparison of the side of the measure. */
    private BasicObjectPoint                    pointOfFirstSlice;
    /** One point on the second image of comparison of the side of the measure. */
    private BasicObjectPoint                    pointOfSecondSlice;

    /** The fusion cursor used to change the slices fused with the current one. */
    private DefaultFusionControlPanel           fusionCursor;

    /**
     * Instantiates a new complex object tagt.
     */
    public ComplexObjectTAGT()
    {
    }

    /**
     * Constructs a new complex object tagt from a line of reference and two
     * points of comparison.
     * 
     * @param baseLine the base line of reference
     * @param pointOfFirstSlice the point on the first slice of comparison
     * @param pointOfSecondSlice the point on the second slice of comparison
     * @param firstImage the first image of comparison
     */
    public ComplexObjectTAGT(
        BasicObjectLine baseLine,
        BasicObjectPoint pointOfFirstSlice,
        BasicObjectPoint pointOfSecondSlice,
        dicomImage firstImage )
    {

        // Runs the no-argument constructor so field initialisers such as the move group are in
        // place before the objects are stored.
        this();

        /**
         * Keeps the line of reference and the points of comparison.
         */
        this.baseLine = baseLine;
        this.pointOfFirstSlice = pointOfFirstSlice;
        this.pointOfSecondSlice = pointOfSecondSlice;

        /**
         * The first image of comparison is fused with the current one and the
         * fusion cursor is displayed.
         */
        ImageSlice imageSlice = baseLine.getComplexObject().getImageSlice();
        ImageSliceViewer viewer = imageSlice.getImageSliceViewer();

        // The first image must be set as the fusion image before the redraw below, or the view
        // would show the current slice alone.
        imageSlice.getCurrentDisplayedImage().getDicomImage().setFusionImage( firstImage );
        fusionCursor = new DefaultFusionControlPanel(
            viewer,
            Language.translate( "2nd slice" ),
            Language.translate( "1st slice" ) );
        viewer.addFusionControlPanelInMainPanel( fusionCursor );

        // Redraws once the fusion image and cursor panel are in place, before the measure objects
        // are created and the displayed images are refreshed.
        viewer.redrawMyDicomStudy();

        // Creates the measure only after the fusion setup, then resets the displayed images with
        // the flag set to true so the new objects are shown.
        createTAGT();
        imageSlice.setDisplayedImages( imageSlice.getDisplayedImages(), true );
    }

    /**
     * Creates the parameters of this complex object.
     * 
     * @return new TAGT parameters
     */
    protected ComplexObjectParams initialiseParams()
    {
        return new ComplexObjectTAGTParams();
    }

    /**
     * Creates the TAGT basic object and groups it with the line of reference.
     */
    private void createTAGT()
    {

        // The line and both points are added with true, while the measure object alone is added
        // with false below.
        addBasicObject( baseLine, true );
        addBasicObject( pointOfFirstSlice, true );
        addBasicObject( pointOfSecondSlice, true );

        // The measure keeps the base line's complex object, not this one, as its owner.
        tagtMeasure =
            new BasicObjectTAGT(
                baseLine,
                pointOfFirstSlice,
                pointOfSecondSlice,
                baseLine.getComplexObject() );

        // Added only after the line and both points, which it is computed from.
        addBasicObject( tagtMeasure, false );

        // Only the base line and the measure move with this group; the two points are not members
        // of it.
        tagtGroup.addIndependentBasicObject( baseLine );
        tagtGroup.addIndependentBasicObject( tagtMeasure );

        // Must run after every basic object has been added so that each of them gets an action
        // producer.
        setBasicObjectsActionsProducer();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Here, no action is done and the method does nothing but it has to be
     * overrided.
     * </p>
     */
    public void actionWhenClick( MouseEvent me )
    {
    }

    /**
     * {@inheritDoc}
     * <p>
     * Here, no action is done and the method does nothing but it has to be
     * overrided.
     * </p>
     */
    public void actionWhenMove( MouseEvent me )
    {
    }

    /**
     * {@inheritDoc}
     */
    public int getNbOfClicks()
    {
        // Always zero for this class, so no click-driven construction takes place.
        return nbOfClicks;
    }

    /**
     * Clears the move groups of the complex object.
     */
    protected void removeMoveGroups()
    {
        tagtGroup.clearAll();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Here, no action is done and the method does nothing but it has to be
     * overrided.
     * </p>
     */
    protected void actionWhenPressed( MouseEvent me )
    {
    }

    /**
     * {@inheritDoc}
     * <p>
     * No action is made and the method does nothing.
     * </p>
     */
    protected void actionWhenDragged( MouseEvent me )
    {
    }

    /**
     * Creates a new instance of a complex object (actually of the current
     * subclass of the complex object).
     * 
     * @return a new instance of the current class of the complex object
     */
    public ComplexObject newComplexObject()
    {
        return new ComplexObjectTAGT();
    }

    /**
     * Gets the first line to draw the angle.
     * 
     * @return the first line where to draw an angle
     */
    public BasicObjectLine getAngleFirstLine()
    {
        return baseLine;
    }

    /**
     * Gets the command that displays a dialog to set the rotation angle.
     * 
     * @return a {@link ComplexObjectAction} that displays the dialog to set the
     *         rotation angle
     */
    public ComplexObjectAction getComplexObjectOptionalAngleAction()
    {
        // Uses the current image slice held at the time of the call.
        return new ComplexObjectAction.ComplexObjectActionDisplayRotationAngle(
            this,
            currentImageSlice );
    }

    /**
     * The object is a multi slices measure.
     * 
     * @return true, if the object deals with two or more slices
     */
    public boolean inMultiSliceMeasure()
    {
        return true;
    }

    /**
     * Removes the complex object and call to repaint the study after the delete.
     */
    public void doDeleteMe()
    {
        // The viewer and slice come from the base line's complex object, so the base line must
        // still be set when this object is deleted.
        ImageSliceViewer viewer =
            baseLine.getComplexObject().getImageSlice().getImageSliceViewer();

        ImageSlice slice = baseLine.getComplexObject().getImageSlice();
        // The fusion control panel is removed only when this call returns false; when it returns
        // true the panel stays in the viewer.
        if (!slice.removeFusionImage(
            baseLine.getComplexObject().getImageSlice().getCurrentDisplayedImage().getDicomImage(),
            getImageLayer().isDeletingAllObjects() ))
        {
            viewer.removeFusionControlPanel( fusionCursor );
        }

        viewer.redrawMyDicomStudy();

        // The parent deletion runs last, after the fusion state and the redraw have been handled.
        super.doDeleteMe();
    }

    /**
     * Gets the data of the move groups that belongs to the complex object.
     * 
     * @return the list of move groups composed of the complex object move groups
     */
    protected List<MoveGroup> getMoveGroups()
    {
        List<MoveGroup> groups = new ArrayList<MoveGroup>();
        groups.add( tagtGroup );
        return groups;
    }

    /**
     * Tells whether the study must be repainted.
     * 
     * @return always true
     */
    public boolean mustRepaintStudy()
    {
        return true;
    }

    /**
     * Gets the complex object parameters.
     * 
     * @return the parameters of the complex object
     */
    public ComplexObjectTAGTParams getParams()
    {
        return (ComplexObjectTAGTParams)super.getParams();
    }

    /**
     * Sets the parameters of the complex object
     * 
     * @param complexObjectParams
     *        the new parameters
     */
    public void setParams( ComplexObjectParams complexObjectParams )
    {
        // Parameters of any other type are ignored without an error, so the stored parameters
        // always remain TAGT parameters.
        if (complexObjectParams instanceof ComplexObjectTAGTParams)
        {
            super.setParams( complexObjectParams );
        }
    }

}
