package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.IVolumeProvider;
import lorratec.om.image.volume.enums.VolumeUnit;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Object used to compute the volume defined by traced areas. <br>
 * Only the complex polylines of the multi-slice object are taken into account.
 */
public class ComplexObjectVolume extends ComplexObject implements IVolumeProvider
{
    /**
     * Number of mouse clicks required for drawing a volume.
     */
    private static int nbOfClicks = 1;

    private List<ComplexObjectPolyline> volumePolylines;

    private BasicObjectPoint volumePosition = null;

    private VolumeUnit volumeUnit;

    private final MultiSliceObject msobjPolylines;

    // update and repaint volume label when a polyline is changed
    public IEventListener complexObjectEventListener = new IEventListener() {

        public void eventReceived(Event event)
        {
            if (event instanceof ComplexObjectEvent.ComplexObjectEventChange)
            {
                ComplexObjectEvent.ComplexObjectEventChange changeEvent = (ComplexObjectEvent.ComplexObjectEventChange) event;
                // Only changes whose source is a polyline trigger an update. Updates also wait
                // until the label position has been set at the end of the constructor.
                if (changeEvent.getComplexObjectSource() instanceof ComplexObjectPolyline)
                    if (volumePosition != null)
                        doComputeVolume();
            }
        }

    };


    /**
     * Instantiates a new volume and defines it as complex object which will be
     * treated.
     * 
     * @param msobjPolylines
     *           the polylines to take into account
     * @param basicObjectPosition
     *           to track move of the volume label position
     */
    public ComplexObjectVolume(MultiSliceObject msobjPolylines, BasicObject basicObjectPosition)
    {
        this(msobjPolylines, basicObjectPosition, null);
    }


    /**
     * Instantiates a new volume and defines it as complex object which will be
     * treated.
     * 
     * @param msobjPolylines
     *           the volume definition polylines
     * @param basicObjectPosition
     *           to track move of the volume label position
     * @param volumeUnit
     *           the volume unit
     */
    public ComplexObjectVolume(MultiSliceObject msobjPolylines, BasicObject basicObjectPosition,
            VolumeUnit volumeUnit)
    {
        super();

        this.msobjPolylines = msobjPolylines;
        this.volumeUnit = volumeUnit;

        // collect the polylines defining the volume
        updateVolumePolylines();

        // listen to polyline changes and basic objects (point, line) of the
        // polylines changes
        for (ComplexObjectPolyline polyline : volumePolylines)
        {
            polyline.getEventProducer().addEventListener(complexObjectEventListener);

            for (BasicObjectLine basicLine : polyline.getBasicLines())
                basicLine.getEventProducer().addEventListener(basicObjectEventListener);
            for (BasicObjectPoint basicPoint : polyline.getBasicPoints())
                basicPoint.getEventProducer().addEventListener(basicObjectEventListener);
        }

        // The label is anchored to a point. A line uses its first extremity and a polyline uses
        // its first point. Any other type, or null, leaves volumePosition null, and the listener
        // then skips updates.
        if (basicObjectPosition instanceof BasicObjectPoint)
            volumePosition = (BasicObjectPoint) basicObjectPosition;
        else if (basicObjectPosition instanceof BasicObjectLine)
            volumePosition = ((BasicObjectLine) basicObjectPosition).getFirstExtremity();
        else if (basicObjectPosition instanceof BasicObjectPolyline)
            volumePosition = ((BasicObjectPolyline) basicObjectPosition).getPolylinePoints().get(0);

        setDisplayVolumeLabel(volumePosition);
    }


    @Override
    protected ComplexObjectParams initialiseParams()
    {
        return new ComplexObjectVolumeParams();
    }


    /**
     * Collects the polylines defining the volume; deletes the volume if there
     * are none.
     */
    private void updateVolumePolylines()
    {
        volumePolylines = new ArrayList<ComplexObjectPolyline>();
        List<ObjectOverlay> objects = msobjPolylines.getObjects();
        for (ObjectOverlay objectOverlay : objects)
        {
            if (objectOverlay instanceof ComplexObjectPolyline)
            {
                volumePolylines.add((ComplexObjectPolyline) objectOverlay);
            }
        }

        if (volumePolylines.isEmpty())
            doDeleteMe();
    }


    /**
     * Updates the volume label.
     */
    protected void doComputeVolume()
    {
        setDisplayVolumeLabel(volumePosition);
    }


    @Override
    public void removeMe()
    {
        // The delete event is fired only for a user action, so listeners can react to an explicit
        // delete and not to other removals.
        if (isDeleteFromAction())
            getEventProducer().fireEvent(new ComplexObjectEvent.ComplexObjectEventDelete(this));

        super.removeMe();
    }


    public void actionWhenClick(MouseEvent me)
    {}


    public void actionWhenMove(MouseEvent me)
    {}


    public int getNbOfClicks()
    {
        return nbOfClicks;
    }


    protected void removeMoveGroups()
    {}


    protected void actionWhenPressed(MouseEvent me)
    {
    // do nothing
    }


    /**
     * Action to treat according to the mouse drag.
     * 
     * @param me
     *           the mouse event.
     */
    protected void actionWhenDragged(MouseEvent me)
    {
    // no drag behavior
    }


    public List<Action> getActions()
    {
        return getCommonActions();
    }


    public BasicObjectPoint getVolumeDefaultArrowPosition()
    {
        updateVolumePolylines();
        // The list is refreshed first so the arrow tracks the most recently added polyline. If
        // there are no polylines, get(-1) throws IndexOutOfBoundsException.
        return volumePolylines.get(volumePolylines.size() - 1).getBasicPoints().get(0);
    }


    public double getVolumeMeasure()
    {
        // The volume is computed by the multi-slice object from all its polylines on every call.
        // It isn't cached here.
        return msobjPolylines.computeVolume();
    }


    public ComplexObject newComplexObject()
    {
        // The copy shares the same multi-slice object and label position. It doesn't clone them.
        return new ComplexObjectVolume(msobjPolylines, volumePosition, volumeUnit);
    }


    protected List<MoveGroup> getMoveGroups()
    {
        // The list is empty, so the volume object itself has nothing draggable.
        List<MoveGroup> groups = new ArrayList<MoveGroup>();
        return groups;
    }


    public MultiSliceObject getPolylinesMultiSliceObject()
    {
        return msobjPolylines;
    }


    @Override
    public ComplexObjectVolumeParams getParams()
    {
        return (ComplexObjectVolumeParams) super.getParams();
    }


    @Override
    public void setParams(ComplexObjectParams complexObjectParams)
    {
        if (complexObjectParams instanceof ComplexObjectVolumeParams)
            super.setParams(complexObjectParams);
    }


    public VolumeUnit getVolumeUnit()
    {
        return volumeUnit;
    }


    public void setVolumeUnit(VolumeUnit volumeUnit)
    {
        this.volumeUnit = volumeUnit;
    }
}
