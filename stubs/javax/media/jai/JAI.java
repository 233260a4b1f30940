// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.JAI: creates operation nodes with the
// rendering hints, tile cache and tile scheduler of an instance.
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

/**
 * Factory of RenderedOp nodes. The default instance is shared; a new instance starts with the tile
 * cache and scheduler of the default instance and a copy of its hints.
 */
public class JAI {

	/** Hint holding an ImageLayout whose tile size the operations use. */
	public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new HintKey("ImageLayout", ImageLayout.class);
	/** Hint holding a Boolean: whether tile memory may be recycled. */
	public static final RenderingHints.Key KEY_CACHED_TILE_RECYCLING_ENABLED =
			new HintKey("CachedTileRecyclingEnabled", Boolean.class);
	/** Hint holding the BorderExtender that operations read outside their sources with. */
	public static final RenderingHints.Key KEY_BORDER_EXTENDER = new HintKey("BorderExtender", BorderExtender.class);

	private static final long DEFAULT_TILE_CACHE_CAPACITY = 16L * 1024L * 1024L;

	private static JAI defaultInstance;

	private final RenderingHints renderingHints;
	private TileCache tileCache;
	/**
	 * Fixed per instance here; JAI lets it be replaced with setTileScheduler.
	 */
	private final TileScheduler tileScheduler;

	/** A new instance sharing the tile cache and scheduler of the default instance. */
	public JAI() {
		JAI def = getDefaultInstance();
		renderingHints = (RenderingHints) def.renderingHints.clone();
		tileCache = def.tileCache;
		tileScheduler = def.tileScheduler;
	}

	private JAI(TileCache cache, TileScheduler scheduler) {
		renderingHints = new RenderingHints(null);
		tileCache = cache;
		tileScheduler = scheduler;
	}

	public static synchronized JAI getDefaultInstance() {
		if (defaultInstance == null) {
			defaultInstance = new JAI(new TileCache(DEFAULT_TILE_CACHE_CAPACITY), new TileScheduler());
		}
		return defaultInstance;
	}

	public static TileCache createTileCache(long memoryCapacity) {
		TileCache cache = new TileCache(0);
		cache.setMemoryCapacity(memoryCapacity);
		return cache;
	}

	public synchronized void setRenderingHint(RenderingHints.Key key, Object value) {
		renderingHints.put(key, value);
	}

	public synchronized Object getRenderingHint(RenderingHints.Key key) {
		return renderingHints.get(key);
	}

	public synchronized TileCache getTileCache() {
		return tileCache;
	}

	public synchronized void setTileCache(TileCache tileCache) {
		this.tileCache = tileCache;
	}

	public TileScheduler getTileScheduler() {
		return tileScheduler;
	}

	/**
	 * Creates the node of operation opName on the sources and parameters of args; hints are added
	 * to those of this instance.
	 */
	public RenderedOp createNS(String opName, ParameterBlock args, RenderingHints hints) {
		RenderingHints merged;
		synchronized (this) {
			merged = (RenderingHints) renderingHints.clone();
		}
		if (hints != null) {
			merged.add(hints);
		}
		return new RenderedOp(this, opName, args, merged);
	}

	/** createNS on the default instance. */
	public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
		return getDefaultInstance().createNS(opName, args, hints);
	}

	/** createNS on the default instance, without extra hints. */
	public static RenderedOp create(String opName, ParameterBlock args) {
		return create(opName, args, null);
	}

	/** An operation on one source with one parameter. */
	public static RenderedOp create(String opName, RenderedImage src, Object param) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(src);
		pb.add(param);
		return create(opName, pb, null);
	}

	private static final class HintKey extends RenderingHints.Key {
		private static int nextKey = 1000;
		private final String name;
		private final Class<?> valueClass;

		HintKey(String name, Class<?> valueClass) {
			super(next());
			this.name = name;
			this.valueClass = valueClass;
		}

		private static synchronized int next() {
			return nextKey++;
		}

		@Override
		public boolean isCompatibleValue(Object val) {
			return valueClass.isInstance(val);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
