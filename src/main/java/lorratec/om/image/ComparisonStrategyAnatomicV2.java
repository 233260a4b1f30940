/*
 * Aligns a reference viewer and a moving viewer by sending both to matching patient positions.
 * compare gets per-viewer X, Y and Z offsets from the anatomical-comparison provider. It then
 * searches outward in Z for an offset at which each viewer's probe position falls strictly inside
 * its study. Each viewer, and then its group, is sent to its offset position using the reference
 * viewer's patient axes. applyComparisonToAllViewers reruns compare, and the moving viewer's final
 * axes and position are kept in startAxes and startPosition.
 */
package lorratec.om.image;

import com.lorratec.core.utils.MatrixUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicComparisonProvider;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicalComparisonOffsets;
import lorratec.util.DicomUtilities;
import lorratec.util.enums.ImageOrientation;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

/**
 * Comparison strategy that works on the base viewers of the reference group and of the moving
 * viewer group inherited from ComparisonStrategy.
 */
public class ComparisonStrategyAnatomicV2 extends ComparisonStrategy {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
    // Start position
    protected PatientAxes startAxes = null;

    /**
     * Set together with startAxes only in compare, when the moving viewer is positioned; it is the
     * same position object that is passed to every viewer of the moving group.
     */
    protected PatientPosition3D startPosition = null;

    public ComparisonStrategyAnatomicV2(final ComparisonViewerGroup referenceGroup, final ComparisonViewerGroup movingGroup) {
        super(referenceGroup, movingGroup);
    }

    /**
     * Returns false, after logging, when the reference group or the moving group's base viewer is
     * missing. Otherwise it returns true once the viewers are positioned, even when the Z search
     * found no offset that fits every study.
     */
    @Override
    public boolean compare() {
        if(referenceViewerGroup != null && viewerGroup.baseViewer != null) {
            final ImageSliceViewer firstViewer = referenceViewerGroup.getBaseViewer();
            final ImageSliceViewer movingViewer = viewerGroup.getBaseViewer();

            // Insertion order matters: the reference viewer goes in first, so both loops below
            // visit it first and it supplies the shared axes. The reference keeps a
            // default-constructed offsets object, and the positions are measured relative to it.
            final Map<ImageSliceViewer, AnatomicalComparisonOffsets> firstImageShifts = new LinkedHashMap<>();

            firstImageShifts.put(firstViewer, new AnatomicalComparisonOffsets());
            final List<ImageSliceViewer> viewersList = new ArrayList<>();
            viewersList.add(firstViewer);
            viewersList.add(movingViewer);

            // The provider picks a comparison implementation for this pair of viewers. Its result
            // holds the moving viewer's offsets relative to the reference, and its Z component is
            // inverted before it is stored.
            IAnatomicalComparison anatomicalComparisonObject = AnatomicComparisonProvider.getAnatomicalComparison(viewersList);

            AnatomicalComparisonOffsets shiftFirst = anatomicalComparisonObject.compareAnatomy(viewersList);
            shiftFirst.invertZoffset();
            LOGGER.info("Viewer (" + movingViewer + "): shiftFirst = " + shiftFirst);

            firstImageShifts.put(movingViewer, shiftFirst);

            // Starting value only; the search loop below assigns zOffset on its first pass.
            double zOffset = Integer.MAX_VALUE;

            final PatientPosition3D patientPositionFirstViewer = firstViewer.getFocusPoint();
            LOGGER.info("First viewer (" + firstViewer + "): current patient pos = " + patientPositionFirstViewer);

            // The Z distance of the reference viewer's current focus point from the centre of its
            // first MPR image; it stays 0 when either position is null. Example: a focus Z of
            // 120.0 and an image-0 centre Z of 95.5 give 24.5.
            final dicomImage imageFV = firstViewer.getDicomStudy().getMprDicomImages()[0];
            final PatientPosition3D patientPositionFirstViewerImage0 = imageFV.getPatientAxes()
                    .computePatientPosition(new VoxelPosition3D(imageFV.getFinalWidth() / 2, imageFV.getFinalHeight() / 2, 0));
            double firstViewerOffsetZ = 0;
            if(patientPositionFirstViewer != null && patientPositionFirstViewerImage0 != null) {
                firstViewerOffsetZ = patientPositionFirstViewer.getZ() - patientPositionFirstViewerImage0.getZ();
            }
            LOGGER.info("First viewer (" + firstViewer + "): patient pos (image 0) = " + patientPositionFirstViewerImage0 + " ==> delta = " + firstViewerOffsetZ);


            // A local class, so the check can read firstImageShifts directly. For each viewer with
            // a study, it starts at the centre of the first MPR image and moves by zOffset minus
            // that viewer's own Z offset. It then asks the study for the closest image, and any
            // failing viewer rejects the candidate.
            class CommonPatientPositionFinder {
                boolean isPatientPositionVisibleInAllViewers(final double zOffset) {
                    for(final ImageSliceViewer imageSliceViewer : firstImageShifts.keySet()) {
                        if(imageSliceViewer.getDicomStudy() != null) {
                            final AnatomicalComparisonOffsets firstImageShift = firstImageShifts.get(imageSliceViewer);
                            final dicomImage[] mprDicomImages = imageSliceViewer.getDicomStudy().getMprDicomImages();
                            final short xSize = imageSliceViewer.getDicomStudy().getXSize();
                            final short ySize = imageSliceViewer.getDicomStudy().getYSize();

                            final dicomImage image = mprDicomImages[0];
                            final PatientPosition3D patientPosition = image.getPatientAxes()
                                    .computePatientPosition(new VoxelPosition3D(xSize / 2, ySize / 2, 0));
                            // Example: an image-0 centre Z of 40, a zOffset of 12 and a viewer Z
                            // offset of 5 give a probe at Z 47.
                            patientPosition.setZ(patientPosition.getZ() + zOffset - firstImageShift.getZOffset());
                            final dicomImage isInStudy = imageSliceViewer.getDicomStudy().getClosestDicomImage(patientPosition);
                            // the position must fall strictly inside the study, not on its first or last image
                            if(isInStudy == null || isInStudy == mprDicomImages[0] || isInStudy == mprDicomImages[mprDicomImages.length - 1]) {
                                return false;
                            }

                        }
                    }
                    return true;
                }
            }

            final CommonPatientPositionFinder positionFinder = new CommonPatientPositionFinder();

            // Searches outward from firstViewerOffsetZ in steps of 1, alternating sides. With a
            // start of 10 the candidates are 10, 10, 11, 9, 12, 8 and so on, up to 299 away. The
            // first candidate accepted by all viewers wins, so smaller shifts are preferred and
            // the upward side wins a tie.
            int i = 0;
            for(i = 0; i < 300; i++) {

                zOffset = firstViewerOffsetZ + i;
                if(positionFinder.isPatientPositionVisibleInAllViewers(zOffset)) {
                    break;
                }
                zOffset = firstViewerOffsetZ - i;
                if(positionFinder.isPatientPositionVisibleInAllViewers(zOffset)) {
                    break;
                }
            }
            // No candidate within the range fitted every study, so the reference viewer's current
            // offset is kept.
            if(i == 300) {
                zOffset = firstViewerOffsetZ;
            }
            if(zOffset == Integer.MAX_VALUE) {
                zOffset = firstViewerOffsetZ;
            }

            PatientAxes patientAxes = null;
            // A second pass over the same viewers in the same order. Each target is computed as in
            // the probe, but the X and Y offsets are applied as well.
            for(final ImageSliceViewer imageSliceViewer : firstImageShifts.keySet()) {

                final AnatomicalComparisonOffsets firstImageShift = firstImageShifts.get(imageSliceViewer);
                final dicomImage image = imageSliceViewer.getDicomStudy().getMprDicomImages()[0];
                final short xSize = imageSliceViewer.getDicomStudy().getXSize();
                final short ySize = imageSliceViewer.getDicomStudy().getYSize();
                final VoxelPosition3D voxelPosition = new VoxelPosition3D(xSize / 2, ySize / 2, 0);
                final PatientPosition3D patientPosition = image.getPatientAxes()
                        .computePatientPosition(voxelPosition);
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Viewer (" + imageSliceViewer + "): patient pos (image 0) = " + patientPosition + " voxelPosition = " + voxelPosition);
                }
                patientPosition.setX(patientPosition.getX() + firstImageShift.getXOffset());
                patientPosition.setY(patientPosition.getY() + firstImageShift.getYOffset());
                patientPosition.setZ(patientPosition.getZ() + zOffset);
                patientPosition.setZ(patientPosition.getZ() - firstImageShift.getZOffset());
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Viewer (" + imageSliceViewer + "): going to patient pos = " + patientPosition + " voxelPosition = " + image.getPatientAxes()
                            .computeVoxelPosition3D(patientPosition));
                }

                // The axes of the first viewer visited are shared by all viewers. Insertion order
                // puts the reference viewer first, so its axes are the ones chosen.
                if(patientAxes == null) {
                    patientAxes = image.getPatientAxes();
                    LOGGER.info("Setting axes on " + imageSliceViewer.getDicomStudy().getId() + " to " + MatrixUtils.dumpMatrix(MatrixUtils.doubleMatrixToFloatMatrix(patientAxes.getArrayReference()), true));
                }

                // Every viewer of the group then receives the same position object and axes, so
                // the whole group moves to one common target.
                imageSliceViewer.localBedPositionComparison(patientPosition, patientAxes, true);

                if(referenceViewerGroup != null && imageSliceViewer == referenceViewerGroup.getBaseViewer()) {
                    for(final ImageSliceViewer isv : referenceViewerGroup.getViewers()) {
                        isv.localBedPositionComparison(patientPosition, patientAxes, true);
                    }
                } else if(imageSliceViewer == movingViewer) {
                    // Recorded only for the moving viewer, after its X, Y and Z offsets have been
                    // applied.
                    startAxes = patientAxes;
                    startPosition = patientPosition;
                    for(final ImageSliceViewer isv : viewerGroup.getViewers()) {
                        isv.localBedPositionComparison(patientPosition, patientAxes, true);
                    }
                }

            }
            return true;
        }
        else {
            LOGGER.error("Null Reference Viewer {} ; Null Group Base Viewer {}",
                    referenceViewerGroup == null,viewerGroup.baseViewer == null);
            return false;
        }
    }

    /**
     * Starts from the Z of the centre of currentViewer's first image. It scans each
     * ImageSliceViewer known to ViewerManager whose middle displayed image has the requested
     * orientation, and keeps the viewer whose first-image centre has a strictly smaller Z. Ties
     * keep the earlier viewer, and currentViewer is returned when none is lower. Example: Z values
     * of 50 for currentViewer, then 30 and 30, return the first viewer at 30.
     */
    private static ImageSliceViewer getViewerWithMaxZPos(final ImageSliceViewer currentViewer,
            final ImageOrientation orientation) {
        ImageSliceViewer current = currentViewer;

        dicomImage imageFV = currentViewer.getDicomStudy().getDicomImage(0);
        PatientPosition3D patientPositionFirstViewerImage0 = imageFV.getPatientAxes()
                .computePatientPosition(new VoxelPosition3D(imageFV.getFinalWidth() / 2, imageFV.getFinalHeight() / 2, 0));

        double max = patientPositionFirstViewerImage0.getZ();

        for(Viewer v : ViewerManager.getViewerList()) {
            if(v instanceof ImageSliceViewer) {
                // The orientation is taken from the middle element of the viewer's displayed image
                // list; for 5 images that is index 2.
                if(orientation.equals(DicomUtilities.getACSOrientation((dicomImage)((ImageSliceViewer)v)
                        .getDicomImages()
                        .get(((ImageSliceViewer)v).getDicomImages().size() / 2), false))) {
                    imageFV = ((ImageSliceViewer)v).getDicomStudy().getDicomImage(0);
                    patientPositionFirstViewerImage0 = imageFV.getPatientAxes()
                            .computePatientPosition(new VoxelPosition3D(imageFV.getFinalWidth() / 2, imageFV.getFinalHeight() / 2, 0));

                    if(patientPositionFirstViewerImage0.getZ() < max) {
                        current = (ImageSliceViewer)v;
                        max = patientPositionFirstViewerImage0.getZ();
                    }
                }
            }
        }
        return current;
    }

    /**
     * Reruns the whole search, so the offsets and positions are recomputed from the viewers'
     * current focus points.
     */
    @Override
    public boolean applyComparisonToAllViewers() {
        return compare();
    }

}
