/*
 * Mouse tool that edits the current volume detection with cut lines. A press and drag trace points
 * into a VolumeDetectionCutDataLine. The first release marks the line drawn; the next release sets
 * a user start point and applies the cut. A traced region that is already closed is cut on its
 * release. A shift-press hands the whole gesture to the manager's volume detection action, held in
 * delegateTool until release or cancel. The line in progress is looked up each time as the
 * detection's last cut data that is still editing.
 */
package lorratec.om.image.volume.action;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionCutData;
import lorratec.om.image.volume.VolumeDetectionCutDataLine;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.ScreenPoint;

public class VolumeDetectionCutAction extends ActionManager {

    /**
     * Non-null only during a shift-started gesture; while set, drag, move, stop and cancel go to
     * it and the cut data is left alone.
     */
    private ActionManager delegateTool = null;

    public VolumeDetectionCutAction() {
        super("VolumeComputationCut");
        displayName = Language.translate("Cut volume");
        super.setIconName("cut_32.png");
        toolName = "volumeDetectionCut";
        setInstructions(Language.translate("Trace a line and a point") + "," + Language.translate(" or trace a closed region") + ","+Language.translate(" or shift-click to add another volume"));
    }

    @Override
    public void deactivate(ImageSliceViewer is) {
        // Cursors are set per slice, so every slice in the viewer gets the default cursor back.
        changeCursor(is, Cursor.getDefaultCursor());
    }

    @Override
    public void activate(ImageSliceViewer is) {
        changeCursor(is, getCursor());
    }

    @Override
    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    private void changeCursor(ImageSliceViewer is, Cursor cursor) {
        List<? extends ImageSlice> imageSlices = is.getImageSlices();
        for (ImageSlice imageSlice : imageSlices) {
            imageSlice.setCursor(cursor);
        }
    }

    @Override
    public void cancel(ImageSliceViewer imageSliceViewer, boolean toolCancelledByUser) {
        // The delegate is cancelled, deactivated and dropped, so the next gesture is a cut again.
        if (delegateTool != null) {
            delegateTool.cancel(imageSliceViewer, toolCancelledByUser);
            delegateTool.deactivate(imageSliceViewer);
            delegateTool = null;
            return;
        }
        VolumeDetection volumeDetection = getVolumeDetection(imageSliceViewer);
        if (volumeDetection != null) {
            // Without a delegate, the unfinished cut line, if there is one, is removed from the
            // detection.
            VolumeDetectionCutDataLine currentCutData = getCurrentCutDataLine(imageSliceViewer);
            if (currentCutData != null) {
                volumeDetection.removeCutData(currentCutData);
            }
        }
    }

    @Override
    public void drag(ImageSlice is, MouseEvent mouseEvent) {
        if (delegateTool != null) {
            delegateTool.drag(is, mouseEvent);
            return;
        }
        VolumeDetection volumeDetection = getVolumeDetection(is.getImageSliceViewer());
        if (volumeDetection != null) {
            VolumeDetectionCutDataLine currentCutData = getCurrentCutDataLine(is.getImageSliceViewer());
            if (currentCutData != null) {
                // Points are added only while the line is still being traced; once it is drawn, a
                // drag just repaints.
                if (!currentCutData.isLineDrawn()) {
                    ScreenPoint position = new ScreenPoint(mouseEvent);
                    currentCutData.addPoint(is, position);
                }
            }
        }
        is.repaint();
    }

    private VolumeDetection<Integer> getVolumeDetection(ImageSliceViewer isv) {
        VolumeDetectionManager manager = isv.getVolumeDetectionManager();
        VolumeDetection<Integer> volumeDetection = manager.getCurrentVolumeDetection();
        return volumeDetection;
    }

    @Override
    public void move(ImageSlice is, MouseEvent me) {
        if (delegateTool != null) {
            delegateTool.move(is, me);
        }
    }

    @Override
    public void start(ImageSlice is, MouseEvent mouseEvent) {
        // The seeding tool is activated and given this press, then kept in delegateTool so the
        // rest of the gesture reaches it.
        if (mouseEvent.isShiftDown()) {
            delegateTool = is.getImageSliceViewer().getVolumeDetectionManager().getVolumeDetectionAction();
            delegateTool.activate(is.getImageSliceViewer());
            delegateTool.start(is, mouseEvent);
            return;
        }
        VolumeDetection volumeDetection = getVolumeDetection(is.getImageSliceViewer());
        if (volumeDetection != null) {
            // Any running computation is cancelled before editing. A new line is created only when
            // the last cut data is not an editing line.
            volumeDetection.cancelComputing();
            VolumeDetectionCutDataLine currentCutData = getCurrentCutDataLine(is.getImageSliceViewer());
            if (currentCutData == null) {
                currentCutData = new VolumeDetectionCutDataLine(volumeDetection);
                volumeDetection.addCutData(currentCutData);
            }
            ScreenPoint position = new ScreenPoint(mouseEvent);
            // A press on an unfinished line adds a point. Once the line is drawn, the press adds
            // nothing and the release chooses the start point.
            if (!currentCutData.isLineDrawn()) {
                changeCursor(is.getImageSliceViewer(), getCursor());
                currentCutData.addPoint(is, position);
                return;
            }
        }

    }

    @Override
    public void stop(ImageSlice is, MouseEvent mouseEvent) {
        // A delegated gesture ends here, leaving the cut tool's own data untouched.
        if (delegateTool != null) {
            delegateTool.stop(is, mouseEvent);
            delegateTool.deactivate(is.getImageSliceViewer());
            delegateTool = null;
            return;
        }
        VolumeDetection volumeDetection = getVolumeDetection(is.getImageSliceViewer());
        if (volumeDetection == null) return;
        dicomImage[] mprDicomImages = volumeDetection.getMprDicomImages();
        List<dicomImage[]> mprDicomImagesList = is.getImageSliceViewer().getDicomStudy().getMprDicomImagesList();
        // Same MPR set rule as the seeding tool; a release on an image outside the detection's set
        // cancels and removes the editing line.
        if (mprDicomImages == null || 
            mprDicomImagesList.size() == 1 || 
            ArrayUtilities.indexOf(is.getDicomImage(), mprDicomImages) >= 0) {
            VolumeDetectionCutDataLine currentCutData = getCurrentCutDataLine(is.getImageSliceViewer());
            if (currentCutData != null) {
                ScreenPoint position = new ScreenPoint(mouseEvent);
                // The first release of an open trace adds its last point, marks the line drawn and
                // shows the hand cursor to ask for the start point.
                if ((!currentCutData.isLineDrawn() && !currentCutData.isClosedRegion())) {
                    currentCutData.addPoint(is, position);
                    currentCutData.setLineDrawn(true);
                    changeCursor(is.getImageSliceViewer(), Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    // For an open line the release voxel becomes the user start point; a closed
                    // region needs none.
                    if (!currentCutData.isClosedRegion()) {
                        ImagePoint imagePoint = is.computeImagePoint(position);
                        PixelPosition3D voxelPosition = is.computePixelPosition3D(imagePoint);
                        currentCutData.setUserStartPoint(voxelPosition);
                        changeCursor(is.getImageSliceViewer(), getCursor());
                    }

                    // Editing is switched off before the cut, so getCurrentCutDataLine stops
                    // returning this line and the next press starts a new one; the line then goes
                    // into history.
                    currentCutData.setEditing(false);
                    currentCutData.cut();
                    VolumeDetectionManager manager = is.getImageSliceViewer().getVolumeDetectionManager();
                    manager.getHistory().addHistoryItem(currentCutData);
                }
            }
        } else {
            cancel(is.getImageSliceViewer());
        }
    }
    

    @Override
    public boolean isActionValid(ImageSliceViewer viewer) {
        // The permission property defaults to false, as in the other volume actions.
        return  super.isActionValid(viewer) &&
            thisLorratecApplication.getBooleanProperty("volumeComputationPermission", false);
    }    
    
    
    /**
     * Only the last cut data counts, and only if it is a line still editing. If the last item is
     * another VolumeDetectionCutData type or a finished line, null is returned and start creates a
     * new line.
     */
    private VolumeDetectionCutDataLine getCurrentCutDataLine(ImageSliceViewer isv) {
        VolumeDetection<Integer> volumeDetection = getVolumeDetection(isv);
        if (volumeDetection != null) {
            List<VolumeDetectionCutData> cutDataList = volumeDetection.getCutDataList();
            if (!cutDataList.isEmpty()) {
                VolumeDetectionCutData volumeDetectionCutData = cutDataList.get(cutDataList.size() - 1);
                if (volumeDetectionCutData instanceof VolumeDetectionCutDataLine) {
                    VolumeDetectionCutDataLine data = (VolumeDetectionCutDataLine) volumeDetectionCutData;
                    if (data.isEditing()) {
                        return data;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isActionEnabled(ImageSliceViewer window) {
        if (window.getDicomStudy() == null || !window.isDecompressionFinished()) {
            return false;
        }
        dicomImage[] mprDicomImages = window.getDicomStudy().getMprDicomImages();
        if (!super.isActionEnabled(window) || mprDicomImages == null || mprDicomImages.length <= 5) {
            return false;                                
        }
        VolumeDetection<Integer> volumeDetection = window.getVolumeDetectionManager().getCurrentVolumeDetection();
        // Unlike the seeding tool, cutting needs an existing detection that is non-empty and not
        // computing.
        return (volumeDetection != null && !volumeDetection.isEmpty() && !volumeDetection.isComputing());
    }        

}
