/*
 * Mouse tool that seeds a volume computation. A press records the 3D voxel under the mouse and
 * adds new start data unless it lands on an existing seed circle. A drag stretches a line segment
 * from that voxel, with a preview circle. The release fixes the segment, records it in history,
 * starts computing, adds a bookmark and switches the left-button tool. State shared between calls
 * is the startPosition field and the current start data held by the viewer's
 * VolumeDetectionManager, so start must run before drag and stop.
 */
package lorratec.om.image.volume.action;

import java.awt.event.MouseEvent;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.ViewerWithBookmarks;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.toolbar.data.VolumeDetectionStartData;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.geometry.Circle;
import lorratec.util.geometry.LineSegment;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.ScreenPoint;

public class VolumeDetectionAction extends ActionManager {

    /**
     * Set by start and read by drag and stop, which rely on start having run for the current
     * gesture.
     */
    private PixelPosition3D startPosition;

    public VolumeDetectionAction() {
        super("VolumeComputationStart");
        displayName = Language.translate("Volume computation");
        super.setIconName("volume_32.png");
        toolName = "volumeDetection";
    }

    @Override
    public void deactivate(ImageSliceViewer imageSliceViewer) {
        // DO NOTHING
    }

    @Override
    public void activate(ImageSliceViewer imageSliceViewer) {
        // Creates a detection for this viewer when none is current; start relies on this, since it
        // does not null-check the detection.
        VolumeDetectionManager manager = imageSliceViewer.getVolumeDetectionManager();
        if (manager.getCurrentVolumeDetection() == null) {
            manager.addVolumeDetection(new VolumeDetection<>(imageSliceViewer));
        }
        // Controls are marked active on every activation, for a new or an existing detection.
        manager.getCurrentVolumeDetection().setControlActive(true);
    }

    @Override
    public void cancel(ImageSliceViewer imageSliceViewer, boolean toolCancelledByUser) {
        VolumeDetectionManager manager = imageSliceViewer.getVolumeDetectionManager();
        VolumeDetection<Integer> currentVolumeDetection = manager.getCurrentVolumeDetection();
        if (currentVolumeDetection != null) {
            // Cancelling discards only the start data being drawn; the detection and its earlier
            // seeds stay, with controls active.
            currentVolumeDetection.setControlActive(true);
            VolumeDetectionStartData<Integer> currentStartData = currentVolumeDetection.getCurrentStartData();
            if (currentStartData != null) {
                currentVolumeDetection.removeStartData(currentStartData);
            }
        }
    }

    @Override
    public void drag(ImageSlice is, MouseEvent mouseEvent) {
        VolumeDetectionManager manager = is.getImageSliceViewer().getVolumeDetectionManager();
        VolumeDetection<Integer> detection = manager.getCurrentVolumeDetection();
        // Without a current detection or start data there is nothing to stretch, so the drag is
        // ignored.
        if (detection == null) return;
        VolumeDetectionStartData<Integer> currentStartData = detection.getCurrentStartData();
        if (currentStartData == null) return;
        ScreenPoint stopPosition = new ScreenPoint(mouseEvent);
        // The screen point is converted to an image point and then to a voxel, the same path start
        // used for startPosition.
        PixelPosition3D stopVoxelPosition = is.computePixelPosition3D(is.computeImagePoint(stopPosition));
        currentStartData.setStartingLineSegment(new LineSegment<PixelPosition3D>(startPosition, stopVoxelPosition));
        // Built from the segment midpoint and the current drag voxel, so the circle grows with the
        // segment.
        Circle<PixelPosition3D> circle = new Circle<PixelPosition3D>(currentStartData.getLineSegment().getMiddlePoint(), stopVoxelPosition);
        currentStartData.setCircle(circle);
        currentStartData.setAddVolumeEnabled(true);
        // Drawing stays on during the drag so the preview is painted; stop turns it off when the
        // segment is final.
        currentStartData.setDrawingEnabled(true);
        is.refresh();
    }

    @Override
    public void move(ImageSlice is, MouseEvent me) {
        // Moving without a button pressed only repaints; no detection state changes.
        is.repaint();
    }

    @Override
    public void start(ImageSlice is, MouseEvent mouseEvent) {
        startPosition = is.computePixelPosition3D(is.computeImagePoint(new ScreenPoint(mouseEvent)));
        VolumeDetectionManager manager = is.getImageSliceViewer().getVolumeDetectionManager();
        VolumeDetection<Integer> volumeDetection = manager.getCurrentVolumeDetection();
        ScreenPoint screenPoint = new ScreenPoint(mouseEvent);
        PixelPosition3D currentMousePosition = is.computePixelPosition3D(is.computeImagePoint(screenPoint));
        boolean tryToDrawCircleInExistingCircle = false;
        // A press inside any existing seed circle, or within 2.0 of its outline, counts as a hit;
        // null entries and entries without a circle are skipped.
        for (VolumeDetectionStartData<Integer> currentStartData : volumeDetection.getStartDataList()) {
            if (currentStartData == null ||
                currentStartData.getCircle() == null) {
                continue;
            }
            Circle<PixelPosition3D> circle = currentStartData.getCircle();
            if (circle == null) {
                continue;
            }
            if (circle.isPointInCircleSurface(currentMousePosition) ||
                circle.isPointAroundCircle(currentMousePosition, 2.0)) {
                tryToDrawCircleInExistingCircle = true;
            }
        }
        if (!tryToDrawCircleInExistingCircle) {
            // Any running computation is cancelled before the seed set changes. The new seed uses
            // the MPR images the study returns for the pressed slice's image.
            volumeDetection.cancelComputing();
            VolumeDetectionStartData<Integer> startData = new VolumeDetectionStartData<Integer>(volumeDetection, is.getImageSliceViewer().getDicomStudy().getMprDicomImages(is.getDicomImage()));
            volumeDetection.addStartData(startData);
            startData.setAddVolumeEnabled(true);
        }
    }

    @Override
    public void stop(ImageSlice is, MouseEvent mouseEvent) {
        VolumeDetectionManager manager = is.getImageSliceViewer().getVolumeDetectionManager();
        VolumeDetection<Integer> detection = manager.getCurrentVolumeDetection();
        if (detection == null) return;
        VolumeDetectionStartData<Integer> currentStartData = detection.getCurrentStartData();
        if (currentStartData == null) return;
        PixelPosition3D stopVoxelPosition = is.computePixelPosition3D(is.computeImagePoint(new ScreenPoint(mouseEvent)));
        LineSegment<PixelPosition3D> lineSegment = new LineSegment<PixelPosition3D>(startPosition, stopVoxelPosition);
        // A release at the press point gives length 0 and ends without committing; the negated
        // test also rejects a NaN length.
        if (!(lineSegment.getLength() > 0.0)) {
            return;
        }
        dicomImage[] mprDicomImages = detection.getMprDicomImages();
        List<dicomImage[]> mprDicomImagesList = is.getImageSliceViewer().getDicomStudy().getMprDicomImagesList();
        // Commits when the detection has no MPR set yet, the study has a single set, or the
        // pressed image is in the detection's set. Example: a study with two sets, a detection
        // bound to the first and a release on an image from the second runs cancel, which removes
        // the current seed.
        if (mprDicomImages == null || 
            mprDicomImagesList.size() == 1 || 
            ArrayUtilities.indexOf(is.getDicomImage(), mprDicomImages) >= 0) {
            currentStartData.setStartingLineSegment(lineSegment);
            currentStartData.setAddVolumeEnabled(true);
            currentStartData.setDrawingEnabled(false);
            // Drawing is turned off since the segment is final, and the seed is added to the
            // manager's history before the refresh.
            manager.getHistory().addHistoryItem(currentStartData);
            is.refresh();

            detection.startCompute();
            if (is.getImageSliceViewer() instanceof ViewerWithBookmarks) {
                ((ViewerWithBookmarks) is.getImageSliceViewer()).addBookmark();
            }
            // After starting, the left-button tool changes by selecting a button model:
            // "DoNothingLeft" when calculation inside the boundary is enabled, otherwise
            // "VolumeComputationCutLeft".
            if (detection.isCalculationInsideBoundaryEnabled()) {
                Action noAction = is.getImageSliceViewer().getActions().getAction("DoNothingLeft");
                noAction.getButtonModel().setSelected(true);
            } else {
                Action cutAction = is.getImageSliceViewer().getActions().getAction("VolumeComputationCutLeft");
                cutAction.getButtonModel().setSelected(true);
            }
        } else {
            cancel(is.getImageSliceViewer());
        }
    }
    
    
    @Override
    public boolean isActionValid(ImageSliceViewer viewer) {
        // The null test comes first so the inherited check never receives a null viewer.
        return viewer != null &&
                super.isActionValid(viewer) &&
                thisLorratecApplication.getBooleanProperty("volumeComputationPermission", false);
    }    
    


    @Override
    public boolean isActionEnabled(ImageSliceViewer window) {
        if (window.getDicomStudy() == null || !window.isDecompressionFinished()) {
            return false;
        }
        dicomImage[] mprDicomImages = window.getDicomStudy().getMprDicomImages();
        // Same rule as the base actions: more than five MPR images are needed.
        if (!super.isActionEnabled(window) || mprDicomImages == null || mprDicomImages.length <= 5) {
            return false;                                
        }
        VolumeDetectionManager manager = window.getVolumeDetectionManager();
        VolumeDetection<Integer> detection = manager.getCurrentVolumeDetection();
        // With no current detection the tool stays enabled, since activate creates one; an
        // existing detection blocks it only while computing.
        return detection == null || !detection.isComputing();
    }        
   
}
