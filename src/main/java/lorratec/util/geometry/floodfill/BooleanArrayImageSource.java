package lorratec.util.geometry.floodfill;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import lorratec.util.Operation;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Rectangle3D;

/**
 * A boolean image stack held in a bit set, all false at the start. The set ("modified") pixels
 * make a volume: this is the result image of the flood fills of the volume detection.
 */
public class BooleanArrayImageSource implements ImageSource<Boolean> {

	private final int xMax;

	private final int yMax;

	private final int zMax;

	private final BitSet values;

	public BooleanArrayImageSource(int xMax, int yMax, int zMax) {
		this.xMax = xMax;
		this.yMax = yMax;
		this.zMax = zMax;
		// Indexes are ints, so xMax * yMax * zMax must stay within Integer.MAX_VALUE.
		this.values = new BitSet(xMax * yMax * zMax);
	}

	private int indexOf(PixelPosition3D point) {
		// Coordinates are rounded to the nearest pixel, so (1.6, 2.4, 0) addresses (2, 2, 0).
		return indexOf((int) Math.round(point.getX()), (int) Math.round(point.getY()), (int) Math.round(point.getZ()));
	}

	private int indexOf(int x, int y, int z) {
		if (x < 0 || x >= xMax || y < 0 || y >= yMax || z < 0 || z >= zMax) {
			throw new IndexOutOfBoundsException("Pixel (" + x + ", " + y + ", " + z + ") outside " + xMax + "x" + yMax + "x" + zMax);
		}
		// x varies fastest, then y, then z. In 10 x 20 x 5, the pixel (3, 4, 2) has index (2 * 20
		// + 4) * 10 + 3 = 443.
		return (z * yMax + y) * xMax + x;
	}

	private PixelPosition3D positionOf(int index) {
		// Inverse of indexOf: 443 gives x = 3, y = 44 % 20 = 4 and z = 443 / 200 = 2.
		final int x = index % xMax;
		final int y = (index / xMax) % yMax;
		final int z = index / (xMax * yMax);
		return new PixelPosition3D(x, y, z);
	}

	/**
	 * The value of the pixel, as Boolean.TRUE or Boolean.FALSE.
	 */
	@Override
	public Boolean getValue(PixelPosition3D point) {
		return Boolean.valueOf(values.get(indexOf(point)));
	}

	@Override
	public void setValue(PixelPosition3D point, Boolean value) {
		// A null value throws NullPointerException when it is unboxed.
		values.set(indexOf(point), value.booleanValue());
	}

	@Override
	public int getXmax() {
		return xMax;
	}

	@Override
	public int getYmax() {
		return yMax;
	}

	@Override
	public int getZmax() {
		return zMax;
	}

	/**
	 * The number of set pixels.
	 */
	public int getCount() {
		return values.cardinality();
	}

	/**
	 * Sets every pixel of the list.
	 */
	public void addAll(List<PixelPosition3D> points) {
		for (final PixelPosition3D point : points) {
			values.set(indexOf(point));
		}
	}

	/**
	 * Sets every pixel that is set in the other source (of the same size).
	 */
	public void addVolume(BooleanArrayImageSource other) {
		// Sizes are not compared. Pixels match by index, so both sources need the same xMax and
		// yMax to line up.
		values.or(other.values);
	}

	/**
	 * Clears every pixel that is set in the other source (of the same size).
	 */
	public void removeVolume(BooleanArrayImageSource other) {
		values.andNot(other.values);
	}

	/**
	 * A new source of the same size whose pixels are the opposite of these.
	 */
	public BooleanArrayImageSource getInverted() {
		final BooleanArrayImageSource result = new BooleanArrayImageSource(xMax, yMax, zMax);
		// An or into the empty set copies these bits.
		result.values.or(values);
		// The flip stops at the pixel count, so no bit past the volume gets set and getCount stays
		// within the volume.
		result.values.flip(0, xMax * yMax * zMax);
		return result;
	}

	/**
	 * The positions of all set pixels, in the order of x, then y, then z.
	 */
	public List<PixelPosition3D> getAllModifiedPoints() {
		final List<PixelPosition3D> result = new ArrayList<PixelPosition3D>(getCount());
		for (int i = values.nextSetBit(0); i >= 0; i = values.nextSetBit(i + 1)) {
			result.add(positionOf(i));
		}
		return result;
	}

	/**
	 * The smallest box that holds every set pixel: the lower bound is inclusive, the upper bound
	 * exclusive (largest coordinate + 1). With no set pixel, the box is empty at the origin.
	 */
	public Rectangle3D<PixelPosition3D> getModifiedBounds() {
		if (values.isEmpty()) {
			return new Rectangle3D<PixelPosition3D>(new PixelPosition3D(0, 0, 0), new PixelPosition3D(0, 0, 0));
		}
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (int i = values.nextSetBit(0); i >= 0; i = values.nextSetBit(i + 1)) {
			final int x = i % xMax;
			final int y = (i / xMax) % yMax;
			final int z = i / (xMax * yMax);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
		}
		// The upper bound is exclusive. A single pixel at (4, 5, 6) gives the box (4, 5, 6) to (5,
		// 6, 7).
		return new Rectangle3D<PixelPosition3D>(new PixelPosition3D(minX, minY, minZ),
				new PixelPosition3D(maxX + 1, maxY + 1, maxZ + 1));
	}

	/**
	 * Runs the operation on the position of every set pixel; the operation returns false to stop.
	 */
	public void foreachModifiedPixel(Operation<PixelPosition3D, Boolean> operation) {
		forEachSetBit(0, xMax * yMax * zMax, operation);
	}

	/**
	 * Runs the operation on the position of every set pixel of the image z; the operation returns
	 * false to stop.
	 */
	public void foreachModifiedPixelOfSlice(int z, Operation<PixelPosition3D, Boolean> operation) {
		// A z outside the stack is ignored instead of throwing.
		if (z < 0 || z >= zMax) {
			return;
		}
		final int sliceSize = xMax * yMax;
		// With the x, y, z index layout, a slice is one contiguous index range.
		forEachSetBit(z * sliceSize, (z + 1) * sliceSize, operation);
	}

	private void forEachSetBit(int from, int to, Operation<PixelPosition3D, Boolean> operation) {
		// nextSetBit searches to the end of the set, so the upper limit is checked here.
		for (int i = values.nextSetBit(from); i >= 0 && i < to; i = values.nextSetBit(i + 1)) {
			final Boolean goOn = operation.perform(positionOf(i));
			// Only an explicit FALSE stops the loop; TRUE and null go on.
			if (Boolean.FALSE.equals(goOn)) {
				return;
			}
		}
	}
}
