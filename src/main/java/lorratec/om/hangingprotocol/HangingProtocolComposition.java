package lorratec.om.hangingprotocol;

import java.awt.Point;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.mammo.MammoViewerIdentifier;
import lorratec.om.image.mammo.algorithms.MammoImageGap;
import lorratec.om.image.mammo.heightSynchronization.MammoImageHeightSynchronization;
import lorratec.om.image.mammo.partialView.PartialView;
import lorratec.om.image.mammo.partialView.PartialViewErrorType;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;

public final class HangingProtocolComposition {

    /** Mammography slices offset. */
    private PartialView         partialView = new PartialView();

    /** Index of the currently displayed step. */
    private int                 currentStep;

    private HangingProtocolSequenceService.Direction navigationDirection;

    /**
     * Starts in WHOLE mode, which also runs reset so currentStep starts from the navigation
     * direction.
     */
    private HangingProtocolComposition() {
        setTypeOfView(PartialView.PartType.WHOLE);
    }

    /** The immutable unique instance of the {@code HangingProtocolComposition} */
    private static final HangingProtocolComposition INSTANCE = new HangingProtocolComposition();

    /**
     * Get the immutable unique instance of the {@code HangingProtocolComposition}.
     * 
     * @return The unique instance of the {@code HangingProtocolComposition}.
     */
    public static HangingProtocolComposition getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the now active step , if the type of view is HP parts then return a number which is the offset's
     * position in the list.
     * 
     * @return The active step.
     */
    public int getCurrentStep() {
        return this.currentStep;
    }

    /**
     * Set the next step of the vertical composition. If the user is ay the last current step then set the current step
     * to 0.
     */
    public void setNextStep() {
        // Wraps around: with 3 parts, step 2 goes to 0. With one part or none, the step is left
        // unchanged.
        final int partCount = this.partialView.computeNumberOfParts();
        if (partCount > 1) {
            if (this.currentStep + 1 < partCount) {
                ++this.currentStep;
            } else {
                this.currentStep = 0;
            }
        }
    }

    /**
     * Set the previous step of the vertical composition. If the user is ay the first current step then set the current
     * step to last step.
     */
    public void setPreviousStep() {
        // Wraps around: with 3 parts, step 0 goes to 2. With one part or none, the step is left
        // unchanged.
        final int partCount = this.partialView.computeNumberOfParts();
        if (partCount > 1) {
            if (this.currentStep - 1 >= 0) {
                --this.currentStep;
            } else {
                this.currentStep = partCount - 1;
            }
        }
    }

    /**
     * Set the identity mode of the current viewer. The current mode is needed by the Hanging Protocol module only.
     * 
     * @param typeOfView
     *            the type of view.
     */
    public void setTypeOfView(final PartialView.PartType typeOfView) {
        this.partialView.setTypeOfView(typeOfView);
        this.reset();
    }

    /**
     * Indecates the current mode of the viewer. The current mode is needed by the Hanging Protocol module only.
     * 
     * @return the type of view.
     */
    public PartialView.PartType getTypeOfView() {
        return this.partialView.getTypeOfView();
    }

    public void setOverlappingPercentage(final int overlappingPercentage) {
        this.partialView.setOverlappingPercentage(overlappingPercentage);
    }

    // ==================================================
    // Zoom fit breast | HP on offsets
    // ==================================================

    /**
     * Convert the new offset into the old offset. Returns the old offset computed for the given offset's index.
     * 
     * @param offsetIndex
     *            Index of the position in which an offset value is returned.
     * @param imageSlice
     *            The slice the offset is computed for.
     */
    private Point computeOldOffset(final int offsetIndex, final ImageSlice imageSlice) {
        // Before the parts are initialized, a partial view on a slice with a viewer falls back to
        // the offset computed from point (0, 0).
        if (!this.isPartialViewInitialized() && imageSlice.getImageSliceViewer() != null
                && this.partialView.getTypeOfView() != PartialView.PartType.WHOLE) {
            return PartialView.computeOldOffset(new Point(0, 0), imageSlice);
        }
        return this.partialView.computeOldOffset(offsetIndex, imageSlice);
    }

    /**
     * Set the offset to fit into the viewer.
     */
    public void partialViewInitParts() {
        if (this.isPartialViewInitialized()) {
            return;
        }
        // reset runs before initParts, so a DECREMENT start position is set again from the parts
        // count once it is known.
        this.reset();

        // On récupère les slices mammo
        final List<ImageSlice> mammoSlices = MammoViewerIdentifier.getInstance().getSingleOrPairSlices();

        for (final ImageSlice slice : mammoSlices) {
            // Gives up without initializing while any slice is still decompressing, so a later
            // call retries the setup.
            if (!slice.getDicomImage().isDecompressionFinished()) {
                return;
            }
        }

        // With a single loaded slice, that slice is used for both parts
        if (!mammoSlices.isEmpty()) {
            // With a single loaded slice, that slice is passed as both the first and second
            // argument.
            this.partialView.initParts(mammoSlices.get(0), mammoSlices.get(mammoSlices.size() > 1 ? 1 : 0));

            if (this.navigationDirection == HangingProtocolSequenceService.Direction.DECREMENT) {
                this.currentStep = this.partialView.getNumberOfParts() - 1;
            }

            // On a partial-view error, the slices are zoomed to fit and the view falls back to
            // WHOLE, keeping the error type.
            if (HangingProtocolComposition.getInstance().getErrorType() != PartialViewErrorType.NONE
                    || HangingProtocolManager.getInstance().getPartialViewErrorType() != PartialViewErrorType.NONE) {
                // gap stays 0, so newZoomInside works out to maxSize, e.g. 100 * 3000 / (3000 + 0)
                // = 100.
                int gap = 0;
                if (mammoSlices.size() == 2) {
                    MammoImageGap.computeGaps(mammoSlices.get(0), mammoSlices.get(1));
                }
                for (final ImageSlice v : mammoSlices) {
                    final float maxSize = 100;
                    final int height = v.getCurrentlyDisplayedDicomImage().getHeight();

                    final float newZoomInside = maxSize * height / ((float) height + Math.abs(gap));
                    v.getSliceParam().setZoomInside(newZoomInside);
                    v.getSliceParam().setOffset(v.getLimitOffset(), 0);
                }
                final PartialViewErrorType type = HangingProtocolComposition.getInstance().getErrorType();
                this.partialView.reset();
                this.partialView.setTypeOfView(PartialView.PartType.WHOLE);
                this.partialView.setErrorType(type);
            } else {
                this.performOnViewers();
            }
        }
    }

    public void performOnViewers() {
        this.performOnViewers(false);
    }

    public void performOnViewers(final boolean isCascadeNeeded) {
        final PartialView.PartType typeOfView = this.partialView.getTypeOfView();
        // Si on est en vue Hanging Protocol partiel
        if (typeOfView != PartialView.PartType.WHOLE) {
            final List<ImageSlice> mammoSlices = MammoViewerIdentifier.getInstance().getSingleOrPairSlices();
            if (CollectionUtils.isEmpty(mammoSlices)) {
                return;
            }

            // The propagation flag is saved and restored in finally, so offsets set here are not
            // propagated even if a step throws.
            final boolean propagationState = DisplayedParamApplicationPropagationHub.isPropagationActive();
            try {
                // On désactive la propagation le temps de set les offsets
                DisplayedParamApplicationPropagationHub.setPropagationActive(false);

                final ImageSlice firstSlice = mammoSlices.get(0);

                // The step index selects which part's offset is applied to the first slice, and
                // MammoImageGap.apply positions the second slice from it.
                final Point oldOffset = this.computeOldOffset(this.getCurrentStep(), firstSlice);

                // On applique l'offset au slices
                firstSlice.getCurrentDisplayedImage().getParameters().setOffset((int) oldOffset.getX(),
                        (int) oldOffset.getY());

                if (mammoSlices.size() > 1) {
                    final ImageSlice secondSlice = mammoSlices.get(1);
                    MammoImageGap.apply(firstSlice.getCurrentDisplayedImage().getDicomImageAndParam(),
                            secondSlice.getCurrentDisplayedImage().getDicomImageAndParam());
                }
                for (final ImageSlice v : mammoSlices) {
                    final dicomImage currentlyDisplayedDicomImage = v.getCurrentlyDisplayedDicomImage();
                    if (currentlyDisplayedDicomImage != null) {
                        v.getRenderingInterface().updateZoom();
                        v.refresh();
                    }
                }
            } finally {
                // On rétablit l'état de la propagation initial
                DisplayedParamApplicationPropagationHub.setPropagationActive(propagationState);
            }
        }
        // Si on est en vue complete normal des HP ou non en HP
        else {
            final List<ImageSlice> currentStackSlices = MammoViewerIdentifier.getInstance().getSlicesForCurrentHp();
            for (final ImageSlice slice : currentStackSlices) {
                slice.getCurrentDisplayedImage().getParameters().resetZoom();
                slice.setZoomFactor();
                slice.getRenderingInterface().updateZoom();
                slice.getImageSliceViewer().getImageWindowParam().setZoomFactor(
                        slice.getCurrentDisplayedImage().getParameters().getRecomputeForGlobalZoom());

                // On doit appliquer les offsets pan après le zoom
                MammoImageHeightSynchronization.getInstance().performOnViewers(slice, isCascadeNeeded);
                slice.refresh();
            }
        }
    }

    /**
     * When navigating in the DECREMENT direction, the step starts at the last part, otherwise at
     * 0. The count is read before partialView.reset runs.
     */
    public void reset() {
        if (this.navigationDirection == HangingProtocolSequenceService.Direction.DECREMENT) {
            this.currentStep = this.partialView.getNumberOfParts() - 1;
        } else {
            this.currentStep = 0;
        }
        this.partialView.reset();
    }

    public boolean isPartialViewInitialized() {
        return this.partialView.isPartialViewInitialized();
    }

    public PartialViewErrorType getErrorType() {
        return this.partialView.getErrorType();
    }

    /**
     * Updates the viewer currentStep with the given order. An order of 0 moves to the next step, any other value to
     * the previous one. If the new step is greater than the number of parts in the image or lesser than zero then
     * return false. The value returned indicates if the change of step has worked.
     * 
     * @param order
     *            The order of the stepChange (0 for next, otherwise previous).
     * @return boolean : okay or not.
     */
    public boolean updateStep(final int order) {
        boolean success = true;
        if (this.getTypeOfView() != PartialView.PartType.HP_PARTS) {
            return false;
        }
        this.partialViewInitParts();
        if (order == 0) {
            ++this.currentStep;
            if (this.currentStep >= this.partialView.computeNumberOfParts()) {
                success = false;
            }
        } else {
            --this.currentStep;
            if (this.currentStep < 0) {
                success = false;
            }
        }
        return success;
    }

    public void setNavigationDirection(HangingProtocolSequenceService.Direction navigationDirection) {
        this.navigationDirection = navigationDirection;
    }
}
