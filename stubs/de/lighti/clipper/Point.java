/*
 * Stand-in for the Clipper polygon clipping library (Java port, de.lighti.clipper.Point), which no
 * registry serves here: the integer point of Clipper's paths.
 */
package de.lighti.clipper;

/**
 * Points of Clipper paths.
 */
public abstract class Point<T extends Number & Comparable<T>> {

	/**
	 * Point with integer coordinates; Clipper works on integers, so callers scale their
	 * coordinates first.
	 */
	public static class LongPoint extends Point<Long> {

		private final long x;

		private final long y;

		private final long z;

		public LongPoint(long x, long y, long z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public LongPoint(long x, long y) {
			this(x, y, 0);
		}

		@Override
		public Long getX() {
			return x;
		}

		@Override
		public Long getY() {
			return y;
		}

		@Override
		public Long getZ() {
			return z;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof LongPoint && ((LongPoint) obj).x == x && ((LongPoint) obj).y == y;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(x) * 31 + Long.hashCode(y);
		}

		@Override
		public String toString() {
			return "(" + x + ", " + y + ")";
		}
	}

	public abstract T getX();

	public abstract T getY();

	public abstract T getZ();
}
