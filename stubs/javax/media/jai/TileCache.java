// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.TileCache: keeps computed tiles of the
// operations up to a memory capacity.
package javax.media.jai;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least recently used tile store. When the tiles exceed the memory capacity, the oldest are dropped
 * until they take no more than capacity x threshold.
 */
public class TileCache {

	private static final float DEFAULT_THRESHOLD = 0.75f;

	private final LinkedHashMap<Key, Raster> tiles = new LinkedHashMap<>(64, 0.75f, true);
	private long memoryCapacity;
	private long memoryUsed;

	TileCache(long memoryCapacity) {
		this.memoryCapacity = memoryCapacity;
	}

	public synchronized void setMemoryCapacity(long memoryCapacity) {
		if (memoryCapacity < 0) {
			throw new IllegalArgumentException("JAI: negative tile cache capacity " + memoryCapacity);
		}
		this.memoryCapacity = memoryCapacity;
		if (memoryUsed > memoryCapacity) {
			shrink();
		}
	}

	public synchronized long getMemoryCapacity() {
		return memoryCapacity;
	}

	/** Share of the capacity that the cache keeps after dropping tiles. */
	public float getMemoryThreshold() {
		return DEFAULT_THRESHOLD;
	}

	/**
	 * Package-private here; in JAI, TileCache is an interface whose getTile and add are public.
	 */
	synchronized Raster getTile(RenderedImage owner, int tileX, int tileY) {
		return tiles.get(new Key(owner, tileX, tileY));
	}

	synchronized void add(RenderedImage owner, int tileX, int tileY, Raster tile) {
		long size = sizeOf(tile);
		if (size > memoryCapacity) {
			return;
		}
		Raster old = tiles.put(new Key(owner, tileX, tileY), tile);
		if (old != null) {
			memoryUsed -= sizeOf(old);
		}
		memoryUsed += size;
		if (memoryUsed > memoryCapacity) {
			shrink();
		}
	}

	/** Drops every tile of owner. */
	synchronized void removeTiles(RenderedImage owner) {
		for (Iterator<Map.Entry<Key, Raster>> it = tiles.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Key, Raster> e = it.next();
			if (e.getKey().owner == owner) {
				memoryUsed -= sizeOf(e.getValue());
				it.remove();
			}
		}
	}

	private void shrink() {
		long target = (long) (memoryCapacity * DEFAULT_THRESHOLD);
		for (Iterator<Raster> it = tiles.values().iterator(); it.hasNext() && memoryUsed > target;) {
			memoryUsed -= sizeOf(it.next());
			it.remove();
		}
	}

	private static long sizeOf(Raster tile) {
		DataBuffer db = tile.getDataBuffer();
		return (long) db.getSize() * db.getNumBanks() * DataBuffer.getDataTypeSize(db.getDataType()) / 8;
	}

	private static final class Key {
		final RenderedImage owner;
		final int tileX;
		final int tileY;

		Key(RenderedImage owner, int tileX, int tileY) {
			this.owner = owner;
			this.tileX = tileX;
			this.tileY = tileY;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Key)) {
				return false;
			}
			Key k = (Key) o;
			return k.owner == owner && k.tileX == tileX && k.tileY == tileY;
		}

		@Override
		public int hashCode() {
			return (System.identityHashCode(owner) * 31 + tileX) * 31 + tileY;
		}
	}
}
