/*
 * Provides the shared base for interactive overlay tools built from several BasicObject parts
 * drawn on image slices. Mouse events are routed by mouseEventSent to the subclass's action hooks,
 * while basicObjectEventListener turns drags and changes of parts into ComplexObjectEventChange
 * events, volume-label refreshes and slice repaints. MoveGroup instances spread the drag of one
 * part to the other parts of the same group. The tool also ties the drawing to a measure record,
 * converting image points to patient or ultrasound-region coordinates and filling a
 * MeasureDataModel with slice, user, patient and calibration data. Deletion goes through
 * doDeleteMe, called first by removeMe, which detaches actors, move groups and listeners and fires
 * the delete event before the listeners are removed.
 */
package lorratec.om.image.layer;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.SerieModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.Patient;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.events.NewMeasureEvent;
import lorratec.measure.tmr.events.RemoveMeasureEvent;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.om.Viewer;
import lorratec.om.image.FontSizeFactorChanger;
import lorratec.om.image.IPerimeterProvider;
import lorratec.om.image.ISurfaceProvider;
import lorratec.om.image.IVolumeProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.USSupportedRegion;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.image.volume.enums.VolumeUnit;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecDialogMessageContent;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.RegionPoint;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * <p>
 * Title: ComplexObjects
 * </p>
 * <p>
 * Description: This abstract class represents a group of BasicObjects that can be handled by the user to form various
 * complex graphical tools (rois, measuring tools...). It defines multiple possible event reactions and the user
 * specializes them by specifying actions to take for these events on the contained BasicObjects.
 * This way, the modification of an embedded BasicObject moves other BasicObjects automatically.
 * </p>
 */

public abstract class ComplexObject extends ObjectOverlay implements ISwingActionsProducer
{

    /**
     * When doing crossings test, this represents the crossing status with all possibilities.
     */
    public enum CrossResult
    {
        /**
         * Outcome of crossesXAxis and crossesYAxis: NO_CROSS means the segment misses the line,
         * MIDDLE_CROSS means the line passes strictly between its end points.
         */
        NO_CROSS,
        MIDDLE_CROSS,
        /**
         * POINT1_CROSS is tested before POINT2_CROSS, so a segment lying entirely on the line
         * reports POINT1_CROSS.
         */
        POINT1_CROSS,
        POINT2_CROSS;
    }

    /**
     * Axis-aligned bounds in image pixels, filled by getRegion; isInsideImage treats all four
     * limits as inclusive.
     */
    public static class Region
    {
        public double xmin;
        public double ymin;
        public double xmax;
        public double ymax;

    }


    /**
     * Lets a tool hold an arbitrary reference object through a get and set pair; this class itself
     * never calls either method.
     */
    public interface ComplexObjectWithReference
    {
        void setReferenceObject(Object obobj);

        Object getReferenceObject();
    }


    /**
     * Shared logger for all tools; the debug messages in this class are guarded by isDebugEnabled,
     * so their text is built only when debug logging is on.
     */
    protected static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);
    // space between multiple labels in pixels
    public static double DEFAULT_GAP = 30;
    /**
     * Reference size for getGapFactors: an image 1024 pixels wide gives a width factor of 2,
     * doubling the 30-pixel label gap.
     */
    private static double DEFAULT_IMAGE_SIZE = 512;

   
    /**
     * Every part drawn for this tool; each entry has basicObjectEventListener and
     * basicObjectParamsListener registered by addBasicObject. removeAllBasicObjects replaces the
     * list instead of clearing it, so a list obtained earlier from getBasicObjects keeps its old
     * contents.
     */
    protected List<BasicObject> basicObjects = new ArrayList<BasicObject>();
    /**
     * Subset of basicObjects added with linkedBasicObject true; copy skips these parts when
     * duplicating the tool.
     */
    private List<BasicObject> linkedBasicObjects = new ArrayList<BasicObject>();
    /**
     * Other tools attached through addComplexObject; they take this tool's color, their parts take
     * this tool as their only actions producer, and removeMe deletes them together with this one.
     */
    private List<ComplexObject> addedComplexObjects = new ArrayList<ComplexObject>();

    /**
     * Named strategies from the factory, looked up by keys such as "normal/thin"; copies made by
     * initializeCopy share the same map instance.
     */
    protected Map<String, IRenderingStrategy> renderingStrategies = RenderingStrategyFactory.getInstance().getStrategies();

    /**
     * Incremented on each mouse release before actionWhenClick runs; isComplete compares it with
     * getNbOfClicks.
     */
    protected int nbClicks; // at what step of the tool is the user ?

    /**
     * Label showing the volume text, created lazily by displayVolumeMeasure and shown or hidden by
     * setDisplayVolumeLabel.
     */
    private BasicObjectLabel volumeLabel;

    private MoveGroup surfaceGroup = new MoveGroup(this);
    private MoveGroup perimeterGroup = new MoveGroup(this);
    /**
     * Holds the volume label as an independent member, so dragging the label moves only the label.
     */
    private MoveGroup volumeGroup = new MoveGroup(this);
    /**
     * Source of the change, color, delete and complete events of this tool; doDeleteMe strips
     * every listener from it right after firing the delete event.
     */
    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    /**
     * Volume tool containing this one, if any; complexObjectVolumeListener resets it to null when
     * that volume fires its delete event.
     */
    private ComplexObjectVolume complexObjectVolume;
    private boolean deleteFromAction;

    /**
     * Group exposed through getDefaultMoveGroup; doDeleteMe clears it and removeFromMoveGroups
     * takes single parts out of it.
     */
    private MoveGroup defaultMoveGroup = new MoveGroup(this);

    private boolean selected; // area selected by the user
    /**
     * True after setSilentSelected, which sets the flag without changing the parts' selection; a
     * normal setSelected(true) clears it again.
     */
    private boolean silentSelected;
    /**
     * Set to true by focus and initiateMeasureDataModel; only setMeasureBeingUpdated and the
     * constructor set it back to false.
     */
    protected boolean measureisBeingUpdated;
    /**
     * Last color applied by setColorWithoutPropagate; setColor compares against it so that
     * reapplying the same color fires no event.
     */
    private Color currentColor;

    protected boolean notRecorded;

    /**
     * One-shot flag set by doOnAllSliceAction so that the next repaintSlices repaints the whole
     * study; repaintSlices resets it after that study repaint.
     */
    private boolean allSlicesAction;

    /**
     * When false, measureCompleted does nothing, so no NewMeasureEvent is fired for this tool;
     * copies take over the value in initializeCopy.
     */
    private boolean storable = true;

    /**
     * Built by the subclass through initialiseParams during construction and replaceable by
     * setParams; getObjectOverlayParams returns this same object.
     */
    private ComplexObjectParams params;

    private boolean largeThickness;

    public static float DEFAULT_RATIO_LARGE_THICKNESS = 1f;

    /**
     * Starts from DEFAULT_RATIO_LARGE_THICKNESS, which is public and non-final, so changing that
     * static before construction changes the starting ratio of tools created afterwards.
     */
    private float ratioLargeThickness = DEFAULT_RATIO_LARGE_THICKNESS;

    /**
     * Measure record this tool feeds; measureCompleted, refreshDataModelCalibrationInfo,
     * updateColor and setUSRegionCalibrationModule act only when it is non-null. getDataModel
     * returns null in this class and does not read this field.
     */
    protected MeasureDataModel dataModel;
    /**
     * Ultrasound calibration region the tool belongs to; when set it takes precedence over the
     * image references for patient axes, pixel spacing, display unit and point conversions.
     */
    protected USRegionCalibrationModule usRegionCalibrationModule;
    /**
     * Indicates whether {@link #usRegionCalibrationModule} is mandatory to serialize measure data model.
     */
    protected boolean usRegionRequired = false;
    
    
    /**
     * Other regions whose enhancement move groups receive an enhancement drag of this tool;
     * addEnhancementLinkedROIs appends without filtering duplicates, and
     * refreshEnhancementLinkedROIs starts a new empty list.
     */
    private List<ComplexObject> enhancementLinkedRois = new ArrayList<ComplexObject>();

    /**
     * Forwards any change of a part's parameters as a ComplexObjectEventChange from this tool, so
     * listeners of the tool need not watch each part.
     */
    private IEventListener basicObjectParamsListener = new IEventListener()
    {
        @Override
        public void eventReceived(Event event)
        {
            if (event instanceof BasicObjectParams.BasicObjectParamsChangedEvent)
            {
                eventProducer.fireEvent(new ComplexObjectEvent.ComplexObjectEventChange(ComplexObject.this));
            }
        }
    };

    /**
     * initialiseParams is an overridable call made from the constructor, so an override runs
     * before the subclass's own field initializers and must not depend on them.
     */
    public ComplexObject()
    {
        super();
        params = initialiseParams();
        measureisBeingUpdated = false;
        volumeGroup = new MoveGroup(this);
        defaultMoveGroup = new MoveGroup(this);
    }

    /**
     * Returns the same object as getParams, already typed as ComplexObjectParams.
     */
    @Override
    public ComplexObjectParams getObjectOverlayParams()
    {
        return getParams();
    }

    public ComplexObjectParams getParams()
    {
        return params;
    }


    /**
     * Set the {@link ComplexObjectParams} for this {@link ComplexObject}.
     * 
     * @param complexObjectParams
     */
    public void setParams(ComplexObjectParams complexObjectParams)
    {
        // Replaces the parameters without touching parts or listeners; initializeCopy uses it to
        // install the copied parameters before setReference.
        this.params = complexObjectParams;
    }

    /**
     * Called once from the constructor to build this tool's parameters; the result must not be
     * null, since most methods read it without checks.
     */
    protected abstract ComplexObjectParams initialiseParams();

    /**
     * Init all stuff that can be initialize only when data model is bounded.
     */
    public void loadFromDataModel()
    {
      
    }

    /**
     * Registered on every part by addBasicObject. A remove-me event deletes the whole tool through
     * doDeleteAction; a drag notifies listeners and repaints only while the current slice has a
     * viewer, while a change always notifies and repaints only with a viewer.
     */
    public IEventListener basicObjectEventListener = new IEventListener()
    {
        @Override
        public void eventReceived(Event event)
        {
            if (event instanceof BasicObjectEvent.BasicObjectEventRemoveMe)
            {
                doDeleteAction();
            }
            // Unlike the change branch below, the drag branch fires its change event only when a
            // viewer is present.
            if (event instanceof BasicObjectEvent.BasicObjectEventDrag)
            {
                if (currentImageSlice != null && currentImageSlice.getImageSliceViewer() != null)
                {
                    eventProducer.fireEvent(new ComplexObjectEvent.ComplexObjectEventChange(ComplexObject.this));
                    currentImageSlice.getRenderingInterface().optimizeForTools();
                    repaintSlices();
                }
            }


            if (event instanceof BasicObjectEvent.BasicObjectEventChange)
            {
                // adaptMeasures runs first so the volume label text is current before listeners
                // react to the changed tool.
                adaptMeasures();
                eventProducer.fireEvent(new ComplexObjectEvent.ComplexObjectEventChange(ComplexObject.this));

                if (currentImageSlice != null && currentImageSlice.getImageSliceViewer() != null)
                {
                    currentImageSlice.getRenderingInterface().optimizeForTools();
                    repaintSlices();
                }
            }
        }
    };

    /**
     * Refreshes the volume text only while the label is painted; a hidden label keeps its old text
     * until setDisplayVolumeLabel shows it again.
     */
    protected void adaptMeasures()
    {
        if (volumeLabel != null && volumeLabel.getParams().isPainted())
        {
            displayVolumeMeasure(volumeLabel.getParams().getFirstArrowExtremity());
        }
    }

    public IEventListener complexObjectCompleteLineListener = new IEventListener()
    {
        @Override
        public void eventReceived(Event event)
        {
            if (event instanceof ComplexObjectEvent)
            {
                if (event instanceof ComplexObjectEvent.ComplexObjectEventComplete)
                {
                    ComplexObjectEvent.ComplexObjectEventComplete completeEvent = (ComplexObjectEvent.ComplexObjectEventComplete) event;
                    ComplexObject source = (ComplexObject) completeEvent.getSource();
                    if (source instanceof ComplexObjectLine && ComplexObject.this instanceof IComplexObjectCompleteLineListener)
                    {
                        ((IComplexObjectCompleteLineListener) ComplexObject.this).toDoWhenCompleteLineEventReceived((ComplexObjectLine) source);
                    }
                }
            }
        }
    };

    /**
     * Registered on the containing volume by setComplexObjectVolume. The identity test means a
     * delete fired by a volume this tool no longer points to is ignored, which matters because
     * replacing the volume leaves this listener on the old one.
     */
    private IEventListener complexObjectVolumeListener = new IEventListener()
    {
        @Override
        public void eventReceived(Event event)
        {
            if (event instanceof ComplexObjectEvent)
            {
                if (event instanceof ComplexObjectEvent.ComplexObjectEventDelete)
                {
                    ComplexObjectEvent.ComplexObjectEventDelete deleteEvent = (ComplexObjectEvent.ComplexObjectEventDelete) event;
                    ComplexObject source = (ComplexObject) deleteEvent.getSource();
                    if (source instanceof ComplexObjectVolume && ComplexObject.this.complexObjectVolume == source)
                    {
                        // the volume containing this complex object was deleted
                        ComplexObject.this.complexObjectVolume = null;
                    }
                }
            }
        }
    };

    @Override
    public void setReference(ImageSlice imageSlice, MultiSliceObject msobj)
    {
        // The parent binding is done first, then the given slice becomes the current slice of this
        // tool.
        super.setReference(imageSlice, msobj);
        setImageSlice(imageSlice);
    }

    /**
     * Called on mouse release after nbClicks has been incremented, so the hook already sees the
     * click count including this release.
     */
    protected abstract void actionWhenClick(MouseEvent me);

    protected abstract void actionWhenMove(MouseEvent me);

    protected abstract void actionWhenDragged(MouseEvent me);

    protected abstract void actionWhenPressed(MouseEvent me);

    /**
     * Called by doDeleteMe after the default and volume groups are cleared, so the subclass can
     * empty its own groups.
     */
    protected abstract void removeMoveGroups();

    /**
     * Groups of the concrete tool; removeFromMoveGroups detaches a part from each of them in
     * addition to the volume and default groups.
     */
    protected abstract List<MoveGroup> getMoveGroups();

    /**
     * Number of releases needed before isComplete returns true; with a value of 2 the tool becomes
     * complete on the second release.
     */
    protected abstract int getNbOfClicks();

    protected void doDeleteMe()
    {
        // Order matters: parts are told to delete while the list is still filled, groups are
        // cleared, actors are removed from every viewer, then the delete event is fired and only
        // afterwards are the listeners removed, so listeners such as complexObjectVolumeListener
        // of contained tools still hear the delete.
        for (BasicObject basicObject : basicObjects)
        {
            basicObject.fireDeleteEvent();
        }
        defaultMoveGroup.clearAll();
        volumeGroup.clearAll();
        removeMoveGroups();

        removeAllBasicObjects();
        eventProducer.fireEvent(new ComplexObjectEvent.ComplexObjectEventDelete(this));
        removeEventListeners();
    }

    @Override
    /**
     * @return true if this complex object has reached the number of clicks necessary to exist entirely.
     */
    public boolean isComplete()
    {
        // The comparison is >=, so further releases after completion keep the tool complete.
        return nbClicks >= getNbOfClicks();
    }

    /*
     * Dispatches the mouse event to the matching action of this complex object, then consumes it.
     */
    public void mouseEventSent(MouseEvent me)
    {
        // Only released, moved, pressed and dragged events reach the hooks; every event passed in
        // is consumed, including those of any other type.
        if (me.getID() == MouseEvent.MOUSE_RELEASED)
        {
            nbClicks++ ;
            actionWhenClick(me);
        }
        else if (me.getID() == MouseEvent.MOUSE_MOVED)
        {
            actionWhenMove(me);
        }
        else if (me.getID() == MouseEvent.MOUSE_PRESSED)
        {
            actionWhenPressed(me);
        }
        else if (me.getID() == MouseEvent.MOUSE_DRAGGED)
        {
            actionWhenDragged(me);
        }
        me.consume();
    }

    /**
     * @param basicObject
     * @param linkedBasicObject
     */
    public void addBasicObject(BasicObject basicObject, boolean linkedBasicObject)
    {
        // Null parts are ignored. A part without a strategy gets "normal/thin" when the factory
        // provides it, even if the part was already added. Listeners are attached only when the
        // part is new, so adding the same part twice registers nothing twice and keeps the linked
        // flag of the first call.
        if (basicObject == null)
        {
            return;
        }
        if (basicObject.getRenderingStrategy() == null)
        {
            if (renderingStrategies.get("normal/thin") != null)
            {
                basicObject.setRenderingStrategy(renderingStrategies.get("normal/thin"));
            }
        }
        if (!basicObjects.contains(basicObject))
        {
            basicObject.getEventProducer().addEventListener(basicObjectEventListener);
            basicObject.getParams().getEventProducer().addEventListener(basicObjectParamsListener);
            basicObjects.add(basicObject);

            if (linkedBasicObject)
            {
                linkedBasicObjects.add(basicObject);
            }
        }
    }

    /**
     * @param basicObject
     * @param linkedBasicObject
     * @param rendingStrategy
     */
    public void addBasicObject(BasicObject basicObject, boolean linkedBasicObject, String rendingStrategy)
    {
        // The named strategy is applied after the plain add and overrides the default; an unknown
        // name makes the map return null, and null is then set as the strategy.
        this.addBasicObject(basicObject, linkedBasicObject);
        IRenderingStrategy strategy = renderingStrategies.get(rendingStrategy);
        basicObject.setRenderingStrategy(strategy);
    }

    /**
     * Change the color for each basic object of this complexobject
     * 
     * @param newColor
     */
    private void changeColorOfAllBasicObjects(Color newColor)
    {
        // Delegates to setColor, which fires a color event only when the color actually changes.
        setColor(newColor);
    }

    public void setVisible(boolean visible)
    {
      // Visibility is written to the tool's params and to every part, then the affected slices are
      // repainted.
      getObjectOverlayParams().setVisible(visible);
        for (BasicObject basicObject : basicObjects)
        {
            basicObject.getParams().setVisible(visible);
        }

        repaintSlices();
    }

    public boolean isVisible()
    {
        // Reads the tool's params only; the parts' own flags are not consulted.
        return getObjectOverlayParams().isVisible();
    }

    private void removeEventListeners()
    {
        // Detaches every listener currently held by this tool's producer; doDeleteMe calls this as
        // its last step.
        IEventListener[] eventListeners = eventProducer.getEventListeners();
        for (IEventListener eventListener : eventListeners)
        {
            eventProducer.removeEventListener(eventListener);
        }
    }

    public void removeAllBasicObjects()
    {
        // First pass removes this tool's actors from every slice of every open image viewer; the
        // second pass detaches each part from the move groups and drops the part's own listeners.
        List<Viewer> list = ViewerManager.getViewerList();
        for (Viewer viewer : list)
        {
            if (viewer instanceof ImageSliceViewer)
            {
                ImageSliceViewer iw = (ImageSliceViewer) viewer;
                List<? extends ImageSlice> allImageSlices = iw.getImageSlices();
                for (ImageSlice imageSlice : allImageSlices)
                {
                    removeBasicObjects(imageSlice);
                }
            }
        }
        for (BasicObject basicObject : basicObjects)
        {
            removeFromMoveGroups(basicObject);
            if (basicObject != null)
            {
                basicObject.removeMyEventListeners();
                basicObject = null;
            }
        }
        // New lists rather than clear(), so lists obtained earlier from getBasicObjects or
        // getLinkedBasicObjects still hold the removed parts.
        basicObjects = new ArrayList<BasicObject>();
        linkedBasicObjects = new ArrayList<BasicObject>();
    }

    public void removeBasicObjects(ImageSlice imageSlice)
    {
                // Only actors on the given slice are removed; the parts themselves stay in this
                // tool.
                for (BasicObject basicObject : basicObjects)
                {
                    removeBasicObject(imageSlice, basicObject);
                }
    }

    private void removeBasicObject(ImageSlice imageSlice, BasicObject basicObject)
    {
        // Slices without an actor for this part are left untouched.
        ISliceActor basicObjectActor = findBasicObjectActor(basicObject, imageSlice);
        if (basicObjectActor != null)
        {
            imageSlice.getActorsList().removeImageSliceActor(basicObjectActor);
        }
    }

    protected void removeFromMoveGroups(BasicObject basicObject)
    {
        // Covers the concrete tool's groups, then the volume and default groups.
        for (MoveGroup group : getMoveGroups())
        {
            group.removeBasicObject(basicObject);
        }
        volumeGroup.removeBasicObject(basicObject);
        defaultMoveGroup.removeBasicObject(basicObject);
    }

    public void removeBasicObject(BasicObject basicObject)
    {
        // Same sweep as removeAllBasicObjects but for a single part: its actors on every viewer
        // slice, its group memberships, its listeners, and finally its entries in both lists.
        List<Viewer> list = ViewerManager.getViewerList();
        for (Viewer viewer : list)
        {
            if (viewer instanceof ImageSliceViewer)
            {
                ImageSliceViewer iw = (ImageSliceViewer) viewer;
                List<? extends ImageSlice> allImageSlices = iw.getImageSlices();
                for (ImageSlice imageSlice : allImageSlices)
                {
                    removeBasicObject(imageSlice, basicObject);
                }
            }
        }

        removeFromMoveGroups(basicObject);

        basicObject.removeMyEventListeners();
        basicObjects.remove(basicObject);
        linkedBasicObjects.remove(basicObject);
    }

    public List<BasicObject> getBasicObjects()
    {
        return basicObjects;
    }

    public void setBasicObjectsActionsProducer()
    {
        // Makes this tool an additional actions producer of its own parts, and the only producer
        // of the parts of attached tools, whose previous producers are removed first.
        for (BasicObject basicObject : basicObjects)
        {
            basicObject.addActionsProducer(this);
        }
        for (ComplexObject addedComplexObject : addedComplexObjects)
        {
            for (BasicObject basicObject : addedComplexObject.getBasicObjects())
            {
                basicObject.removeAllActionsProducer();
                basicObject.addActionsProducer(this);
            }
        }
    }

    public void createBasicObjectActorsOnImageSlice(final ImageSlice imageSlice)
    {
        // Called from paint for each slice drawn. Setting the slice and refreshing the volume
        // label come first so new actors are built from current values. The loop runs over a copy
        // of basicObjects, so parts added or removed meanwhile cannot break the iteration.
        setImageSlice(imageSlice);
        adaptMeasures();
        for (BasicObject basicObject : new ArrayList<BasicObject>(basicObjects))
        {
            // A part whose owning tool still has parts gets an actor on this slice if none exists
            // yet; a part whose owner has been emptied has its actor on this slice removed from
            // the slice and from the part. Null entries are skipped.
            if (basicObject == null || !basicObject.getComplexObject().getBasicObjects().isEmpty())
            {
                if (basicObject != null)
                {
                    ISliceActor basicObjectActor = findBasicObjectActor(basicObject, imageSlice);
                    if (basicObjectActor == null)
                    {
                        basicObject.createBasicObjectActor(imageSlice);
                    }
                }
            }
            else
            {
                BasicObjectActor basicObjectActor = findBasicObjectActor(basicObject, imageSlice);
                if (basicObjectActor != null && imageSlice.getActorsList().getActors().contains(basicObjectActor))
                {
                    imageSlice.getActorsList().removeImageSliceActor(basicObjectActor);
                    basicObject.removeActor(basicObjectActor);
                }
            }
        }
    }

    /**
     * @param basicObject
     * @param imageSlice
     * @return the actor of the basic object on the given image slice, or null
     */
    private static BasicObjectActor findBasicObjectActor(BasicObject basicObject, ImageSlice imageSlice)
    {
        // Linear search by slice identity; the first actor on that slice is returned, and null
        // means the part has no actor there.
        for (BasicObjectActor actor : basicObject.getBasicObjectActors())
        {
            if (actor.getImageSlice() == imageSlice)
            {
                return actor;
            }
        }
        return null;
    }

    @Override
    public boolean setOnAllSlices(boolean onAllSlices)
    {
        // The flag goes to the tool's params and to every part, but the value returned is the
        // parent class's result; isOnAllSlices reads the params, not that result.
        boolean allSlices = super.setOnAllSlices(onAllSlices);
        getObjectOverlayParams().setOnAllSlices(onAllSlices);
        for (BasicObject basicObject : basicObjects)
        {
            basicObject.getParams().setOnAllSlice(onAllSlices);
        }
        return allSlices;
    }

    @Override
    public boolean isOnAllSlices()
    {
        return getObjectOverlayParams().isOnAllSlices();
    }

    // ------------------- ACTIONS --------------------

    /**
     * List of commoans actions of the complex object
     * 
     * @return list of actions
     */
    public List<Action> getCommonActions()
    {
        // Entries are added in a fixed order: delete, delete all, color, optional font size, valid
        // tracker actions of the viewer, on all slices, bold, then eraser, volume, surface and
        // perimeter entries when the tool supports them. getImageSlice must be non-null when this
        // is called.
        List<Action> commonActions = new ArrayList<Action>();
        commonActions.add(new ComplexObjectAction.ComplexObjectActionDelete(this));
        commonActions.add(new ComplexObjectAction.ComplexObjectActionDeleteAll(this));
        commonActions.add(new ComplexObjectAction.ComplexObjectActionChangeColor(this));
        if (this instanceof FontSizeFactorChanger)
        {
            commonActions.add(new ComplexObjectAction.ComplexObjectActionChangeFontSizeFactor(this));
        }

        if (getImageSlice().getImageSliceViewer() != null)
        { // viewer can be null
            // Tracker actions are kept only if isValid returns true for them at the moment the
            // list is built.
            List<lorratec.awt.actions.Action> mtAction = MeasureTrackerClientUtilities.getViewerContextMenuActions(getImageSlice().getImageSliceViewer());
            if (mtAction != null && !mtAction.isEmpty())
            {
                for (lorratec.awt.actions.Action act : mtAction)
                {
                    if (act.isValid())
                    {
                        commonActions.add(act);
                    }
                }
            }
        }
        // On all slices is offered only to a tool that is alone in its multi-slice object or has
        // none, never to a volume, and not once the dataModel field holds a record.
        if (!inMultiSliceObject() && !(this instanceof ComplexObjectVolume) && dataModel == null)
        {
            commonActions.add(new ComplexObjectAction.ComplexObjectActionOnAllSlices(this));

        }

        commonActions.add(new ComplexObjectAction.ComplexObjectActionBoldDrawing(this));

        if (this instanceof IEraserTool)
        {
            commonActions.add(new ComplexObjectAction.ComplexObjectActionErase(this));
            commonActions.add(new ComplexObjectAction.ComplexObjectActionHideOutside(this));
        }
        // Volume measurement needs a volumic multi-slice object; the action captures the current
        // actor of the current slice at build time.
        if (getMultiSliceObject() != null && getMultiSliceObject().isVolumic())
        {
            commonActions.add(new ComplexObjectAction.ComplexObjectActionMeasureVolume(this, currentImageSlice.getActorsList().getCurrentActor()));
        }
        if (this instanceof ISurfaceProvider)
        {
            commonActions.add(new ComplexObjectAction.ComplexObjectActionMeasureSurface(this));
        }

        if (this instanceof IPerimeterProvider)
        {
            commonActions.add(new ComplexObjectAction.ComplexObjectActionMeasurePerimeter(this));
        }

        return commonActions;
    }



    /**
     * Set of parts that move together. Each member gets moveEventListener on its event producer;
     * members in movedBasicObjects move as a block with any dragged member, while a member in
     * independentBasicObjects moves alone when it is the one dragged.
     */
    public static class MoveGroup
    {
        /**
         * Members moved whenever a member that is not independent is dragged.
         */
        List<BasicObject> movedBasicObjects;
        /**
         * Members moved alone when dragged themselves; when another member is dragged they move
         * too, after the moved members.
         */
        List<BasicObject> independentBasicObjects;

        /**
         * Tool owning the group, used to reach its enhancement-linked regions.
         */
        private ComplexObject parent;

        /**
         * When a basic object of this move group is dragged, all basic objects of the group are moved. An independent
         * basic object is moved alone.
         */
        public IEventListener moveEventListener = new IEventListener()
        {
            @Override
            public void eventReceived(Event event)
            {
                // Events other than drags are ignored by the group.
                if (event instanceof BasicObjectEvent.BasicObjectEventDrag)
                {
                    BasicObjectEvent.BasicObjectEventDrag dragEvent = (BasicObjectEvent.BasicObjectEventDrag) event;
                    BasicObject basicObjectSource = (BasicObject) dragEvent.getSource();
                    if (independentBasicObjects.contains(basicObjectSource))
                    {
                        basicObjectSource.moveMe(dragEvent, dragEvent.getDisplacement(), basicObjectSource);
                    }
                    else
                    {
                        // moveMe receives the drag source, so each part can tell whether it is the
                        // one being dragged.
                        List<BasicObject> basicObjectsToBeMoved = getBasicObjectsToBeMoved();

                        for (BasicObject basicObject : basicObjectsToBeMoved)
                        {

                            basicObject.moveMe(event, dragEvent.getDisplacement(), basicObjectSource);
                        }
                        // An enhancement drag is forwarded once: the first group that sees it
                        // clears the first-trigger flag and passes it to each linked region's
                        // enhancement group, whose own forwarding is then skipped because the flag
                        // is already false. This keeps linked regions from sending the event back
                        // and forth.
                        if (event instanceof BasicObjectEvent.BasicObjectEventEnhancementDrag){
                        	if (((BasicObjectEvent.BasicObjectEventEnhancementDrag) event).isFirstTrigger()){
                        		((BasicObjectEvent.BasicObjectEventEnhancementDrag) event).setFirstTrigger(false);
                        		for ( ComplexObject linkedROI : parent.getEnhancementLinkedRois() ){
                        			if (linkedROI instanceof IComplexROI){
                        				((IComplexROI) linkedROI).getEnhancementRoiMoveGroup().moveEventListener.eventReceived(event);	
                        			}
                        		}
                        	}
                        }
                    }
                }
            }
        };

        public MoveGroup(ComplexObject parentComplexObject)
        {
            this.movedBasicObjects = new ArrayList<BasicObject>();
            this.independentBasicObjects = new ArrayList<BasicObject>();
            parent = parentComplexObject;
        }

        public boolean contains(BasicObject basicObject)
        {
            // True if the part is in either list.
            return movedBasicObjects.contains(basicObject) || independentBasicObjects.contains(basicObject);
        }


        public void removeBasicObject(BasicObject basicObject)
        {
            // Drops the part from both lists; moveEventListener stays registered on the part's
            // producer.
            movedBasicObjects.remove(basicObject);
            independentBasicObjects.remove(basicObject);
        }

        public List<BasicObject> getBasicObjectsToBeMoved()
        {
            // A new list is built on every call, so callers may change it without affecting the
            // group.
            List<BasicObject> basicObjectsToBeMoved = new ArrayList<BasicObject>();
            basicObjectsToBeMoved.addAll(this.movedBasicObjects);
            // this way, objects are moved in the order of the list
            basicObjectsToBeMoved.addAll(this.independentBasicObjects);
            return basicObjectsToBeMoved;
        }

        public void addMovedBasicObject(BasicObject basicObject)
        {
            // Duplicates are ignored, so the listener is attached once per list; a part added to
            // both lists is registered from each of them.
            if (!movedBasicObjects.contains(basicObject))
            {
                this.movedBasicObjects.add(basicObject);
                basicObject.getEventProducer().addEventListener(moveEventListener);
            }
        }

        public void addIndependentBasicObject(BasicObject basicObject)
        {
            if (!independentBasicObjects.contains(basicObject))
            {
                this.independentBasicObjects.add(basicObject);
                basicObject.getEventProducer().addEventListener(moveEventListener);
            }
        }

        public void clearAll()
        {
            // Empties both lists but leaves moveEventListener on the former members; a later drag
            // of one of them then moves no parts, since it is in neither list.
            independentBasicObjects.clear();
            movedBasicObjects.clear();
        }
    }

    public List<ComplexObject> getAllComplexObjectCompleteLineListeners()
    {
        // Walks every image of the study owning this tool's layer, every layer object of each
        // image and every overlay in it, collecting tools that implement
        // IComplexObjectCompleteLineListener; this tool is included when it qualifies.
        List<ComplexObject> listeners = new ArrayList<>();

        List<dicomImage> images = getImageLayer().getImageLayerList().getDicomImage().getDicomStudy().getImages();
        for (dicomImage image : images)
        {
            List<ImageLayerObjects> layerObjects = image.getImageLayers().getLayerObjects();
            for (ImageLayerObjects imageLayerObject : layerObjects)
            {
                List<ObjectOverlay> objects = imageLayerObject.getObjects();
                for (ObjectOverlay object : objects)
                {
                    if (object instanceof ComplexObject && object instanceof IComplexObjectCompleteLineListener)
                    {
                        listeners.add((ComplexObject) object);
                    }
                }
            }
        }
        return listeners;
    }

    private List<ComplexObject> getComplexObjectsInMultiSliceObject(MultiSliceObject mso)
    {
        List<ComplexObject> objectsOfMsobj = new ArrayList<ComplexObject>();

        // The null test is on this tool's own multi-slice object, not on the argument: without
        // one, the result is this tool alone whatever mso is passed. Otherwise every ComplexObject
        // in mso is returned, which includes this tool when mso is its own.
        if (getMultiSliceObject() == null)
        {
            objectsOfMsobj.add(this);
        }
        else
        {
            List<ObjectOverlay> objects = mso.getObjects();
            for (ObjectOverlay object : objects)
            {
                if (object instanceof ComplexObject)
                {
                    objectsOfMsobj.add((ComplexObject) object);
                }
            }
        }
        return objectsOfMsobj;
    }

    protected void doChangeColorAction(Color newColor)
    {
        // Actions need a current slice; without one the call only logs at debug level and returns.
        if (currentImageSlice == null)
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Can't perform action, Complex Object has no associated image slice");
            return;
        }
        List<ComplexObject> complexObjectsToChangeColor = new ArrayList<ComplexObject>();
        complexObjectsToChangeColor.addAll(getComplexObjectsInMultiSliceObject(this.getMultiSliceObject()));

        // A volume provider also recolors every tool of its polylines multi-slice object.
        if (this instanceof IVolumeProvider)
        {
            MultiSliceObject polylinesMultiSliceObject = ((IVolumeProvider) this).getPolylinesMultiSliceObject();
            complexObjectsToChangeColor.addAll(getComplexObjectsInMultiSliceObject(polylinesMultiSliceObject));
        }

        // Each collected tool and its attached tools are recolored, then this tool's attached
        // tools; a tool reached twice fires no second event, because setColor skips a color that
        // is already current.
        for (ComplexObject complexObject : complexObjectsToChangeColor)
        {
            complexObject.changeColorOfAllBasicObjects(newColor);
            for (ComplexObject addedComplexObject : complexObject.getAddedComplexObjects())
            {
                addedComplexObject.changeColorOfAllBasicObjects(newColor);
            }
        }

        for (ComplexObject addedComplexObject : addedComplexObjects)
        {
            addedComplexObject.changeColorOfAllBasicObjects(newColor);
        }
        repaintSlices();
    }

    /**
     * Delete this complex object
     */
    public void doDeleteAction()
    {
        if (currentImageSlice == null)
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Can't perform action, Complex Object has no associated image slice");
            return;
        }

        // When a measure record exists, MeasureManager may refuse the deletion; a non-null reason
        // is shown in an error dialog and nothing is deleted. Because getDataModel returns null in
        // this class, this check only runs where that method returns a record.
        if (getDataModel() != null)
        {
            LorratecDialogMessageContent whyCannotDelete = MeasureManager.getInstance().canDeleteMeasure(getDataModel());
            if (whyCannotDelete != null)
            {
                LorratecDialog.errorDialog(MeasureManager.getInstance().getMeasureMainFrame(), whyCannotDelete);
                return;
            }
        }

        // The repaint is issued before the multi-slice object removes itself; a tool outside any
        // multi-slice object is not removed by this method.
        repaintSlices();
        if (getMultiSliceObject() != null)
            getMultiSliceObject().removeMe();
    }

    /**
     * Repaint slices embedding the current complex object.
     */
    public void repaintSlices()
    {
        // repaint only this image when possible, otherwise the whole study
        if (getParams().getObjectReferences() != null && getParams().getObjectReferences().getDicomImage().getDicomStudy() != null)
        {
            // Only this slice is repainted in the simple case; mustRepaintStudy, on-all-slices
            // display, a pending all-slices action or a volumic multi-slice object switch to
            // repainting every slice of the viewer's study. Nothing is repainted when the
            // references, their study or the slice are missing.
            if (getImageSlice() != null)
            {
                if (!mustRepaintStudy() && !isOnAllSlices() && !isAllSlicesAction() && !(getMultiSliceObject() != null && getMultiSliceObject().isVolumic()))
                {
                    getImageSlice().repaint();
                }
                else
                {
                    if (getImageSlice().getImageSliceViewer() != null)
                        getImageSlice().getImageSliceViewer().repaintMyDicomStudySlices();
                    // Clearing the flag here makes the study-wide repaint requested by
                    // doOnAllSliceAction happen only once.
                    setAllSlicesAction(false);
                }
            }
        }
    }

    /**
     * Indicate to this complex object that it needs to repainted whole study ...
     */
    public boolean mustRepaintStudy()
    {
        // Returns false here, so by default only on-all-slices display, a pending all-slices
        // action and volumic objects force a study repaint.
        return false;
    }

    /**
     * Display this object on all slices if it isn't yet, or only on current slice otherwise.
     */
    public void doOnAllSliceAction()
    {
        if (currentImageSlice == null)
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Can't perform action, Complex Object has no associated image slice");
            return;
        }
        // a multisliceobject is already on all its slices !
        if (inMultiSliceObject())
        {
            return;
        }
        setOnAllSlices(!isOnAllSlices());
        setOnAllSlices(isOnAllSlices());
        // When the tool goes back to a single slice, its actors are removed from every slice of
        // the viewer whose references do not match this tool; slices matching its references keep
        // them.
        if (!getObjectOverlayParams().isOnAllSlices())
        {
            List<? extends ImageSlice> allImageSlices = currentImageSlice.getImageSliceViewer().getImageSlices();
            for (ImageSlice imageSlice : allImageSlices)
            {
                if (!ObjectReferences.areReferencesOK(imageSlice, this))
                {
                    removeBasicObjects(imageSlice);
                }
            }
        }
        // Forces the following repaint to cover the whole study, so slices that gain or lose the
        // tool are redrawn.
        setAllSlicesAction(true);
        repaintSlices();
    }

    private boolean inMultiSliceObject()
    {
        // True only when the multi-slice object holds more than one overlay; a multi-slice object
        // containing this tool alone counts as not being in one.
        return getMultiSliceObject() != null && getMultiSliceObject().getObjects().size() > 1;
    }

    /**
     * Return the gap factors of the labels, relative to the default image size.
     */
    public double[] getGapFactors()
    {
        // The factors scale DEFAULT_GAP per axis: a 1024 by 512 image gives {2, 1}. Without
        // references the result holds three ones, and without an image two ones;
        // displayVolumeMeasure reads only the first two entries.
        if (getObjectOverlayParams().getObjectReferences() == null)
        {
            double[] ones =
            { 1, 1, 1 };
            return ones;
        }

        if (getObjectOverlayParams().getObjectReferences().getDicomImage() != null)
        {
            double widthFactor = getObjectOverlayParams().getObjectReferences().getDicomImage().getWidth() / DEFAULT_IMAGE_SIZE;
            double heightFactor = getObjectOverlayParams().getObjectReferences().getDicomImage().getHeight() / DEFAULT_IMAGE_SIZE;
            double[] factors =
            { widthFactor, heightFactor };
            return factors;
        }
        double[] ones =
        { 1, 1 };
        return ones;
    }

    /**
     * Delete all measures of the viewer.
     */
    public void doDeleteAllAction()
    {
        if (currentImageSlice == null)
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Can't perform action, Complex Object has no associated image slice");
            return;
        }

        // Deletes every tool of the viewer, not only this one; the current slice must have a
        // viewer.
        currentImageSlice.getImageSliceViewer().doToolsDeleteAllItems();
    }

    public dicomImage getMyDicomImage()
    {
        // Reads through the params' references without null checks, so references must be set.
        return getObjectOverlayParams().getObjectReferences().getDicomImage();
    }

    /**
     * Calls the complex object volume calculation, and display the label.
     * 
     * @param position new location of the label arrow, or null
     */
    public void setDisplayVolumeLabel(BasicObjectPoint position)
    {
        // The first call tries to create the label and stops if nothing can be displayed; later
        // calls toggle the label, moving its arrow to position and refreshing the text whenever it
        // becomes visible again.
        if (volumeLabel == null)
        {
            boolean volumeDisplayed = displayVolumeMeasure(position);
            if (!volumeDisplayed)
            {
                return;
            }
        }
        else
        {
            volumeLabel.getParams().setPainted(!volumeLabel.getParams().isPainted());
            if (volumeLabel.getParams().isPainted())
            {
                if (position != null)
                {
                    volumeLabel.setFirstArrowExtremity(position);
                }
                displayVolumeMeasure(position);
            }
        }
        // The arrow end point is always marked painted, and is made editable only while the
        // measure record is unsaved.
        volumeLabel.getParams().getFirstArrowExtremity().getParams().setPainted(true);
        if (getDataModel() != null && !getDataModel().getIsSaved())
            volumeLabel.getParams().getFirstArrowExtremity().setEnabled(true);

        repaintSlices();
    }

    private boolean displayVolumeMeasure(BasicObjectPoint position)
    {
        // Only volume providers produce a label, and only when a position is given; a negative
        // volume also means no label.
        if (!(this instanceof IVolumeProvider) || position == null)
        {
            return false;
        }

        IVolumeProvider thisVolumeProvider = (IVolumeProvider) this;

        if (thisVolumeProvider.getVolumeMeasure() < 0)
        {
            return false;
        }

        String volumeMeasure;
        // The unit choice follows the display unit of the tool owning position, which
        // setUSRegionCalibrationModule sets to "mm" or "pix".
        if (position.getComplexObject().getObjectOverlayParams().getMeasureDisplayUnit().equals("mm"))
        {
            float volumeInCubicMillimeter = (float) thisVolumeProvider.getVolumeMeasure();
            DecimalFormat df = new DecimalFormat("#.###");
            VolumeUnit volumeUnit = complexObjectVolume == null ? null : complexObjectVolume.getVolumeUnit();
            // Without a containing volume the value is shown in cubic centimetres: 2500 mm3
            // divided by 1000 gives "V = 2.5" followed by the unit label. With a volume whose unit
            // is cubic centimetres or not yet set, the same division is done and the volume's unit
            // is set to cubic centimetres; any other unit shows the raw value. The "#.###" pattern
            // keeps at most three decimals, so 1.23456 prints as 1.235.
            if (complexObjectVolume == null)
            {
                volumeInCubicMillimeter = volumeInCubicMillimeter / 1000;
                volumeUnit = VolumeUnit.CUBIC_CENTIMETER;
            }
            else if (volumeUnit == null && complexObjectVolume != null || volumeUnit == VolumeUnit.CUBIC_CENTIMETER)
            {
                volumeInCubicMillimeter = volumeInCubicMillimeter / 1000;
                complexObjectVolume.setVolumeUnit(VolumeUnit.CUBIC_CENTIMETER);
            }
            volumeMeasure = "V = " + df.format(volumeInCubicMillimeter) + " " + (volumeUnit == null ? "" : volumeUnit.getLabel());
        }
        else
        {
            float volPix = (float) thisVolumeProvider.getVolumeMeasure();
            // Truncated to two decimals rather than rounded: 123.4567 becomes 12345 hundredths, so
            // the text reads "V = 123.45 pix3".
            volPix = ((int) (volPix * 100)) / 100.0f;
            volumeMeasure = "V = " + volPix + " pix3";
        }

        // On first display the label is placed at the arrow point plus DEFAULT_GAP in x and minus
        // DEFAULT_GAP in y, scaled by getGapFactors; with a 512-pixel image an arrow at (100, 200)
        // puts the label at (130, 170) before computeVisiblePoint keeps it on screen.
        if (volumeLabel == null)
        {
            BasicObjectPoint arrowPosition = position;
            if (arrowPosition == null)
            {
                arrowPosition = thisVolumeProvider.getVolumeDefaultArrowPosition();
            }
            double[] gapFactors = getGapFactors();
            BasicObjectPoint volumePosition = new BasicObjectPoint(arrowPosition.getParams().getImagePoint().plus(new ImagePoint(DEFAULT_GAP * gapFactors[0], -DEFAULT_GAP * gapFactors[1])),
                    position.getComplexObject());
            computeVisiblePoint(volumePosition);
            volumeLabel = new BasicObjectLabel(volumePosition, arrowPosition, new String[]
            { volumeMeasure }, position.getComplexObject());
            // The label reports this tool's actions, and the arrow point is enabled and painted so
            // it can be grabbed.
            volumeLabel.addActionsProducer(this);
            arrowPosition.setEnabled(true);
            arrowPosition.getParams().setPainted(true);
        }
        else
        {
            volumeLabel.getParams().setLabelText(new String[]
            { volumeMeasure });
        }

        // The label joins basicObjects as a non-linked part, so copies duplicate it, and joins
        // volumeGroup as an independent member so it can be dragged on its own.
        if (!basicObjects.contains(volumeLabel))
        {
            addBasicObject(volumeLabel, false);
        }
        if (!volumeGroup.contains(volumeLabel))
        {
            volumeGroup.addIndependentBasicObject(volumeLabel);
        }
        return true;
    }

    /**
     * Recompute the visible point to be somewhere on the screen
     */
    protected void computeVisiblePoint(BasicObjectPoint position)
    {
        // Keeps a label on screen: the point is converted to screen pixels, raised to at least 0
        // horizontally and 20 vertically, converted back, then capped at the slice width and
        // height expressed in image coordinates. A point at screen (-15, 5) ends up at screen (0,
        // 20).
        if (currentImageSlice == null)
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Can't perform action, Complex Object has no associated image slice");
            return;
        }

        Point2D.Double screenPosition = computeDisplayPointWithComplexParams(position.getParams().getImagePoint().getX(), position.getParams().getImagePoint().getY(), currentImageSlice);
        Point2D.Float newPosition = computeRealPointWithComplexParams(Math.max(0d, screenPosition.getX()), Math.max(20d, screenPosition.getY()), currentImageSlice);
        position.getParams().getImagePoint().setX(newPosition.getX());
        position.getParams().getImagePoint().setY(newPosition.getY());
        Point2D.Float size = computeRealPointWithComplexParams(currentImageSlice.getWidth(), currentImageSlice.getHeight(), currentImageSlice);
        position.getParams().getImagePoint().setX(Math.min(size.getX(), position.getParams().getImagePoint().getX()));
        position.getParams().getImagePoint().setY(Math.min(size.getY(), position.getParams().getImagePoint().getY()));
    }



    // ----------- SHAPE CONTROL -----------------

    /**
     * Computes the sorted crossing coordinates of the closed polygon with the given axis (direction 0: abscissa,
     * direction 1: ordinate).
     */
    protected float[] crossSection(List<BasicObjectPoint> basicPoints, float axis, int direction)
    {
        // Works edge by edge around the closed polygon, joining the last point to the first. A
        // strict crossing adds the interpolated coordinate. When an edge ends exactly on the axis,
        // that vertex is added, following vertices on the axis are skipped, and if the polygon
        // comes back to the side it came from a second value is added, so a touch yields two
        // values and a pass-through yields one.
        List<Float> temp = new Vector<Float>();
        int first = 0;
        int second = 0;
        int numberOfPoints = basicPoints.size();

        while ((direction == 0 && basicPoints.get(first).getParams().getImagePoint().getX() == axis) || (direction == 1 && basicPoints.get(first).getParams().getImagePoint().getY() == axis))
        {
            first++ ;
        }
        // Example for the square (0,0), (4,0), (4,4), (0,4) with direction 0 and axis 2: the
        // bottom edge gives 0, the top edge gives 4, the vertical edges miss, so the result is [0,
        // 4]. POINT1_CROSS needs no branch because the previous edge already reported that vertex
        // as POINT2_CROSS.
        for (int i = 0; i < numberOfPoints; i++ )
        {
            first = i;
            second = (i + 1) % numberOfPoints;
            if (direction == 0)
            {
                CrossResult crossway = crossesXAxis(basicPoints.get(first).getParams().getImagePoint(), basicPoints.get(second).getParams().getImagePoint(), axis);
                if (crossway == CrossResult.MIDDLE_CROSS)
                {
                    double cross = crossPointXAxis(basicPoints.get(first).getParams().getImagePoint(), basicPoints.get(second).getParams().getImagePoint(), axis);
                    temp.add(new Float(cross));
                }
                if (crossway == CrossResult.POINT2_CROSS)
                {
                    temp.add(new Float(basicPoints.get(second).getParams().getImagePoint().getY()));
                    int next = (second + 1) % numberOfPoints;
                    // i is advanced past the skipped vertices so their edges are not tested a
                    // second time.
                    i++ ;
                    while (basicPoints.get(next).getParams().getImagePoint().getX() == axis)
                    {
                        next = (next + 1) % numberOfPoints;
                        i++ ;
                    }
                    if ((basicPoints.get(first).getParams().getImagePoint().getX() > axis && basicPoints.get(next).getParams().getImagePoint().getX() > axis)
                            || (basicPoints.get(first).getParams().getImagePoint().getX() < axis && basicPoints.get(next).getParams().getImagePoint().getX() < axis))
                    {
                        // The remainder of a negative number stays negative in Java, hence the
                        // correction; next equal to 0 maps to the last point.
                        int offset = (next - 1) % numberOfPoints;
                        if (offset < 0)
                        {
                            offset += numberOfPoints;
                        }
                        temp.add(new Float(basicPoints.get(offset).getParams().getImagePoint().getY()));
                    }
                }
            }
            else if (direction == 1)
            {
                CrossResult crossway = crossesYAxis(basicPoints.get(first).getParams().getImagePoint(), basicPoints.get(second).getParams().getImagePoint(), axis);
                if (crossway == CrossResult.MIDDLE_CROSS)
                {
                    double cross = crossPointYAxis(basicPoints.get(first).getParams().getImagePoint(), basicPoints.get(second).getParams().getImagePoint(), axis);
                    temp.add(new Float(cross));
                }
                if (crossway == CrossResult.POINT2_CROSS)
                {
                    temp.add(new Float(basicPoints.get(second).getParams().getImagePoint().getX()));
                    int next = (second + 1) % numberOfPoints;
                    i++ ;
                    while (basicPoints.get(next).getParams().getImagePoint().getY() == axis)
                    {
                        next = (next + 1) % numberOfPoints;
                        i++ ;
                    }
                    if ((basicPoints.get(first).getParams().getImagePoint().getY() > axis && basicPoints.get(next).getParams().getImagePoint().getY() > axis)
                            || (basicPoints.get(first).getParams().getImagePoint().getY() < axis && basicPoints.get(next).getParams().getImagePoint().getY() < axis))
                    {
                        int offset = (next - 1) % numberOfPoints;
                        if (offset < 0)
                        {
                            offset += numberOfPoints;
                        }
                        temp.add(new Float(basicPoints.get(offset).getParams().getImagePoint().getX()));
                    }
                }
            }
        }
        // An odd count is only reported on standard output; the values are still returned, sorted
        // by LayerUtilities.
        if (temp.size() % 2 != 0)
        {
            System.out.println("ObjectCurve.crossSection: uneven number of crossing points");
        }
        return LayerUtilities.sortFloatObjectVectorToFloatArray(temp);
    }

    /**
     * Determines if the line between p1 and p2 cross the abscissa axis xaxis. The cross might be exactly one of the end
     * points.
     * 
     * @param p1 point 1
     * @param p2 point 2
     */
    protected static CrossResult crossesXAxis(ImagePoint p1, ImagePoint p2, float xaxis)
    {
        // Tests the vertical line x = xaxis. Exact equality is used, so p1 on the line wins over
        // p2; otherwise the line must lie strictly between the two x values. Null points give
        // NO_CROSS.
        if (p1 == null || p2 == null)
        {
            return CrossResult.NO_CROSS;
        }
        if (p1.getX() == xaxis)
        {
            return CrossResult.POINT1_CROSS;
        }
        if (p2.getX() == xaxis)
        {
            return CrossResult.POINT2_CROSS;
        }
        if ((p1.getX() < xaxis && xaxis < p2.getX()) || (p2.getX() < xaxis && xaxis < p1.getX()))
        {
            return CrossResult.MIDDLE_CROSS;
        }
        return CrossResult.NO_CROSS;
    }

    /**
     * Determines if the line between p1 and p2 cross the ordinate axis yaxis. The cross might be exactly one of the end
     * points.
     * 
     * @param p1 point 1
     * @param p2 point 2
     */
    protected static CrossResult crossesYAxis(ImagePoint p1, ImagePoint p2, float yaxis)
    {
        // Same test against the horizontal line y = yaxis, with the same precedence of p1 over p2.
        if (p1 == null || p2 == null)
        {
            return CrossResult.NO_CROSS;
        }
        if (p1.getY() == yaxis)
        {
            return CrossResult.POINT1_CROSS;
        }
        if (p2.getY() == yaxis)
        {
            return CrossResult.POINT2_CROSS;
        }
        if ((p1.getY() < yaxis && yaxis < p2.getY()) || (p2.getY() < yaxis && yaxis < p1.getY()))
        {
            return CrossResult.MIDDLE_CROSS;
        }
        return CrossResult.NO_CROSS;
    }

    /** Determines where the line between p1 and p2 cross the abscissa axis xaxis. */
    protected static double crossPointXAxis(ImagePoint p1, ImagePoint p2, float xaxis)
    {
        // Returns y on the line through p1 and p2 at x = xaxis: for (2,5) and (6,9), a = 1 and b =
        // 3, so x = 4 gives 7. crossSection calls it only after a MIDDLE_CROSS, which guarantees
        // different x values; null points give 0.
        if (p1 == null || p2 == null)
        {
            return 0;
        }
        double a = (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
        double b = (p2.getX() * p1.getY() - p1.getX() * p2.getY()) / (p2.getX() - p1.getX());
        return a * xaxis + b;
    }

    /** Determines where the line between p1 and p2 cross the ordinate axis yaxis. */
    protected static double crossPointYAxis(ImagePoint p1, ImagePoint p2, float yaxis)
    {
        // Returns x on the line through p1 and p2 at y = yaxis: for (1,0) and (5,4), a = 1 and b =
        // 1, so y = 2 gives 3.
        if (p1 == null || p2 == null)
        {
        	return 0;
        }
        double a = (p2.getX() - p1.getX()) / (p2.getY() - p1.getY());
        double b = (p1.getX() * p2.getY() - p2.getX() * p1.getY()) / (p2.getY() - p1.getY());
        return a * yaxis + b;
    }

    protected void updateRegionForMeasure()
    {
        // Nothing is searched once a required calibration region is set; a region found
        // automatically earlier can be replaced by the search below.
        if (usRegionCalibrationModule != null && usRegionRequired) {
            return;
        }
        // The concrete tool supplies the points that must lie in the region; with none, no search
        // runs.
        List<ImagePoint> imagePoints = getReferenceImagePointsForRegion();
        if (imagePoints == null || imagePoints.size() == 0) {
            return;
        }
        // Filter with only the physical units set: a module qualifies when both its unit
        // directions equal CM, whatever its format and data type.
        USSupportedRegion supportedRegion = new USSupportedRegion(null, null, USRegionCalibrationModule.PhysicalUnitDirection.CM,
                USRegionCalibrationModule.PhysicalUnitDirection.CM);
        if (currentImageSlice == null)
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Can't perform action, Complex Object has no associated image slice");
            return;
        }
        List<USRegionCalibrationModule> RCMs = currentImageSlice.getDicomImage().getUSRegionCalibrationModules();
        boolean regionSupported;
        for (USRegionCalibrationModule RCM : RCMs) {
            regionSupported = (supportedRegion.getRegionFormat() == null || RCM.getRegionFormat() == supportedRegion.getRegionFormat())
                && (supportedRegion.getRegionDataType() == null || RCM.getRegionDataType() == supportedRegion.getRegionDataType())
                && (supportedRegion.getPhysicalUnitXDirection() == null || RCM.getPhysicalUnitXDirection() == supportedRegion.getPhysicalUnitXDirection())
                && (supportedRegion.getPhysicalUnitYDirection() == null || RCM.getPhysicalUnitYDirection() == supportedRegion.getPhysicalUnitYDirection());
            // The first qualifying module that contains every reference point is stored as not
            // required, so a later call may switch to another region.
            if (regionSupported && areInRegion(imagePoints, RCM.getRegion())) {
                setUSRegionCalibrationModule(RCM,false);
                return;
            }
        }
    }

    protected List<ImagePoint> getReferenceImagePointsForRegion() {
        // Returns null in this class, which makes updateRegionForMeasure return before any search.
        return null;
    }


    public boolean isStorable()
    {
        return storable;
    }

    public void setStorable(boolean storable)
    {
        this.storable = storable;
    }

    /**
     * Toggles bold drawing for all tools of this msobject (if available).
     */
    public void doBoldDrawingAction()
    {
        if (currentImageSlice == null)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Can't perform action, Complex Object has no associated image slice");
            }
            return;
        }

        // Toggles between NORMAL and BOLD based on this tool's current style, with any other style
        // becoming NORMAL. The new style is written to every tool of the multi-slice object, or to
        // this tool alone when it has none.
        ComplexObjectParams.ComplexObjectWidthStyle newWidthStyle = ComplexObjectParams.ComplexObjectWidthStyle.NORMAL;
        if (getObjectOverlayParams().getWidthStyle() == ComplexObjectParams.ComplexObjectWidthStyle.NORMAL)
        {
            newWidthStyle = ComplexObjectParams.ComplexObjectWidthStyle.BOLD;
        }
        List<ComplexObject> complexObjects = getComplexObjectsInMultiSliceObject(getMultiSliceObject());
        for (ComplexObject complexObject : complexObjects)
        {
            complexObject.getObjectOverlayParams().setWidthStyle(newWidthStyle);
        }
        repaintSlices();
    }




    @Override
    public ComplexObject copy(MultiSliceObject msobj)
    {
        // Copies onto the same image as this tool.
        return copy(msobj, getParams().getObjectReferences().getDicomImage());
    }

    /**
     * Duplicate the current object with new references.
     */
    public ComplexObject copy(MultiSliceObject msobj, dicomImage di)
    {
        return copy(msobj, di, true);
    }

    protected ComplexObject initializeCopy(MultiSliceObject msobj, dicomImage di)
    {
        // newComplexObject supplies an empty instance of the concrete type. The params copy is
        // rebound to di before setReference, so the copy is attached to the target image; the
        // calibration module is shared by reference, and copyData is called last.
        ComplexObject copyComplexObject = newComplexObject();
        copyComplexObject.setStorable(storable);

        // Set the complex object parameters
        ComplexObjectParams paramsCopy = this.getParams().getCopy();
        paramsCopy.getObjectReferences().setDicomImage(di);

        copyComplexObject.setParams(paramsCopy);
        copyComplexObject.renderingStrategies = this.renderingStrategies;

        // Add the complex object to the MSObject
        copyComplexObject.setReference(paramsCopy.getObjectReferences(), msobj);
        copyComplexObject.usRegionCalibrationModule = this.usRegionCalibrationModule;
        copyComplexObject.usRegionRequired = this.usRegionRequired;
        copyData(copyComplexObject);
        return copyComplexObject;
    }

    /**
     * Returns a copy of this complexObject with new image slice reference...
     */
    public ComplexObject copy(MultiSliceObject msobj, dicomImage di, boolean storable)
    {
        ComplexObject copyComplexObject = initializeCopy(msobj, di);

        // Parts marked as linked are skipped; every other part copies itself into the new tool,
        // using this tool's current slice.
        for (BasicObject basicObject : basicObjects)
        {
            if (!linkedBasicObjects.contains(basicObject))
            {
                basicObject.getCopyAndAddToOverlay(copyComplexObject, currentImageSlice);
            }
        }
        return copyComplexObject;
    }

    /**
     * Returns an empty complex object, ready to be completed with basicObjects.
     */
    public abstract ComplexObject newComplexObject();

    @Override
    public boolean isEnabled()
    {
            // True only when every part is enabled; a tool with no parts counts as enabled because
            // allMatch is true on an empty stream.
            return basicObjects.stream().allMatch(o -> o.isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        for (BasicObject obj : basicObjects)
        {
            obj.setEnabled(enabled);
        }
    }





    public DefaultEventProducer getEventProducer()
    {
        return eventProducer;
    }

    @Override
    public void removeMe()
    {
        // Removal sequence: parts, groups and listeners go first, then the record is flagged
        // deleted, selection is cleared, a RemoveMeasureEvent is sent on the slice, attached tools
        // are deleted unless the layer is clearing everything, the parent removal runs, and
        // finally viewer actions are re-evaluated.
        doDeleteMe(); // first delete attached objects

        MeasureDataModel dm = getDataModel();
        
        
        if (dm != null)
        {
        	// The record is marked with "1"; initiateMeasureDataModel writes "0" for a live
        	// record.
        	getDataModel().setDeleted("1");
        }
        
        setSelected(false);
        if (currentImageSlice != null)
        {
            currentImageSlice.getEventProducer().fireEvent(new RemoveMeasureEvent(this));
        }
        // While the layer deletes all its objects, attached tools are not deleted from here.
        if (getImageLayer() != null && !getImageLayer().isDeletingAllObjects())

        {
            for (ComplexObject addedComplexObject : addedComplexObjects)
            {
                addedComplexObject.doDeleteAction();
            }
        }
        super.removeMe();
        if (isActionReevaluationNeeded() && currentImageSlice != null && currentImageSlice.getImageSliceViewer() != null)
        {
            currentImageSlice.getImageSliceViewer().getActions().reevaluateEnabledActions();
        }
    }

    protected boolean isActionReevaluationNeeded()
    {
        // Returns true here; when true, removeMe asks the viewer to re-evaluate which actions are
        // enabled.
        return true;
    }

    /**
     * Inherits ObjectOverlay method: creates the missing basic object actors on the image slice.
     */
    @Override
    public void paint(Graphics g, ImageSlice imageSlice, boolean isLabelsDisplayed)
    {
        // Painting here only makes sure actors exist on the slice for the current parts.
        createBasicObjectActorsOnImageSlice(imageSlice);
    }


    /**
     * Let this complex object know another complexObject which must be handled when it moves, is deleted...
     */
    public void addComplexObject(ComplexObject complexObject)
    {
        // The attached tool takes this tool's color at once; duplicates are not filtered.
        addedComplexObjects.add(complexObject);
        complexObject.changeColorOfAllBasicObjects(getColor());
    }

    List<ComplexObject> getAddedComplexObjects()
    {
        return addedComplexObjects;
    }

    /**
     * Returns the basic objects added as linked ones; these are not copied with this complex object.
     */
    protected List<BasicObject> getLinkedBasicObjects()
    {
        return linkedBasicObjects;
    }

    /**
     * @return a ComplexObjectVolume containing this complexObject
     */
    public ComplexObjectVolume getComplexObjectVolume()
    {
        return complexObjectVolume;
    }

    /**
     * Sets a ComplexObjectVolume containing this complexObject.
     */
    public void setComplexObjectVolume(ComplexObjectVolume thisComplexObjectVolume)
    {
        // The listener is removed only when clearing the reference; setting a new volume adds the
        // listener there and leaves it on the previous one, where the identity check in
        // complexObjectVolumeListener ignores its delete.
        if (thisComplexObjectVolume == null && complexObjectVolume != null)
        {
            complexObjectVolume.getEventProducer().removeEventListener(complexObjectVolumeListener);
        }
        this.complexObjectVolume = thisComplexObjectVolume;
        if (complexObjectVolume != null)
        {
            complexObjectVolume.getEventProducer().addEventListener(complexObjectVolumeListener);
        }
    }



    public boolean isDeleteFromAction()
    {
        return deleteFromAction;
    }

    public void setDeleteFromAction(boolean deleteFromAction)
    {
        this.deleteFromAction = deleteFromAction;
    }

    public MoveGroup getDefaultMoveGroup()
    {
        return defaultMoveGroup;
    }



    @Override
    protected List<dicomImage.PostProcessingType> computeAllPostProcessings(ImageSlice imageSlice)
    {
        // Empty list when the slice, its parameters or this tool's params are missing. A tool
        // created on a horizontally flipped image gets FLIP_HORIZONTAL appended to the slice's
        // post-processings.
        if (imageSlice != null && imageSlice.getSliceParam() != null && getParams() != null)
        {
            List<dicomImage.PostProcessingType> allPostProcessings = imageSlice.getSliceParam().getAllPostProcessings();
            if (getParams().isCreatedOnHorizontallyFlippedImage())
            {
                allPostProcessings.add(dicomImage.PostProcessingType.FLIP_HORIZONTAL);
            }
            return allPostProcessings;
        }
        return new ArrayList<dicomImage.PostProcessingType>();
    }

    public ScreenPoint toScreenPoint(ImagePoint imagePoint, ImageSlice imageSlice)
    {
        Point2D.Double displayedPoint = computeDisplayPointWithComplexParams(imagePoint.getX(), imagePoint.getY(), imageSlice);
        return new ScreenPoint(displayedPoint.getX(), displayedPoint.getY());
    }

    public ImagePoint toImagePoint(ScreenPoint screenPoint, ImageSlice imageSlice)
    {
        // The result is the image point held by a temporary BasicObjectPoint built on this tool,
        // not the raw converted coordinates.
        Point2D.Float realPoint = computeRealPointWithComplexParams(screenPoint.getX(), screenPoint.getY(), imageSlice);
        BasicObjectPoint bPoint = new BasicObjectPoint(new ImagePoint(realPoint.getX(), realPoint.getY()), this);
        return bPoint.getParams().getImagePoint();
    }

    public ImagePoint toImagePoint(Point3D point)
    {
        ImagePoint convertedPoint = null;

        PatientAxes patientAxes = null;
        // Patient axes come from the calibration module when one is set, else from the image
        // references; any failure is logged and leaves the axes null, which later yields a null
        // result for non-image points.
        try
        {
            if (this.usRegionCalibrationModule != null)
            {
                patientAxes = usRegionCalibrationModule.getPatientAxes();
            }
            else
            {
                patientAxes = getObjectOverlayParams().getObjectReferences().getAxes();
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error while retrieving patient axes: " + point, e);
            // continue
        }

        // An ImagePoint is returned as it is. Other points go through the axes to voxel
        // coordinates: a RegionPoint is then shifted by the region origin and needs the
        // calibration module, while a PatientPosition3D uses the voxel x and y. Any other type, or
        // a missing voxel, returns null.
        if (point instanceof ImagePoint)
        {
            convertedPoint = (ImagePoint) point;
        }
        else
        {
            VoxelPosition3D voxelPosition3D = null;
            if (patientAxes != null)
            {
                voxelPosition3D = patientAxes.computeVoxelPosition3D(point);
            }
            if (voxelPosition3D != null)
            {
                if (point instanceof RegionPoint)
                {
                    if (this.usRegionCalibrationModule != null)
                    {
                        double imagePointX = voxelPosition3D.getX() + this.usRegionCalibrationModule.getRegionLocationMinX0();
                        double imagePointY = voxelPosition3D.getY() + this.usRegionCalibrationModule.getRegionLocationMinY0();
                        convertedPoint = new ImagePoint(imagePointX, imagePointY);
                    }
                    else
                    {
                        LOGGER.warn("Region point cannot be converted due to missing US region calibration module: " + point);
                    }
                }
                else if (point instanceof PatientPosition3D)
                {
                    convertedPoint = new ImagePoint(voxelPosition3D.getX(), voxelPosition3D.getY());
                }
            }
        }
        return convertedPoint;
    }

    public Point3D buildContextualPoint(ImagePoint imagePoint)
    {
        // Region coordinates when a calibration module is set, patient coordinates otherwise;
        // toImagePoint converts either back.
        if (this.usRegionCalibrationModule != null)
        {
            return toRegionPoint(imagePoint);
        }

        return toPatientPosition3D(imagePoint);
    }

    public RegionPoint toRegionPoint(ImagePoint imagePoint)
    {
        return toRegionPoint(this.usRegionCalibrationModule, imagePoint);
    }

    public static RegionPoint toRegionPoint(USRegionCalibrationModule usRegionCalibrationModule, ImagePoint imagePoint)
    {
        // Inverse of the RegionPoint branch of toImagePoint: with a region origin at (100, 50),
        // image point (130, 80) becomes voxel (30, 30, 0) before the patient axes convert it. A
        // null point or module gives null.
        if (imagePoint == null)
        {
            return null;
        }

        if (usRegionCalibrationModule == null)
        {
            LOGGER.warn("Image point cannot be converted to region point due to missing US region calibration module: " + imagePoint);
            return null;
        }

        double regionX = imagePoint.getX() - usRegionCalibrationModule.getRegionLocationMinX0();
        double regionY = imagePoint.getY() - usRegionCalibrationModule.getRegionLocationMinY0();

        PatientAxes patientAxes = usRegionCalibrationModule.getPatientAxes();
        RegionPoint regionPoint = patientAxes.computeRegionPoint(new VoxelPosition3D(regionX, regionY, 0));

        return regionPoint;
    }

    public PatientPosition3D toPatientPosition3D(ImagePoint imagePoint)
    {
        // A viewer showing exactly two studies counts as fusion; there the image computes the
        // position itself, otherwise the voxel goes through the calibration axes or the reference
        // axes.
        final boolean inFusionViewer = getImageSlice() != null && getImageSlice().getImageSliceViewer() != null && getImageSlice().getImageSliceViewer().getDisplayedStudies() != null
                && getImageSlice().getImageSliceViewer().getDisplayedStudies().size() == 2;
        PatientPosition3D patientPosition3D;
        if (inFusionViewer)
        {
            patientPosition3D = getImageSlice().getDicomImage().computePatientPosition(imagePoint, this.usRegionCalibrationModule);
        }
        else
        {
            PatientAxes patientAxes = this.usRegionCalibrationModule != null ? usRegionCalibrationModule.getPatientAxes() : getObjectOverlayParams().getObjectReferences().getAxes();
            patientPosition3D = patientAxes.computePatientPosition(new VoxelPosition3D(imagePoint.getX(), imagePoint.getY(), 0));
        }
        return patientPosition3D;
    }

    private boolean isAllSlicesAction()
    {
        return allSlicesAction;
    }

    private void setAllSlicesAction(boolean allSlicesAction)
    {
        this.allSlicesAction = allSlicesAction;
    }

    protected void finishDistance(BasicObjectDistance relatedDistance)
    {
        // Extremities are adapted only for LINES and POINT_LINE distances, always before
        // adaptSegment runs.
        if (relatedDistance.getParams().getType() == BasicObjectDistanceParams.BasicObjectDistanceType.LINES
                || relatedDistance.getParams().getType() == BasicObjectDistanceParams.BasicObjectDistanceType.POINT_LINE)
        {
            relatedDistance.adaptDistanceExtremities();
        }
        relatedDistance.adaptSegment();
        // Arrow is put on the arrowLineExtremity.

        if (relatedDistance.getParams().isDisplayedArrow())
        {
            relatedDistance.setFirstArrowExtremity(relatedDistance.getParams().getArrowLineExtremity());
        }
    }

    protected void finishDistance(BasicObjectPerpendicularLine relatedDistance)
    {
        relatedDistance.adaptPerpendicularLine();
    }

    public MeasureDataModel getDataModel()
    {
        // Always null in this class and independent of the dataModel field; doDeleteAction,
        // removeMe and setDisplayVolumeLabel take their record branches only when an override
        // returns a record.
        return null;
    }

    /**
     * 
     * @param dataModel
     */
    public void initiateMeasureDataModel(MeasureDataModel dataModel)
    {
        try
        {
            // Writes into the given model, which shadows the dataModel field. An unsaved model is
            // recorded first, even when the slice is missing and the method stops right after.
            if (!dataModel.getIsSaved())
            {
                recordMeasure(dataModel.getType().getLabel());
            }
            if (currentImageSlice == null)
            {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Can't perform action, Complex Object has no associated image slice");
                return;
            }

            // In the fusion case the element id comes from the displayed study, and a second slice
            // model built from the fusion image is stored at index 2.
            dicomImage currentDicomImage = getCurrentDicomImage();
            dicomImage fusionDicomImage = getFusionDicomImage();

            // Pixel Spacing
            PatientPosition3D pixelSize = currentImageSlice.getImageSliceViewer().getPixelSize();

        	// User
            String userLogin = null;
            String userId = null;
            // User fields stay null when no current user is available.
            if (thisLorratecApplication.getCurrentUserInstance() != null)
            {
                userLogin = thisLorratecApplication.getCurrentUserInstance().getLogin();
                userId = thisLorratecApplication.getCurrentUserInstance().getId();
            }

            // SOP ID
            String currentElId = currentDicomImage.getRealDicomStudy().getId();
            if (fusionDicomImage != null) {
                currentElId = currentImageSlice.getCurrentDisplayedStudy().getDicomStudy().getId();
            }

            // Slice
            SliceModel sliceModel = currentDicomImage.buildSliceModel(currentElId, pixelSize, usRegionCalibrationModule);
            dataModel.setSlice(sliceModel, 1);
            if (fusionDicomImage != null) {
                SliceModel fusionSliceModel = fusionDicomImage.buildSliceModel(currentElId, pixelSize, usRegionCalibrationModule);
                dataModel.setSlice(fusionSliceModel, 2);
            }
            dataModel.setSlicePosition(currentDicomImage.buildSlicePositionString());

            // User
            dataModel.setUserLogin(userLogin);
            dataModel.setUserId(userId);

            dataModel.setDeleted("0");
            dataModel.setName("");
            dataModel.setDescription("");

            //Patient
            Patient patient = this.currentImageSlice.getImageSliceViewer().getCurrentEm().getPatient();
            if(patient != null)
                dataModel.setPatient(patient.getKey(), patient.getLastName(), patient.getFirstName(), patient.getBirthDate(),
                    patient.getSex() != null ? patient.getSex().getDicomEquivalent() : null);

            // MPR
            if (isViewer3D())
            {
                dataModel.setDimension(3);
                dataModel.setImageOrientation(currentImageSlice.getCurrentDisplayedImage().getDicomImage().getDicomHeader().getTLV(0x200037).getValueAsString());
                dataModel.setPatientAxes(currentImageSlice.getVoxelResliceAxes().getArrayCopy());
                dataModel.setMprLayout(currentImageSlice.getImageSliceViewer().getWorkspaceId());
                dataModel.setMprSliceName(currentImageSlice.getMprId());
                dataModel.setFocusPoint(currentImageSlice.getImageSliceViewer().getFocusPoint());
            }
            else
            {
                dataModel.setDimension(2);
                dataModel.setImageOrientation(currentDicomImage.getDicomHeader().getTLV(0x200037).getValueAsString());
            }
            // The image position is always read from the slice's displayed image, in both viewer
            // types.
            dataModel.setImagePosition(currentImageSlice.getCurrentDisplayedImage().getDicomImage().getDicomHeader().getTLV(0x200032).getValueAsString());

            // Patient axes
            PatientAxes effectivePatientAxes = this.usRegionCalibrationModule != null ? usRegionCalibrationModule.getPatientAxes() : getObjectOverlayParams().getObjectReferences().getAxes();
            if (effectivePatientAxes != null)
            {
                dataModel.setAxes(effectivePatientAxes.getArrayCopy());
            }

            // Marks the measure as being updated before the region id is stored.
            measureisBeingUpdated = true;

            if (usRegionCalibrationModule != null)
            {
                dataModel.setUsRegionId(usRegionCalibrationModule.getIndex());
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed, so the model may be left partly filled.
            LOGGER.error(e.getMessage(), e);
        }
    }


    /**
     * Retrieve the instance of {@link dicomImage} describing the image in which the measure was drawn.
     *
     * @return
     */
    private dicomImage getCurrentDicomImage()
    {
        // In the 3D viewer the reference image is the one among the viewer's current images
        // closest to its focus point; otherwise it is the slice's own image.
        if (isViewer3D())
        {
            final dicomStudy dicomStudyOfViewer = this.currentImageSlice.getImageSliceViewer().getDicomStudy();
            final dicomImage[] currentDicomImages = this.currentImageSlice.getImageSliceViewer().getCurrentDicomImages()
                .stream().toArray(dicomImage[]::new);
            // closest displayed image to the focus point
            return dicomStudyOfViewer.getClosestDicomImage(this.currentImageSlice.getImageSliceViewer().getDefaultImageSlice().getImageSliceViewer().getFocusPoint(),
                currentDicomImages);
        }

        return this.currentImageSlice.getDicomImage();
    }

    private dicomImage getFusionDicomImage() {
        // The second displayed image is taken as the fusion image; null when only one image is
        // shown.
        if (currentImageSlice.getDisplayedImages().size() > 1 && currentImageSlice.getDisplayedImages().get(1) != null) {
            return (currentImageSlice.getDisplayedImages().get(1)).getDicomImage();
        }
        return null;
    }

    public void refreshDataModelCalibrationInfo()
    {
        // Patient axes
        if(dataModel == null)
            return;

        // Works on the dataModel field and does nothing without it. Axes are refreshed first, then
        // each stored slice model receives only the spacing and calibration values of a freshly
        // built model; other slice data stay as stored.
        PatientAxes effectivePatientAxes = this.usRegionCalibrationModule != null ? usRegionCalibrationModule.getPatientAxes() : getObjectOverlayParams().getObjectReferences().getAxes();
        if (effectivePatientAxes != null)
            dataModel.setAxes(effectivePatientAxes.getArrayCopy());

        SliceModel sliceModel = dataModel.getSliceAt(1);
        // A slice at index 2 exists only for fusion measures.
        SliceModel fusionSliceModel = (dataModel.getSlices() != null && dataModel.getSlices().size() > 1) ? dataModel.getSliceAt(2) : null;
        String currentElId = null;
        final ImageSliceViewer imageSliceViewer = this.currentImageSlice !=  null ? this.currentImageSlice.getImageSliceViewer() : null;
        final PatientPosition3D pixelSize = imageSliceViewer != null ? imageSliceViewer.getPixelSize() : null;

        if (sliceModel != null)
        {

        	dicomImage currentDicomImage = getCurrentDicomImage();
            // A missing image or study stops the refresh before the fusion slice and before focus
            // is called.
            if(currentDicomImage == null || currentDicomImage.getRealDicomStudy() == null)
                return;

        	currentElId =   currentDicomImage.getRealDicomStudy().getId();
        	if (fusionSliceModel != null ){
        		currentElId = currentImageSlice.getCurrentDisplayedStudy().getDicomStudy().getId();
        	}

        	SliceModel workSliceModel = null;

            try
            {
                workSliceModel = currentDicomImage.buildSliceModel(currentElId, pixelSize, usRegionCalibrationModule);
            }
            catch (Exception e)
            {
               LOGGER.error("Exception while building the work slice model", e);
            }
            copySliceModelSpacings(workSliceModel, sliceModel);
        }

        if (fusionSliceModel != null){
        	dicomImage fusionDicomImage = getFusionDicomImage();
        	// The element id is taken from the displayed study when no main slice model was
        	// present.
        	if ( currentElId == null){
        		currentElId = currentImageSlice.getCurrentDisplayedStudy().getDicomStudy().getId();
        	}
        	SliceModel workSliceModel = null;

            try
            {
                workSliceModel = fusionDicomImage.buildSliceModel(currentElId, pixelSize, usRegionCalibrationModule);
            }
            catch (Exception e)
            {
               LOGGER.error("Exception while building the work fusion slice model", e);
            }
            copySliceModelSpacings(workSliceModel, fusionSliceModel);
        }
        // Ends by marking the measure as being updated.
        focus();
    }

    private static void copySliceModelSpacings(SliceModel source, SliceModel target)
    {
        // Nothing is copied when either model is missing; series spacing and calibration are
        // copied only when both models have a series.
        if (target == null || source == null)
        {
            return;
        }
        target.setPixelSpacing(source.getPixelSpacing());
        target.setCalibrated(source.isCalibrated());
        SerieModel sourceSerieModel = source.getSerie();
        SerieModel targetSerieModel = target.getSerie();
        if(targetSerieModel != null)
        {
            if(sourceSerieModel != null)
            {
                targetSerieModel.setVoxelSpacing(sourceSerieModel.getVoxelSpacing());
                targetSerieModel.setCalibrated(sourceSerieModel.isCalibrated());
            }
        }

    }

    /**
     * Update measure and fire a new measure event.
     *
     * @param highLight highlights measure on viewport after edition
     */
    public void measureCompleted(boolean highLight)
    {
        // Fires only for a storable tool with a bound record and a current slice; the calibration
        // is refreshed before the NewMeasureEvent so listeners see current spacing.
        if (isStorable() && dataModel != null && currentImageSlice != null)
        {
            refreshDataModelCalibrationInfo();

            currentImageSlice.getEventProducer().fireEvent(new NewMeasureEvent(this, highLight, getImageSlice().getImageSliceViewer()));
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Measure completed => fire new Measure event !");

        }
    }

    /**
     * Force update measure
     */
    public void forceUpdateMeasure()
    {
        // Same as measureCompleted without highlighting the measure.
        measureCompleted(false);
    }

    /**
     * Set if Measure is changing state, meaning update is not complete.
     */
    public void setMeasureBeingUpdated(boolean value)
    {
        measureisBeingUpdated = value;
    }

    /**
     * Used to record complexObjects when drawn
     *
     * @param label String used to distinguish specific tools
     */
    protected void recordMeasure(String label)
    {
        if (currentImageSlice != null)
        {
            // Recorded under the "Tools" category with the label passed in.
            currentImageSlice.getEventProducer().fireEvent(new RecordedItemEvent("Tools", label));
        }

    }

    public void setSelected(boolean value)
    {
        // Parts are updated only on a real change; selecting, even when already selected, clears
        // the silent flag.
        if (selected != value)
        {
            for (BasicObject obj : getBasicObjects())
            {
                obj.setSelected(value);
            }
        }
        if (value)
        {
            silentSelected = false;
        }
        selected = value;
    }

    public void setSilentSelected(boolean value)
    {
        // elements are not selected !
        MeasureManager.getInstance().silentSelect(this);
        // MeasureManager is notified on every call, including when value is false; both flags then
        // take the value.
        selected = value;
        silentSelected = value;
    }

    /**
     * DataModel and ComplexObject are "linked".
     * Marks the measure as being updated.
     */
    public void focus()
    {
        // Only sets the flag; nothing is repainted or fired.
        measureisBeingUpdated = true;
    }



    /**
     * Copies the current color to the data model.
     */
    public void updateColor()
    {
        // Stored as "r,g,b" in decimal, so pure red is "255,0,0"; alpha is not stored.
        String color = getColor().getRed() + "," +  getColor().getGreen() + "," +  getColor().getBlue();
        if(dataModel != null)
            dataModel.setColorRGB(color);
    }

    public void updateDataModelHideInOut()
    {

    }

    /**
     * Update points if changes.
     */
    public void updateElements()
    {

    }

    /**
     * Update display on SOP Instance.
     */
    public void displayOnSlices(List<String> sops)
    {
        // Each part decides its own visibility from the SOP list.
        for (BasicObject basicObject : basicObjects)
        {
            basicObject.getParams().displayOnSlices(sops);
        }
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean isSilentSelected()
    {
        return silentSelected;
    }

    public void setColorWithoutPropagate(Color color)
    {
        // Stores the color, applies it through the parent and refreshes the measure without firing
        // a color event; measureCompleted itself fires only for a storable, bound tool on a slice.
        this.currentColor = color;
        super.setColor(color);
        measureCompleted(false);
    }

    @Override
    public void setColor(Color color)
    {
        // A null color throws NullPointerException at equals; an unchanged color does nothing, so
        // no duplicate color events are fired.
        if (!color.equals(currentColor))
        {
            setColorWithoutPropagate(color);
            eventProducer.fireEvent(new ComplexObjectEvent.ComplexObjectEventColorChange(this));
        }
    }

    /**
     * Returns the boolean for the large thickness behaviour.<BR>
     * If false, behaves as classical thin-thick behaviour depending on the activated tool or not.<BR>
     * <BR>
     * If true, thickness is always large for ellipses and rectangles.
     */
    public boolean isLargeThickness()
    {
        return largeThickness;
    }

    /**
     * Sets the boolean for the large thickness behaviour.<BR>
     * If false, behaves as classical thin-thick behaviour depending on the activated tool or not.<BR>
     * <BR>
     * If true, thickness is always large for ellipses and rectangles.
     */
    public void setLargeThickness(boolean largeThickness)
    {
        this.largeThickness = largeThickness;
    }

    /**
     * Sets the ratio between the thin and thick thicknesses when displayed as a large ROI.<BR>
     */
    public void setRatioLargeThickness(float ratioLargeThickness)
    {
        this.ratioLargeThickness = ratioLargeThickness;
    }

    /**
     * Gets the ratio between the thin and thick thicknesses when displayed as a large ROI.<BR>
     */
    public float getRatioLargeThickness()
    {
        return ratioLargeThickness;
    }

    /**
     * Set the {@link USRegionCalibrationModule} for this {@link ComplexObject}, marked as required.
     * 
     * @param usRegionCalibrationModule
     */
    public void setUSRegionCalibrationModule(USRegionCalibrationModule usRegionCalibrationModule)
    {
        setUSRegionCalibrationModule(usRegionCalibrationModule, true);
    }

    public void setUSRegionCalibrationModule(USRegionCalibrationModule usRegionCalibrationModule, boolean usRegionRequired)
    {
        // Null is ignored, so an existing module cannot be cleared here. A module on a spatial
        // plane switches the display unit to "mm" and any other to "pix", which decides the volume
        // text in displayVolumeMeasure.
        if (usRegionCalibrationModule == null)
        {
            return;
        }
        this.usRegionCalibrationModule = usRegionCalibrationModule;
        this.usRegionRequired = usRegionRequired;

        final boolean isInMillimeters = usRegionCalibrationModule.isSpatialPlane();
        getObjectOverlayParams().setMeasureDisplayUnit(isInMillimeters ? "mm" : "pix");

        if (this.usRegionCalibrationModule != null && dataModel != null)
        {
            dataModel.setUsRegionId(usRegionCalibrationModule.getIndex());
        }
    }

    /**
     * Get the current {@link USRegionCalibrationModule} if present.
     * 
     * @return
     */
    public USRegionCalibrationModule getUSRegionCalibrationModule()
    {
        return usRegionCalibrationModule;
    }

    public boolean isInsideImage(ImagePoint imagePointTested)
    {
        // False when references, point or image are missing; otherwise the point is tested against
        // getRegion of the referenced image.
        if (getObjectOverlayParams().getObjectReferences() == null || imagePointTested == null)
        {
            return false;
        }

        dicomImage image = getObjectOverlayParams().getObjectReferences().getDicomImage();
        if (image == null)
        {
            return false;
        }
        Region region = getRegion(image);

        return isInsideImage(imagePointTested, region);
    }

    public boolean isInsideImage(ImagePoint imagePointTested, Region region)
    {
        if (imagePointTested == null || region == null)
        {
            return false;
        }

        // Inclusive on all four sides: for the full 512-pixel image at ratio 1, x = 511 is inside
        // and 511.5 is outside.
        return imagePointTested.getX() >= region.xmin && imagePointTested.getX() <= region.xmax 
                && imagePointTested.getY() >= region.ymin && imagePointTested.getY() <= region.ymax;
    }

    /**
     * Get the region of the image, limited to the US calibration region if any.
     */
    public Region getRegion(dicomImage image)
    {
        // Bounds are scaled by the image's full-to-current ratio and shifted by -1. Without a
        // calibration region a 512 by 512 image at ratio 1 gives 0 to 511. With a region from x
        // 100 to 300 at ratio 0.5, the x range is 49 to 149.
        Rectangle regionLocation = getUSRegionCalibrationModule() != null ? getUSRegionCalibrationModule().getRegionLocationAsRectangle() : null;
        Region r = new Region();
        if (regionLocation == null)
        {
            r.xmin = 0;
            r.ymin = 0;
            r.xmax = image.getWidth() * image.getXratioFullImageCurrentImage() - 1;
            r.ymax = image.getHeight() * image.getYratioFullImageCurrentImage() - 1;
        }
        else
        {
            r.xmin = regionLocation.getMinX() * image.getXratioFullImageCurrentImage() - 1;
            r.ymin = regionLocation.getMinY() * image.getYratioFullImageCurrentImage() - 1;
            r.xmax = regionLocation.getMaxX() * image.getXratioFullImageCurrentImage() - 1;
            r.ymax = regionLocation.getMaxY() * image.getYratioFullImageCurrentImage() - 1;
        }
        return r;
    }

    public ImagePoint getMaxDisplacement(List<ImagePoint> imagePoints, ImagePoint displacement)
    {
        // Shrinks the requested displacement so that every point, after subtracting it, stays in
        // the image; the displacement object passed in is itself modified and returned. Example:
        // point (10, 10) with displacement (20, 0) would land at (-10, 10); fitting gives (0, 10),
        // so the displacement becomes (10, 0).
        ImagePoint maxDisplacement = displacement;
        for (ImagePoint imagePoint : imagePoints)
        {
            ImagePoint imagePointAfterDisplacement = imagePoint.minus(maxDisplacement);
            if (!isInsideImage(imagePointAfterDisplacement))
            {
                final ImagePoint imagePointAfterDisplacementAndFit = fitInImage(imagePointAfterDisplacement);
                final ImagePoint thisDisplacement = new ImagePoint(imagePoint.minus(imagePointAfterDisplacementAndFit));
                maxDisplacement.setX(Math.min(Math.abs(maxDisplacement.getX()), thisDisplacement.getX()));
                maxDisplacement.setY(Math.min(Math.abs(maxDisplacement.getY()), thisDisplacement.getY()));
            }
        }
        return maxDisplacement;
    }

    public boolean areInRegion(List<ImagePoint> imagePoints, Region region)
    {
        // A point outside the region still passes when fitting leaves it unchanged, which is the
        // case in the 3D viewer or without a current slice, where fitInImage does not clamp.
        for (ImagePoint imagePoint : imagePoints)
        {
            if (!isInsideImage(imagePoint, region))
            {
                final ImagePoint imagePointAfterFit = fitInImage(imagePoint, region);
                if (!imagePointAfterFit.equals(imagePoint))
                {
                    return false;
                }
            }
        }
        return true;
    }


    protected ImagePoint fitInImage(ImagePoint imagePoint)
    {
        return fitInImage(imagePoint, null);
    }

    protected ImagePoint fitInImage(ImagePoint imagePoint, Region region)
    {
        // Null without references or image. Clamping happens only with a current slice outside the
        // 3D viewer; otherwise the point is returned as is. Example with a region of 0 to 511 on
        // both axes: (600, -3) becomes (511, 0).
        if (getObjectOverlayParams().getObjectReferences() == null)
        {
            return null;
        }

        dicomImage image = getObjectOverlayParams().getObjectReferences().getDicomImage();

        if (image == null)
        {
            return null;
        }
        
        if (!(currentImageSlice == null || isViewer3D()))
        { // only in the non-MPR case

            if (region == null)
            {
                region = getRegion(image);
            }

            float xfit = (float) Math.max(region.xmin, Math.min(imagePoint.getX(), region.xmax));
            float yfit = (float) Math.max(region.ymin, Math.min(imagePoint.getY(), region.ymax));
            return new ImagePoint(xfit, yfit);
        }
        return imagePoint;
    }

    /**
     * Return the physical pixel spacing in X direction (in mm). Will consider the {@link USRegionCalibrationModule} if support is activated.
     * 
     * @param image
     * @return
     */
    public float getPixelSpacingX(dicomImage image)
    {
        // Uses the patient axes cache of the calibration module when a module is set, otherwise
        // the image's own spacing; the image is not consulted in the first case.
        float pixelSpacingX;
        if (getUSRegionCalibrationModule() != null)
        {
            getUSRegionCalibrationModule().getPatientAxesCache().getPatientAxes();
            pixelSpacingX = getUSRegionCalibrationModule().getPatientAxesCache().getPixelSpacingX();
        }
        else
        {
            pixelSpacingX = image.getPixelSpacingX();
        }
        return pixelSpacingX;
    }

    /**
     * Return the physical pixel spacing in Y direction (in mm). Will consider the {@link USRegionCalibrationModule} if support is activated.
     * 
     * @param image
     * @return
     */
    public float getPixelSpacingY(dicomImage image)
    {
        float pixelSpacingY;
        if (getUSRegionCalibrationModule() != null)
        {
            getUSRegionCalibrationModule().getPatientAxesCache().getPatientAxes();
            // Same source selection as getPixelSpacingX, for the Y direction.
            pixelSpacingY = getUSRegionCalibrationModule().getPatientAxesCache().getPixelSpacingY();
        }
        else
        {
            pixelSpacingY = image.getPixelSpacingY();
        }
        return pixelSpacingY;
    }

    /**
     * Returns true if this measure is created in the MPR viewer.
     */
    protected boolean isViewer3D()
    {
        // True only when the current slice has a viewer whose type is VIEWER_3D; fitInImage and
        // initiateMeasureDataModel branch on it.
        return this.currentImageSlice != null && this.currentImageSlice.getImageSliceViewer() != null
            && this.currentImageSlice.getImageSliceViewer().getTypeOfViewer() == ViewerType.VIEWER_3D;
    }

    public void addEnhancementLinkedROIs( List<ComplexObject> ROIsList )
    {
    	// This tool itself is skipped through equals; regions already in the list are added again.
    	for ( ComplexObject ROI : ROIsList){
    		if ( !ROI.equals(this) ){
    			this.enhancementLinkedRois.add(ROI);
    		}
    	}
    
    }

    
    
    public void refreshEnhancementLinkedROIs(){
    	// Replaces the list rather than clearing it, so a list obtained earlier from
    	// getEnhancementLinkedRois keeps its entries.
    	this.enhancementLinkedRois = new ArrayList<>();
    }
    
    
	public List<ComplexObject> getEnhancementLinkedRois()
	{
		return enhancementLinkedRois;
	}

    public boolean isObjectComplient()
    {
        // Returns true in this class.
        return true;
    }

    
    protected void addToDataModel()
    {
    	// Passes the dataModel field to the overload, which does nothing in this class.
    	this.addToDataModel(this.dataModel);
    }
    
    public void addToDataModel(MeasureDataModel dataModel)
    {
    }
}
