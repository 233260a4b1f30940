/*
 * Represents one detected volume border voxel as a painted circle point of size 0.5 on its owning
 * volume detection. It keeps the 3D position so the 2D image point can be recomputed for each
 * slice.
 */
package lorratec.om.image.volume;

import lorratec.om.image.layer.BasicObjectPoint;
import lorratec.om.image.layer.BasicObjectPointParams;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PixelPosition3D;

public class BasicObjectPointVolumeDetection extends BasicObjectPoint {

    private final PixelPosition3D pixelPosition3D;

    public BasicObjectPointVolumeDetection(PixelPosition3D pixelPosition3D, ComplexObjectVolumeDetection complexObjectVolumeDetection) {
        // The initial image point takes only x and y; z is dropped.
        super(
            new ImagePoint(pixelPosition3D.getX(), pixelPosition3D.getY()),
            complexObjectVolumeDetection);
        this.pixelPosition3D = pixelPosition3D;
        getParams().setShape(BasicObjectPointParams.BasicObjectPointShape.CIRCLE);
        getParams().setPainted(true);
        getParams().setSize(0.5f);
    }

    public PixelPosition3D getPixelPosition3D() {
        return pixelPosition3D;
    }
}
