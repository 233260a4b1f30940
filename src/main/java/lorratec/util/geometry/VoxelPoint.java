package lorratec.util.geometry;

/**
 * A point in the voxel grid of a volume, in voxel units.
 */
public class VoxelPoint extends Point3D<VoxelPoint> {

	public VoxelPoint(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * A point with z = 0.
	 */
	public VoxelPoint(double x, double y) {
		this(x, y, 0);
	}

	@Override
	public VoxelPoint newPoint(double x, double y, double z) {
		// Lets generic geometry build results of the VoxelPoint kind.
		return new VoxelPoint(x, y, z);
	}
}
