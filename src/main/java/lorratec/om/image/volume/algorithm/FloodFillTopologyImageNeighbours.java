package lorratec.om.image.volume.algorithm;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.floodfill.FloodFillTopology;

/**
 * The standard flood fill neighbour computation to compute the neighbours in image pixel offset.
 * <p>
 * <b>Note</b> this works only if uses physical mm to get the neighbours. If used with images just
 * adding +1 to the pixel position values, the result are not acurate under rotation:
 * 
 * <pre>
 *  1    2    3    4   5   6
 *  
 *                  4.5  5.0  5.5
 * 
 *  1.0  1.5  2.0  2.5 3.0 3.5
 * </pre>
 */
public class FloodFillTopologyImageNeighbours implements FloodFillTopology {

    private final ImageSlice imageSlice;
    private boolean returnCorners = false;
    private double xSpacing = 1.0;
    private double ySpacing = 1.0;


    public FloodFillTopologyImageNeighbours(ImageSlice imageSlice) {
        this.imageSlice = imageSlice;
        final PixelPosition3D initialPoint = imageSlice.computePixelPosition3D(new ImagePoint(0, 0));

        // the spacing is the first image offset that moves about one unit in 3D
        for (int x = 0; x < imageSlice.getDicomImage().getWidth() / 2; x++) {
            PixelPosition3D pos3D = imageSlice.computePixelPosition3D(new ImagePoint(x, 0));
            if (pos3D.computeDistanceTo(initialPoint) >= 0.99) {
                // x is already an int, so the rounding has no effect; the spacing is a whole
                // number of pixels.
                xSpacing = Math.round(x);
                break;
            }
        }
        for (int y = 0; y < imageSlice.getDicomImage().getWidth() / 2; y++) {
            PixelPosition3D pos3D = imageSlice.computePixelPosition3D(new ImagePoint(0, y));
            if (pos3D.computeDistanceTo(initialPoint) >= 0.99) {
                ySpacing = Math.round(y);
                break;
            }
        }
    }

    @Override
    public List<PixelPosition3D> getNeighbours(PixelPosition3D point) {
        ImagePoint imagePoint = imageSlice.computeImagePoint(point);
        List<ImagePoint> imageNeighbours = new ArrayList<ImagePoint>();
        imageNeighbours.add(new ImagePoint(imagePoint.getX() - xSpacing, imagePoint.getY()));
        imageNeighbours.add(new ImagePoint(imagePoint.getX(), imagePoint.getY() - ySpacing));
        imageNeighbours.add(new ImagePoint(imagePoint.getX() + xSpacing, imagePoint.getY()));
        imageNeighbours.add(new ImagePoint(imagePoint.getX(), imagePoint.getY() + ySpacing));
        if (returnCorners) {
            imageNeighbours.add(new ImagePoint(imagePoint.getX() - xSpacing, imagePoint.getY() - ySpacing));
            imageNeighbours.add(new ImagePoint(imagePoint.getX() - xSpacing, imagePoint.getY() + ySpacing));
            imageNeighbours.add(new ImagePoint(imagePoint.getX() + xSpacing, imagePoint.getY() - ySpacing));
            imageNeighbours.add(new ImagePoint(imagePoint.getX() + xSpacing, imagePoint.getY() + ySpacing));
        }

        List<PixelPosition3D> result = new ArrayList<PixelPosition3D>();

        Rect2D<ImagePoint> imageBounds = new Rect2D<ImagePoint>(new ImagePoint(0, 0), new ImagePoint(
                imageSlice.getDicomImage().getWidth() - 1, imageSlice.getDicomImage().getHeight() - 1));

        for (ImagePoint p : imageNeighbours) {
            // Neighbours outside the image are dropped, so edge points get fewer neighbours.
            if (imageBounds.contains(p))
                result.add(imageSlice.computePixelPosition3D(p).roundInt());
        }

        return result;
    }

    /**
     * If set to true, the topology will also return the corner neighbours. If set to false (Default
     * value), only the top, left, bottom and right neighbours are returned.
     * 
     * @param returnCorners
     *            boolean; if true, return corner neighbours
     */
    public void setReturnCorners(boolean returnCorners) {
        this.returnCorners = returnCorners;
    }

}
