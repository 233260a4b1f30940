/*
 * Registers a model viewer group onto a reference viewer group and moves the model viewers to the
 * matching positions. compare checks that both groups and their base viewers exist and wraps them
 * in anatomical groups. It then asks the RegistrationManager singleton for a transformation and
 * rejects it when any rotation exceeds maxValidRotations. On success it stores the transform and
 * the model base rotation and queues applyCompareToAllGroupViewers on the AWT thread. That method,
 * which also serves applyComparisonToAllViewers, needs those stored matrices: it registers the
 * transformation with ComparisonManager, sets inverse transforms on the model viewers, maps the
 * reference focus point into the model group and restores the other active viewers' positions. The
 * rotation limits are static and shared by every instance.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.ViewerManager;
import lorratec.om.image.anatomicalcomparison.v3.AnatomicalViewerGroup;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationResult;
import lorratec.util.DebugTools;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;

public class ComparisonStrategyAnatomicV3 extends ComparisonStrategy {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
    /**
     * A singleton taken at construction, so every instance registers through the same manager.
     */
    private RegistrationManager registrationManager = RegistrationManager.getInstance();
    // The calculated transformation for the current comparison
    private Matrix registrationTransform = null;
    // the reference base angle of model viewer group
    private Matrix modelBaseRotationMatrix = null;
    
    
    /**
     * Separator used in the default string list of max valid rotations
     */
    public static final String DEFAULT_MAX_VALID_ROTATIONS_SEPARATOR = " ";
    /**
     * Default Maximum valid rotations in degrees (X,Y,Z)
     */
    public static final double[] DEFAULT_MAX_VALID_ROTATIONS = {45d,15d,90d};
    
    /**
     *  Maximum valid rotations in degrees (X,Y,Z)
     */
    private static double[] maxValidRotations = DEFAULT_MAX_VALID_ROTATIONS;

    public ComparisonStrategyAnatomicV3(final ComparisonViewerGroup referenceGroup, final ComparisonViewerGroup movingGroup) {
        super(referenceGroup, movingGroup);
    }

    /**
     * Returns true once registration succeeds and the update has been queued, not once the viewers
     * have moved; the boolean returned by applyCompareToAllGroupViewers is dropped. On any
     * failure, the matrices stored by an earlier comparison stay as they were.
     */
    @Override
    public boolean compare() {

        if(viewerGroup != null) {

            // The chain is built only at trace level; otherwise the tracer strings below carry an
            // empty chain.
            String initializeIDChain = "";
            if(LOGGER.isTraceEnabled()) {
                initializeIDChain = viewerGroup.getInitializeIDChain();
            }
            // Due to asynchronous invocation of the method, we may arrive here with groups reset to 'null'
            if(referenceViewerGroup == null) {
                LOGGER.error(
                        "AnatomicalCompV3 : can't compute, reference viewer group is not defined. No reference to compare to. {}",
                        initializeIDChain);
                return false;
            }

            if(referenceViewerGroup.getBaseViewer() == null) {
                LOGGER.error(
                        "AnatomicalCompV3 : can't compute, base viewer in Reference Group is not defined. No reference to compare to. {}",
                        initializeIDChain);
                return false;
            }

            if(viewerGroup.getBaseViewer() == null) {
                LOGGER.info("AnatomicalCompV3 : can't compute, base viewer in Model Group is not defined. Nothing to compare {}",
                        initializeIDChain);
                return false;
            }

            // The group of Viewers used as reference for the adjustment
            final ComparisonViewerGroup referenceViewerGroup = this.referenceViewerGroup;
            final ComparisonViewerGroup modelGroup = viewerGroup;

            // base viewer
            final ImageSliceViewer referenceViewer = referenceViewerGroup.getBaseViewer();
            final ImageSliceViewer modelViewer = modelGroup.getBaseViewer();

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "ComparisonManager:anatomicalCompV3 : starting comparison ... with reference viewer: #{} -> {} {}",
                        referenceViewer.hashCode(), referenceViewer.getTitle(), initializeIDChain);
            }

            String initializeIDTracer = "Model FOR: " + modelGroup.getFrameOfReferenceUID()
                    + ", ExecutionFlow: " + initializeIDChain;

            // The reference side holds only its base viewer. The model side holds its base viewer
            // flagged true and each other model viewer flagged false; the base viewer is skipped
            // in the loop so that it is added once.
            AnatomicalViewerGroup anatomicalReferenceViewerGroup = new AnatomicalViewerGroup();
            anatomicalReferenceViewerGroup.addViewer(referenceViewer, true);
            anatomicalReferenceViewerGroup.setInitializeIDChain(initializeIDTracer);

            AnatomicalViewerGroup anatomicalModelViewerGroup = new AnatomicalViewerGroup();
            anatomicalModelViewerGroup.addViewer(modelViewer, true);
            anatomicalModelViewerGroup.setInitializeIDChain(initializeIDTracer);

            // prepare anatomicalModelViewerGroup viewers : adding all model group viewers
            for(final ImageSliceViewer isv : modelGroup.getViewers()) {
                if(isv != modelViewer) {
                    anatomicalModelViewerGroup.addViewer(isv, false);
                }
            }

            // The registration-reference flag is cleared on all viewers before the reference base
            // viewer is marked, so an earlier mark does not linger.
            ViewerManager.resetReferenceViewerFlag();
            referenceViewer.setRegistrationReference(true);

            RegistrationResult results = registrationManager.performRegistration(anatomicalReferenceViewerGroup, anatomicalModelViewerGroup);
            
            if(results!=null) {
                if(!validateResults(results)) {
                    LOGGER.error("Registration matrix seems wrong => not applying it. For execution {}",results.getExecutionID());
                    return false;
                }
            } else {
                // Without a result there is no execution ID, so one is built from the reference
                // viewer's type, hash code, title and a timestamp, plus the trace chain at trace
                // level.
                String executionID = "-------Execution ReferenceBaseViewer " + referenceViewer.getViewerType() + " #" + referenceViewer.hashCode()
                + " - '" +  referenceViewer.getTitle() + "' - @" + DebugTools.getTimeStamp(System.currentTimeMillis())
                + (LOGGER.isTraceEnabled() ? (" - ExecutionFlow: " + initializeIDTracer) : "");
                LOGGER.error("Registration matrix can't be computed. For execution {}",executionID);
                return false;
            }

            registrationTransform = results.getRegistrationTransformation();
            modelBaseRotationMatrix = results.getModelBaseRotationMatrix();

            // Runs later on the AWT thread because it refocuses and repaints Swing viewers; its
            // return value is not seen by the caller.
            LorratecSwingUtilities.executeInAwtThread(() -> applyCompareToAllGroupViewers());

            return true;
        }
        else {
            LOGGER.info("AnatomicalCompV3 : can't compute, model viewer group is not defined. Nothing to compare");
            return false;
        }
    }

    /**
     * Checks that the rotations of the registration transformation do not exceed the maximum valid rotations
     * @param results the registration result to check
     * @return true if all rotations are within the limits
     */
    private boolean validateResults(RegistrationResult results) {
        // check valid rotation angles :
        boolean result = true;
        // Reads the three rotation angles of the transformation through PatientAxes and compares
        // their absolute values with maxValidRotations by index, in the order X, Y, Z. An angle
        // equal to its limit passes. Example with the defaults 45, 15 and 90: rotations of -30, 20
        // and 10 fail, because 20 exceeds 15. maxValidRotations must hold at least three values.
        Matrix registrationTransformation = results.getRegistrationTransformation();
        PatientAxes pa = new PatientAxes(registrationTransformation.getArrayReference());
        double rx = Math.abs(pa.getRx());
        double ry = Math.abs(pa.getRy());
        double rz = Math.abs(pa.getRz());
        result = !(rx> maxValidRotations[0] || ry > maxValidRotations[1] || rz > maxValidRotations[2]);
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("{}VALIDATED Produced rotations (X: {}°, Y: {}°,Z: {}°)) vs Maximum rotations (X: {}°, Y: {}°,Z: {}°))"
                    ,result?"":"IN"
                            ,StringUtilities.formatNumber(rx,2)
                            ,StringUtilities.formatNumber(ry,2)
                            ,StringUtilities.formatNumber(rz,2)
                            ,StringUtilities.formatNumber(maxValidRotations[0],2)
                            ,StringUtilities.formatNumber(maxValidRotations[1],2)
                            ,StringUtilities.formatNumber(maxValidRotations[2],2)
    , results.getExecutionID());
        }
        return result;
    }

    @Override
    public boolean applyComparisonToAllViewers() {
        return applyCompareToAllGroupViewers();
    }

    /**
     * set registered positions on all viewers (using modelGroup)
     */
    public boolean applyCompareToAllGroupViewers() {
        // Returns false without touching any viewer when no transform has been stored, as is the
        // case before a successful compare. Any exception thrown in the body is caught, logged and
        // turned into false.
        boolean result = false;
        ImageSliceViewer viewerGroupBaseViewer = null;

        if(registrationTransform == null) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Can't apply current comparison strategy: transformation is null");
            }
            return false;
        }

        try {
            ViewerManager.resetReferenceViewerFlag();

            // Stops here only when neither group has a base viewer.
            if((referenceViewerGroup == null || referenceViewerGroup.getBaseViewer() == null) && (viewerGroup == null
                    || viewerGroup.getBaseViewer() == null)) {
                LOGGER.error("Null Reference Viewer {} ; Null Group Base Viewer {}",
                        referenceViewerGroup == null || referenceViewerGroup.getBaseViewer() == null,
                        viewerGroup == null || viewerGroup.getBaseViewer() == null);
                return false;
            }

            if(registrationTransform == null) {
                LOGGER.error(
                        "Registration Transformation is null for alignment of comparison group {} with reference group {}",
                        viewerGroup.getFrameOfReferenceUID(), referenceViewerGroup.getFrameOfReferenceUID());
                return false;
            }

            viewerGroupBaseViewer = viewerGroup.getBaseViewer();
            referenceViewerGroup.getBaseViewer().setRegistrationReference(true);

            // reset the group
            enabledViewers.clear();
            // Linked-viewer updates are suspended while the transform and focus point change, so
            // partial state is not propagated. The catch block resumes them.
            viewerGroupBaseViewer.suspendLinkedViewer(true);
            // The model base viewer receives the inverse of the registration transform.
            Matrix fInversed = registrationTransform.inverse();
            // Notify the ComparisonManager
            ComparisonManager cm = ComparisonManager.getInstance();
            String origFrame = referenceViewerGroup.getFrameOfReferenceUID();
            String destFrame = viewerGroup.getFrameOfReferenceUID();
            // The transform published for the reference-to-model frame pair is the inverse
            // conjugated by the model base rotation, M * inverse(F) * inverse(M). The same product
            // is rebuilt below to map the focus point.
            cm.registerTransformation(origFrame, destFrame, modelBaseRotationMatrix.times(fInversed).times(modelBaseRotationMatrix.inverse()));
            // The focus points of the last active viewers are saved here and put back by
            // restoreCurrentPosition near the end of the try block. The early return for a missing
            // focus point happens before that restore.
            List<ImageSliceViewer> activeViewers = cm.getLastActiveViewerList(new HashSet<ImageSliceViewer>(), new HashSet<ImageSliceViewer>());
            
            Map<ImageSliceViewer, PatientPosition3D> backupFocusPoint = cm.backupCurrentPosition(activeViewers, "ApplyCompareToAllGroupViewers for group "+viewerGroup.getFrameOfReferenceUID() + " with reference group "+referenceViewerGroup.getFrameOfReferenceUID());
            
            viewerGroupBaseViewer.setRegistrationTransformation(fInversed, referenceViewerGroup.getBaseViewer());

            PatientPosition3D modelCorrespondingPoint = referenceViewerGroup.getBaseViewer().getFocusPoint();
            // The reference focus point can still be missing when this runs. Linking is resumed
            // before returning false, while the transform already set on the base viewer stays.
            if(modelCorrespondingPoint == null) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Can't apply current comparison strategy: focus point of base viewer "
                            + referenceViewerGroup.getBaseViewer().hashCode() + " not yet available");
                }
                viewerGroupBaseViewer.suspendLinkedViewer(false);
                return false;
            }

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Focus Point in Reference Viewer: " + modelCorrespondingPoint.getX() +
                        ", " + modelCorrespondingPoint.getY() + " , "+ modelCorrespondingPoint.getZ());
            }
            // newPos is the same object as modelCorrespondingPoint, so the three setters below
            // overwrite the object returned by getFocusPoint.
            PatientPosition3D newPos = modelCorrespondingPoint; // value change right after the assignment, copy
                                                                // not necessary

            PatientAxes transf = new PatientAxes(modelBaseRotationMatrix.times(fInversed).times(modelBaseRotationMatrix.inverse())
                                                                        .getArrayCopy());

            if(transf == null) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Can't apply current comparison strategy: focus point transformation is null");
                }
                return false;
            }

            // Try to apply a rotation matrix to the focus point, in order to find the corresponding focus point
            // for the viewer involved in the registration
            Matrix posDef = transf.times(modelCorrespondingPoint);
            newPos.setX(posDef.getElement(0, 0));
            newPos.setY(posDef.getElement(1, 0));
            newPos.setZ(posDef.getElement(2, 0));
            viewerGroupBaseViewer.setFocusPoint(newPos);

            viewerGroupBaseViewer.suspendLinkedViewer(false);

            viewerGroupBaseViewer.repaint();
            viewerGroupBaseViewer.localAnatomicalComparison();
            enabledViewers.put(viewerGroupBaseViewer, true);
            // Read back from the base viewer after it has applied the new focus point, so the
            // other model viewers get the position that it actually holds.
            PatientPosition3D deformedFocusPoint = viewerGroupBaseViewer.getFocusPoint();

            // apply modified transformation to the other synchronized Viewers
            // (ex magnetic resonance and PET/SPECT fusions must be
            // displayed using a common transformation)
            for(ImageSliceViewer viewer : viewerGroup.getViewers()) {
                // skip the base viewer, already handled above
                if(viewer != viewerGroupBaseViewer && viewer.isVisible()) {
                    // Each other visible model viewer gets its own transform R * F * inverse(R),
                    // built from its global rotation matrix R, and is given its inverse, which
                    // equals R * inverse(F) * inverse(R). When R is null, the viewer keeps its
                    // current transform and focus but is still repainted and marked enabled.
                    // Hidden viewers are skipped and are not marked.
                    Matrix rotMatrix2 = viewer.buildGlobalRotationMatrix(modelBaseRotationMatrix);

                    if(rotMatrix2 != null) {
                        Matrix finalTransform = rotMatrix2.times(registrationTransform).times(rotMatrix2.inverse());
                        viewer.suspendLinkedViewer(true);
                        viewer.setRegistrationTransformation(finalTransform.inverse(), referenceViewerGroup.getBaseViewer());
                        viewer.setFocusPoint(deformedFocusPoint);
                        viewer.suspendLinkedViewer(false);
                    }

                    viewer.repaint();
                    viewer.localAnatomicalComparison();
                    enabledViewers.put(viewer, true);
                }
            }
            // The reference viewers only rerun their local comparison; their transforms and focus
            // points are not changed here.
            referenceViewerGroup.getViewers().stream().forEach(refViewer -> refViewer.localAnatomicalComparison());
            cm.restoreCurrentPosition(backupFocusPoint, "ApplyCompareToAllGroupViewers for group "+viewerGroup.getFrameOfReferenceUID() + " with reference group "+referenceViewerGroup.getFrameOfReferenceUID());

            for(ImageSliceViewer viewer : viewerGroup.getViewers()){
                // out of range specifies that the position of Viewer can't be changed 
                // => use a direct positioning 
                if(viewer.isSynchroOutOfRange()) {
                    viewer.toPositionForOutOfRange();
                }
            }

            result = true;
        }
        catch(Throwable t) {
            // Only the base viewer's linking is resumed here, and the result stays false.
            LOGGER.error("Can't apply current comparison strategy", t);
            if(viewerGroupBaseViewer != null) {
                viewerGroupBaseViewer.suspendLinkedViewer(false);
            }
            result = false;
        }
        return result;
    }
    
    /**
     * Replaces the limits for every instance, since the field is static. The array is stored as
     * given and not copied, so later changes to it affect validation. It must hold at least three
     * values, read as X, Y and Z in degrees.
     */
    public void setMaxValidAngleRotations(final double[] maxValidRotations) {
        ComparisonStrategyAnatomicV3.maxValidRotations = maxValidRotations;
    }
}
