/*
 * Supplies the flood fill with the neighbours of a voxel. It always gives the four in-plane edge
 * neighbours, adds the four in-plane diagonals when corners are on, and in 3D mode adds the voxels
 * directly above and below. In 3D with corners on, it also adds the eight voxels that differ by
 * one on every axis. All candidates are built first, then any lying outside the image source's
 * extent are filtered out, so callers never get out-of-range positions. The corner flag is mutable
 * and read on each call, so it must be set before a fill starts.
 */
package lorratec.om.image.volume.algorithm;

import java.util.ArrayList;
import java.util.List;

import lorratec.util.Condition;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.FloodFillTopology;
import lorratec.util.geometry.floodfill.ImageSource;

public class FloodFillTopologyNeighbours implements FloodFillTopology {

    private final ImageSource imageSource;

    private final boolean is3d;

    /**
     * Defaults to false, giving 4 neighbours in 2D and 6 in 3D; when true it gives 8 in 2D and 18
     * in 3D, because neighbours that change z together with only one of x or y are never produced.
     */
    private boolean isReturnCorners = false;

    public FloodFillTopologyNeighbours(ImageSource imageSource, boolean is3d) {
        super();
        this.imageSource = imageSource;
        this.is3d = is3d;
    }

    @Override
    public List<PixelPosition3D> getNeighbours(PixelPosition3D point) {
        // A new list is built on every call, so callers may modify it freely.
        List<PixelPosition3D> result = new ArrayList<>();

        result.add(new PixelPosition3D(point.getX() - 1, point.getY(), point.getZ()));
        result.add(new PixelPosition3D(point.getX(), point.getY() - 1, point.getZ()));
        result.add(new PixelPosition3D(point.getX() + 1, point.getY(), point.getZ()));
        result.add(new PixelPosition3D(point.getX(), point.getY() + 1, point.getZ()));
        if (isReturnCorners()) {
            result.add(new PixelPosition3D(point.getX() - 1, point.getY() - 1, point.getZ()));
            result.add(new PixelPosition3D(point.getX() - 1, point.getY() + 1, point.getZ()));
            result.add(new PixelPosition3D(point.getX() + 1, point.getY() - 1, point.getZ()));
            result.add(new PixelPosition3D(point.getX() + 1, point.getY() + 1, point.getZ()));
        }

        if (is3d) {
            result.add(new PixelPosition3D(point.getX(), point.getY(), point.getZ() - 1));
            result.add(new PixelPosition3D(point.getX(), point.getY(), point.getZ() + 1));
            if (isReturnCorners()) {
                result.add(new PixelPosition3D(point.getX() - 1, point.getY() - 1, point.getZ() - 1));
                result.add(new PixelPosition3D(point.getX() - 1, point.getY() + 1, point.getZ() - 1));
                result.add(new PixelPosition3D(point.getX() + 1, point.getY() - 1, point.getZ() - 1));
                result.add(new PixelPosition3D(point.getX() + 1, point.getY() + 1, point.getZ() - 1));
                result.add(new PixelPosition3D(point.getX() - 1, point.getY() - 1, point.getZ() + 1));
                result.add(new PixelPosition3D(point.getX() - 1, point.getY() + 1, point.getZ() + 1));
                result.add(new PixelPosition3D(point.getX() + 1, point.getY() - 1, point.getZ() + 1));
                result.add(new PixelPosition3D(point.getX() + 1, point.getY() + 1, point.getZ() + 1));
            }
        }
        // Example: in 2D without corners, point (0,0,z) yields four candidates; (-1,0,z) and
        // (0,-1,z) fail the bound check, which spans 0 to each max minus 1, leaving two.
        VectorUtilities.removeIf(result, new Condition<PixelPosition3D>() {

            @Override
            public boolean test(PixelPosition3D p) {
                return !p.isWithinBounds(0, FloodFillTopologyNeighbours.this.imageSource.getXmax() - 1, 0,
                        FloodFillTopologyNeighbours.this.imageSource.getYmax() - 1, 0,
                        FloodFillTopologyNeighbours.this.imageSource.getZmax() - 1);
            }
        });
        return result;
    }

    public void setReturnCorners(boolean isReturnCorners) {
        this.isReturnCorners = isReturnCorners;
    }

    private boolean isReturnCorners() {
        return isReturnCorners;
    }

}
