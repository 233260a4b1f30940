/*
 * Keeps a set of MPR slices aligned with one another. When a slice is added, or a master is set,
 * it copies reslice axes, zoom, offset and indicator color from a reference slice: the master if
 * there is one, otherwise another linked slice. The keeper listens to every linked slice and to
 * the master. An AxesEvent from any of them copies the source's axes to every other linked slice,
 * but only while axes are shown or rotation adjustment is active. Because the master need not be
 * in linkedSlices, its events can reach all linked slices.
 */
package telvetro.om.image.mpr.workspaces.generic;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lorratec.om.image.actors.ISliceActor;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.actors.ColorIndicatorActor;
import telvetro.om.image.mpr.events.AxesEvent;

public class MprSliceOrientationKeeper
    implements IEventListener
{

    private MprImageWindowSlice masterSlice;

    /**
     * Membership depends on the slices' equals and hashCode; addSlice ignores duplicates.
     */
    private Set<MprImageWindowSlice> linkedSlices = new HashSet<>();

    /**
     * Protected, so instances come from subclasses or from code in this package.
     */
    protected MprSliceOrientationKeeper()
    {
    }

    /**
     * A duplicate returns before any copying or listener registration. The slice is added before
     * initSliceParams, so with no master the first slice counts as size 1 and copies nothing.
     */
    public void addSlice(MprImageWindowSlice slice)
    {
        if (linkedSlices.contains(slice)) {
            return;
        }
        linkedSlices.add(slice);
        initSliceParams(slice);
        slice.getEventProducer().addEventListener(this);
    }

    /**
     * Unhooks the old master before hooking the new one, which must be non-null. Every linked
     * slice is then recopied from it.
     */
    public void setMasterSlice(MprImageWindowSlice masterSlice)
    {
        removeMasterSlice();
        this.masterSlice = masterSlice;
        masterSlice.getEventProducer().addEventListener(this);
        initSlicesParams();
    }

    protected void removeMasterSlice()
    {
        if (masterSlice != null) {
            masterSlice.getEventProducer().removeEventListener(this);
            masterSlice = null;
        }
    }

    protected void initSlicesParams()
    {
        for (MprImageWindowSlice slice : linkedSlices) {
            initSliceParams(slice);
        }
    }

    protected void initSliceParams(MprImageWindowSlice slice)
    {
        // With no master and at most one linked slice, there is no reference to copy from.
        if ((masterSlice == null) && (linkedSlices.size() <= 1)) {
            return;
        }
        MprImageWindowSlice referenceSlice;
        if (masterSlice != null) {
            referenceSlice = masterSlice;
        }
        else {
            // With no master, the reference is the first other element in HashSet iteration order;
            // which slice that is has no defined order.
            referenceSlice = null;
            for (MprImageWindowSlice candidate : linkedSlices) {
                if (!candidate.equals(slice)) {
                    referenceSlice = candidate;
                    break;
                }
            }
        }
        // A clone is passed instead of the reference's own axes object.
        slice.setVoxelResliceAxes(referenceSlice.getVoxelResliceAxes().clone());
        slice.getParam().setZoomInside(referenceSlice.getParam().getZoomInside());
        // Runs after zoomInside has been copied, so the zoom factor is applied from the new value.
        slice.setZoomFactor();
        slice.getParam().setOffset(referenceSlice.getParam().getOffset());
        ColorIndicatorActor targetActor = getColorIndicatorActor(slice);
        ColorIndicatorActor sourceActor = getColorIndicatorActor(referenceSlice);
        if ((targetActor != null) && (sourceActor != null)) {
            targetActor.setColor(sourceActor.getColor());
        }

        slice.getFilter().setIsAdjusting(false);
    }

    @Override
    public void eventReceived(Event event)
    {
        // The event source is cast to MprImageWindowSlice, so only slice-produced AxesEvents are
        // expected here.
        if (event instanceof AxesEvent) {
            MprImageWindowSlice source = ((MprImageWindowSlice)event.getSource());
            if (!source.getMprImageWindow().getWorkspace().isShowAxesSet()
                && !source.getMprImageWindow().getWorkspace().isRotationAdjustmentActive())
            {
                return;
            }
            for (MprImageWindowSlice slice : linkedSlices) {
                if (!source.equals(slice)) {
                    slice.setVoxelResliceAxes(source.getVoxelResliceAxes().clone(), false, false);
                }
            }
        }
    }

    protected Set<MprImageWindowSlice> getLinkedSlices()
    {
        return linkedSlices;
    }

    public MprImageWindowSlice getMasterSlice()
    {
        return masterSlice;
    }

    /**
     * Returns the first ColorIndicatorActor in the slice's actor list, or null if there is none.
     * Color is copied only when both slices have one.
     */
    protected ColorIndicatorActor getColorIndicatorActor(MprImageWindowSlice slice)
    {
        ColorIndicatorActor colorActor = null;
        List<ISliceActor> actorList = slice.getActorsList().getActors();
        for (ISliceActor actor : actorList) {
            if (actor instanceof ColorIndicatorActor) {
                colorActor = (ColorIndicatorActor)actor;
                break;
            }
        }
        return colorActor;
    }

}
