package lorratec.om.image.suv;

import com.lorratec.core.string.PatternUtils;

import java.util.ArrayList;
import java.util.List;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.net.LoginEvent;
import lorratec.om.image.Millimetric3DPosition;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.fusion.FusionCorregistrationModel;
import lorratec.util.DicomUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * This class groups every functions useful for SUV calculations.
 */
public final class SUVUtilities {

    /**
     * Replaced, not mutated, on each reload, so callers holding the old list keep a consistent
     * copy.
     */
    private static List<String> allowedSUVManufacturerModels = null;

    static {
        reloadListAllowedManufacturerModels();
        // The list is reloaded after each login, as properties can differ per session.
        ClientSessionManager.getEventProducer().addEventListener(new IEventListener() {
            @Override
            public void eventReceived(Event event) {
                if (event instanceof LoginEvent) {
                    reloadListAllowedManufacturerModels();
                }
            }
        });
    }

    private static void reloadListAllowedManufacturerModels() {
        List<String> models = new ArrayList<String>();
        List<String> properties = thisLorratecApplication.getListProperty("suv.manufacturerModels.allowed", ";");
        for (String prop : properties) {
            // Each semicolon-separated property entry becomes a regex later used by
            // String.matches.
            models.add(PatternUtils.convertSimplifiedRegex(prop));
        }
        allowedSUVManufacturerModels = models;
    }

    /**
     * Retuns every pixels "in" the sphere model defined by (position, radius)
     * @param ds The study to calculate the SUV.
     * @param position Absolute position of the center of the sphere
     * @param zRadius Length of the sphere in z-dimension (will give values for x and y side)
     * @return Pixels "in" the sphere
     */
    public static List<Float> getPixelsInSphere(dicomStudy ds, Millimetric3DPosition position, float zRadius,
            FusionCorregistrationModel corregistrationModel) {

        if (ds == null) {
            throw new IllegalArgumentException ("The provided dicom study cannot be null!");
        }

        // The co-registration offset is subtracted so the sphere centre lands in the study's own
        // frame.
        double offsetX = corregistrationModel != null ? corregistrationModel.getOffsetX() : 0.0d;
        double offsetY = corregistrationModel != null ? corregistrationModel.getOffsetY() : 0.0d;
        double offsetZ = corregistrationModel != null ? corregistrationModel.getOffsetZ() : 0.0d;

        Millimetric3DPosition millimetric3DPosition = new Millimetric3DPosition(position.getX().doubleValue() - offsetX,
                position.getY().doubleValue() - offsetY, position.getZ().doubleValue() - offsetZ);

        // Result
        List<Float> result = new ArrayList<Float>();

        // List of images in range
        List<dicomImage> imagesInRange = ds.getImagesInRange(millimetric3DPosition.getZ().doubleValue() - zRadius,
                millimetric3DPosition.getZ().doubleValue() + zRadius);

        // Calculating sample for the sphere
        if (!imagesInRange.isEmpty()) {
            for (dicomImage image : imagesInRange) {
                result.addAll(getPixelsInCircle(image, millimetric3DPosition, zRadius));
            }
        }

        return result;
    }

    /**
     * Returns every pixel "in" the provided circle (an image and a center with a radius).
     */
    public static List<Float> getPixelsInCircle(dicomImage image, Millimetric3DPosition position, float zRadius) {
        List<Float> result = new ArrayList<Float>();

        PixelRaster pixels = image.getPixelRaster();

        // Getting dimension of the zone
        int imWidth = pixels.getWidth();
        int imHeight = pixels.getHeight();

        // Computing the radius of the circle for this image. Using pythagore ...
        double yRadius = Math.sqrt(Math.pow(zRadius, 2) - Math.pow(image.getImagePositionZ() - position.getZ().doubleValue(), 2));

        // Conversion millimetric y radius to pixel
        int starty = Math.round(DicomUtilities.getPixelYCoord(position.getY().doubleValue() - yRadius, image));
        int endy = Math.round(DicomUtilities.getPixelYCoord(position.getY().doubleValue() + yRadius, image));

        double xRadius;
        int startx, endx;
        // Row range is clamped to the image so circles near the edge read only existing pixels.
        for (int y = Math.max(starty, 0); y <= Math.min(imHeight -1, endy); y++) {
            // Pythagore to compute the x radius of the circle
            // A row whose centre lies just outside the circle (first or last row) gives a radius of 0.
            xRadius = Math.sqrt(Math.max(0, Math.pow(yRadius, 2) - Math.pow(DicomUtilities.getAbsoluteYCoord(y, image) - position.getY().doubleValue(), 2)));

            // Conversion millimetric x radius to pixel
            startx = Math.round(DicomUtilities.getPixelXCoord(position.getX().doubleValue() - xRadius, image));
            endx = Math.round(DicomUtilities.getPixelXCoord(position.getX().doubleValue() + xRadius, image));

            // Column range is clamped to the image; each pixel inside is read as a physical value,
            // not a raw stored one.
            for (int x = Math.max(startx, 0); x <= Math.min(imWidth-1, endx); x++) {
                float pixel = image.getPhysicalValue(x, y);
                result.add(pixel);
            }
        }

        return result;
    }

    public static List<String> getAllowedManufacturerModels() {
        return allowedSUVManufacturerModels;
    }
}
