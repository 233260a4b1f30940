/*
 * Developer overlay that lists the mouse position in several coordinate spaces, in magenta
 * multi-line text, while the geometric-data online option is enabled. A mouse-motion listener
 * registered in the constructor stores each screen point and repaints the slice, and getText
 * rebuilds the lines on each paint. cleanMemory unregisters the listener. The lines cover screen
 * and pixel positions, then either the ultrasound region coordinates under the mouse, or image,
 * voxel and bounds data plus patient coordinates.
 */
package lorratec.om.image.displayedtexts;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.onlineinfo.items.ViewersAdvancedOnlineInfo;
import lorratec.generic.onlineinfo.items.ViewersAdvancedOnlineInfoOption;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.util.DicomUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.ScreenPoint;
import lorratec.util.geometry.VoxelPosition3D;

public class DisplayedTextDevGeometry extends DisplayedTextActor {
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Null until the first mouse move, so getText returns nothing before then.
     */
    private ScreenPoint mouseScreenPoint;

    private MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            mouseScreenPoint = new ScreenPoint(e.getX(), e.getY());
            imageSlice.repaint();
        }
    };

    public DisplayedTextDevGeometry(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        setPainter(new DisplayedTextMultiLinePainter(this) {
            @Override
            public Color getColor() {
                return Color.MAGENTA;
            }
        });
        if (imageSlice != null) {
            imageSlice.addMouseMotionListener(mouseMotionListener);
        }
    }

    @Override
    public Object getText() {
        if ((mouseScreenPoint != null) && isValid()) {
            return buildMousePositionText();
        } else {
            return null;
        }
    }

    @Override
    public boolean isValid() {
        // Suppressed in special paint mode and unless the geometric-data option is enabled.
        return super.isValid() &&
                !getImageSlice().specialPaintMode &&
                ViewersAdvancedOnlineInfo.isOptionEnabled(ViewersAdvancedOnlineInfoOption.DISPLAY_GEOMETRIC_DATA);
    }

    @Override
    public boolean isVisible() {
        return defaultIsVisible(true);
    }

    @Override
    public void cleanMemory() {
        if (imageSlice != null) {
            imageSlice.removeMouseMotionListener(mouseMotionListener);
        }
        super.cleanMemory();
    }

    /**
     * A fresh list is built on every call. The patient or region coordinate line, when present, is
     * always added last.
     */
    private List<String> buildMousePositionText() {
        List<String> mousePositionText = new ArrayList<>();
        // Three decimals are used for region and patient coordinates; screen, pixel, image and
        // voxel values use whole-number formatting.
        String elementFormat = "%11.3f";
        String pixelFormat = "%4.0f";

        /* screen position */
        double[] mouseScreenPointArray = new double[]{mouseScreenPoint.getX(), mouseScreenPoint.getY()};
        mousePositionText.add("Screen:    " + StringUtilities.format1DMatrix(mouseScreenPointArray, pixelFormat));

        /* pixel position */
        Point2D mouseRealPoint = ObjectOverlay.computeRealPoint(mouseScreenPoint.getX(), mouseScreenPoint.getY(),
                imageSlice);
        ImagePoint mouseImagePoint = new ImagePoint(mouseRealPoint.getX(), mouseRealPoint.getY());
        PixelPosition3D pixelPosition3D = getImageSlice().computePixelPosition3D(mouseImagePoint);
        if (pixelPosition3D != null) {
            double[] pixelPositionArray = new double[]{pixelPosition3D.getX(),
                    pixelPosition3D.getY(),
                    pixelPosition3D.getZ()};
            mousePositionText.add("Pixel:     " + StringUtilities.format1DMatrix(pixelPositionArray, pixelFormat));
        } else {
            mousePositionText.add("Pixel:     -");
        }

        /* patient/region */
        String mousePoint3dLabel = null;
        Point3D mousePoint3d = null;

        dicomImage di = imageSlice != null ? imageSlice.getCurrentlyDisplayedDicomImage() : null;
        USRegionCalibrationModule usRegionCalibrationModule = null;
        PatientAxes pa = null;
        if (di != null) {
            // Any failure is logged and leaves the patient axes null, which drops all the patient
            // and region lines.
            try {
                usRegionCalibrationModule = getMousePositionUsRegionCalibrationModule(di, mouseImagePoint);
                pa = usRegionCalibrationModule != null
                        ? usRegionCalibrationModule.getPatientAxes()
                        : di.getPatientAxes();
            } catch (Exception e) {
                LOGGER.error("Error while retrieving patient axes", e);
            }
        }
        double[] mousePoint3dArray = null;
        if (pa != null) {
            // A point inside an ultrasound region gives 2D region coordinates. An image without
            // regions gives 3D patient coordinates plus image, voxel and bounds lines. A point
            // outside every region of an image that has regions gives none of these.
            if (usRegionCalibrationModule != null) {
                mousePoint3dLabel = "Region[" + usRegionCalibrationModule.getIndex() + "]: ";
                mousePoint3d = ComplexObject.toRegionPoint(usRegionCalibrationModule, mouseImagePoint);
                mousePoint3dArray = new double[]{mousePoint3d.getX(), mousePoint3d.getY()};
            } else if (di.getUSRegionCalibrationModules().isEmpty()) {
                mousePoint3dLabel = "Patient:   ";
                // The point is taken at voxel depth 0 of the current image.
                mousePoint3d = pa.computePatientPosition(new VoxelPosition3D(mouseImagePoint.getX(),
                        mouseImagePoint.getY(), 0));
                mousePoint3dArray = new double[]{mousePoint3d.getX(), mousePoint3d.getY(), mousePoint3d.getZ()};
                /*
                    dicom.image position (in image geometry)
                 */
                PatientPosition3D patientPosition3D = di.computePatientPosition(mouseImagePoint);
                // The image line maps the patient position into the pixel grid of the viewer's
                // base study. The voxel line is relative to that study's first non-scout image.
                dicomStudy studyOfViewer = getImageSlice().getImageSliceViewer().getBaseDisplayedStudy().getDicomStudy();
                PixelPosition3D pixelPosition = DicomUtilities.computePixelPosition3D(patientPosition3D,
                        studyOfViewer);
                mousePositionText.add("Image:      " + StringUtilities.format1DMatrix(
                        new double[]{pixelPosition.getX(), pixelPosition.getY(), pixelPosition.getZ()},
                        pixelFormat));
                /*
                    voxel position
                 */
                dicomImage firstDicomImage = DicomUtilities.getFirstNonScoutImage(studyOfViewer.getData());
                VoxelPosition3D voxelPosition = firstDicomImage.computeImageVoxelPosition(patientPosition3D);
                mousePositionText.add("Voxel:      "
                        + StringUtilities.format1DMatrix(new double[]{voxelPosition.getX(),
                                voxelPosition.getY(), voxelPosition.getZ()}, pixelFormat));
                /*
                    bounds (for debug)
                 */
                mousePositionText.add("Bounds (Voxel):" + studyOfViewer.getBounds());
            }
            if ((mousePoint3dLabel != null) && (mousePoint3dArray != null)) {
                mousePositionText.add(mousePoint3dLabel + StringUtilities.format1DMatrix(mousePoint3dArray,
                        elementFormat));
            }
        }
        return mousePositionText;
    }

    /**
     * Returns the first region, in list order, whose rectangle contains the point, so the earliest
     * of overlapping regions wins; null for a null point or an image with no regions.
     */
    private USRegionCalibrationModule getMousePositionUsRegionCalibrationModule(dicomImage di, ImagePoint imagePoint) {
        List<USRegionCalibrationModule> usRegionCalibrationModuleList = di != null
                ? di.getUSRegionCalibrationModules()
                : new ArrayList<>();
        if ((imagePoint != null) && !usRegionCalibrationModuleList.isEmpty()) {
            for (USRegionCalibrationModule usRegionCalibrationModule : usRegionCalibrationModuleList) {
                if (usRegionCalibrationModule.getRegionLocationAsRectangle().contains(imagePoint.getX(),
                        imagePoint.getY())) {
                    return usRegionCalibrationModule;
                }
            }
            return null;
        } else {
            return null;
        }
    }
}
