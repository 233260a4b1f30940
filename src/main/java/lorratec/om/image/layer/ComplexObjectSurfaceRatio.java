/*
 * Measures the ratio between two existing surfaces that the user picks with two clicks. The first
 * click takes the surface provider under the current actor of the current slice. The second takes
 * it from the current viewer's default image slice. A click that does not hit a surface provider
 * decrements the click count so the user can try again. Once both are found, a ratio object is
 * built, added to this object and its move group, and recorded as a measure.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.awt.ViewerManager;
import lorratec.om.image.ISurfaceProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;

public class ComplexObjectSurfaceRatio extends ComplexObject {
    /**
     * Static, so the required click count is shared by every instance.
     */
    private static int nbOfClicks = 2;
    private ComplexObject.MoveGroup ratioGroup = new ComplexObject.MoveGroup(this);
    private ISurfaceProvider firstSurface = null;
    private ISurfaceProvider secondSurface = null;
    private BasicObjectRatioSurfaces ratioSurfaces = null;

    @Override
    protected ComplexObjectParams initialiseParams() {
        return new ComplexObjectSurfaceRatioParams();
    }

    @Override
    protected int getNbOfClicks() {
        return nbOfClicks;
    }

    @Override
    protected void actionWhenPressed(MouseEvent me) {

    }

    @Override
    protected void actionWhenClick(MouseEvent me) {
        BasicObjectActor basicObjectActor;
        // Clicks are ignored when no image slice is current.
        if ((currentImageSlice != null) &&  (this != null)) {
             if ((nbClicks == 1) && (firstSurface == null)) {
                if (currentImageSlice.getActorsList().getCurrentActor() instanceof BasicObjectActor) {
                    basicObjectActor = (BasicObjectActor) currentImageSlice.getActorsList().getCurrentActor();
                    ComplexObject complexObject = basicObjectActor.getRelatedBasicObject().getComplexObject();
                    if (complexObject instanceof  ISurfaceProvider) {
                        this.firstSurface = (ISurfaceProvider) complexObject;
                    }
                }
                if (this.firstSurface == null) { // if the first selection is not an ISurfaceProvider, the user can try again
                    // Undoing the count makes the next click count as the first selection again.
                    nbClicks--;
                }
            } else {
                // second valid selection
                if ((nbClicks == 2) && (secondSurface == null)) {
                    // The second selection is read from the current viewer's default image slice,
                    // not from currentImageSlice.
                    ImageSlice lastImageSlice = ViewerManager.getCurrentImageSliceViewer().getDefaultImageSlice();
                    ISliceActor currentActor = lastImageSlice.getActorsList().getCurrentActor();
                    if (currentActor instanceof BasicObjectActor) {
                        basicObjectActor = (BasicObjectActor)currentActor;
                        ComplexObject complexObject = basicObjectActor.getRelatedBasicObject().getComplexObject();
                        if (complexObject instanceof ISurfaceProvider) {
                            this.secondSurface = (ISurfaceProvider)complexObject;
                        }
                    }
                    if (this.secondSurface == null) { // if the second selection is not an ISurfaceProvider, the user can try again
                        nbClicks--;
                    } else {
                        // The ratio is built and recorded only once both surfaces are known.
                        computeSurfaceRatio();
                        this.recordMeasure("Surface ratio");
                    }
                }
            }
        }
    }

    /**
     * Compute the surface ratio with the surfaces already selected by the user.
     */
    private void computeSurfaceRatio() {
        // create the basic object ratio surfaces
        this.ratioSurfaces = new BasicObjectRatioSurfaces(this.firstSurface, this.secondSurface, (ComplexObject)secondSurface);

        this.ratioSurfaces.finishRatio();

        // add the ratio to the complex object
        this.addBasicObject(this.ratioSurfaces, false);

        // add a group for this ratio
        this.ratioGroup.addIndependentBasicObject(ratioSurfaces);

        // Set after the ratio object is added, so that object is covered too.
        this.setBasicObjectsActionsProducer();
    }

    @Override
    protected void actionWhenMove(MouseEvent me) {
        // nothing to do here
    }

    @Override
    protected void removeMoveGroups() {
        // remove every independent basicObject from the group
        this.ratioGroup.clearAll();
    }

    @Override
    protected void actionWhenDragged(MouseEvent me) {
    }

    @Override
    public List<Action> getActions() {
        ArrayList<Action> result = new ArrayList<>();
        result.add(new ComplexObjectAction.ComplexObjectActionDelete(this));
        result.add(new ComplexObjectAction.ComplexObjectActionDeleteAll(this));
        return result;
    }

    @Override
    public ComplexObject newComplexObject() {
        return new ComplexObjectSurfaceRatio();
    }

    /**
     * The ratio group is the only move group.
     */
    @Override
    protected List<MoveGroup> getMoveGroups() {
        List <MoveGroup> groups = new ArrayList<>();
        groups.add(ratioGroup);
        return groups;
    }

    @Override
    public ComplexObjectSurfaceRatioParams getParams() {
        return (ComplexObjectSurfaceRatioParams)super.getParams();
    }

    @Override
    public void setParams(ComplexObjectParams complexObjectParams) {
        // Params of any other type are ignored without error.
        if (complexObjectParams instanceof ComplexObjectSurfaceRatioParams) {
            super.setParams(complexObjectParams);
        }
    }

    @Override
    public boolean inMultiSliceMeasure() {
        return true;
    }

    @Override
    public boolean mustRepaintStudy() {
        return true;
    }

}
